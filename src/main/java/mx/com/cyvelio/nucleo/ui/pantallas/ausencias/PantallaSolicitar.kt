/*
 * Draws the absence request form from the state flow of ModeloSolicitar: one form for vacation,
 * leave and disability, a range calendar, the estimate of the days that count, the projected
 * balance, the approval route, the document photo and the send button; after a successful send it
 * shows the result. Also the camera screen for the document photo, which hands the JPEG back
 * through its callbacks. Every edit goes to the model.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.ausencias

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ResultadoCreacion
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.CalendarioRango
import mx.com.cyvelio.nucleo.ui.componentes.CampoTexto
import mx.com.cyvelio.nucleo.ui.componentes.Selector
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.EstadoSolicitar
import mx.com.cyvelio.nucleo.ui.modelos.ausencias.ModeloSolicitar
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.textos.TextosAusencias
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Formulario para pedir vacaciones, un permiso o registrar una incapacidad (según
 * [ModeloSolicitar.clase]). [alTomarFoto] abre la cámara del documento; [alCreada] recibe el id
 * de la solicitud creada; [alAtras] deja el formulario.
 */
@Composable
fun PantallaSolicitar(
    modelo: ModeloSolicitar,
    zona: TimeZone,
    formato24h: Boolean,
    alTomarFoto: () -> Unit,
    alCreada: (id: String) -> Unit,
    alAtras: () -> Unit,
) {
    val e by modelo.estado.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            Modifier.anchoLegible().verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla(TextosAusencias.tituloSolicitar(e.clase))
            val resultado = e.resultado
            if (resultado != null) {
                Creada(e, resultado, alCreada, alAtras)
            } else {
                Formulario(e, modelo, alTomarFoto)
                BotonGrande(
                    if (e.enviando) "Enviando…" else "Enviar",
                    modelo::enviar,
                    habilitado = !e.enviando && !e.cargando,
                )
                BotonTexto("Cancelar", alAtras, Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}

/** Los campos del formulario según la clase. */
@Composable
private fun Formulario(e: EstadoSolicitar, modelo: ModeloSolicitar, alTomarFoto: () -> Unit) {
    val reintentar = PantallaSolicitarReintentar(modelo)
    if (e.cargando) LinearProgressIndicator(Modifier.fillMaxWidth())
    e.errorCarga?.let { msg ->
        Aviso(msg, TipoAviso.ADVERTENCIA) {
            TextButton(onClick = reintentar) { Text("Reintentar") }
        }
    }
    // Vacaciones: el saldo de hoy.
    if (e.clase == "vacaciones") {
        e.saldoAntes?.let {
            Text(
                "Tienes " + TextosSemana.cantidad(it, "día disponible", "días disponibles") + ".",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
    if (e.clase == "permiso") {
        Selector(
            "Tipo de permiso",
            e.tiposPermiso.map { it.id to it.nombre },
            e.tipoPermisoId,
            { id -> id?.let(modelo::elegirTipoPermiso) },
        )
        e.errores["tipo"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Solo un tipo "ambas" (o aún sin tipo) deja elegir entre días y horas.
        if (e.tipoPermiso?.unidad == "ambas") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = !e.porHoras,
                    onClick = { modelo.cambiarPorHoras(false) },
                    label = { Text("Por días") },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
                FilterChip(
                    selected = e.porHoras,
                    onClick = { modelo.cambiarPorHoras(true) },
                    label = { Text("Por horas") },
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
    }
    if (e.clase == "incapacidad") {
        CampoTexto(
            e.folio, modelo::cambiarFolio, "Folio del certificado",
            error = e.errores["folio"], mayusculas = KeyboardCapitalization.Characters,
        )
        Selector(
            "Tipo de incapacidad",
            e.tiposIncapacidad.ifEmpty { ModeloSolicitar.INCAPACIDADES_IMSS }.map { it.clave to it.nombre },
            e.tipoIncapacidad,
            { clave -> clave?.let(modelo::elegirTipoIncapacidad) },
        )
        e.errores["tipo_incapacidad"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    Text(
        if (e.unDia) "Elige el día." else "Toca el primer día y luego el último.",
        style = MaterialTheme.typography.bodyMedium,
    )
    CalendarioRango(
        mes = e.mes,
        hoy = e.hoy,
        seleccionado = e::seleccionado,
        extremo = { it == e.desde || it == e.hastaEfectivo },
        permitido = e::permitido,
        marca = e::marca,
        nombreFestivo = { e.festivos[it] },
        alTocar = modelo::tocarDia,
        alMesAnterior = if (e.puedeMesAnterior) modelo::mesAnterior else null,
        alMesSiguiente = if (e.puedeMesSiguiente) modelo::mesSiguiente else null,
    )
    e.errores["fechas"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    e.desde?.let { d ->
        Text(TextosAusencias.rango(d, e.hastaEfectivo ?: d), style = MaterialTheme.typography.titleMedium)
    }
    e.estimacion?.let { est ->
        Text(
            "Cuentan " + TextosAusencias.dias(est.dias, if (e.naturales) "naturales" else "laborables") + ".",
            style = MaterialTheme.typography.bodyLarge,
        )
        TextosAusencias.noCuentan(est.descansos, est.festivos.mapNotNull { it.festivo })?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    if (e.sinHorario && !e.naturales) {
        Text(
            "No hay un horario registrado: se cuentan de lunes a sábado.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    e.saldoDespues?.let {
        Text(
            "Te quedarían " + TextosSemana.cantidad(it, "día", "días") + ".",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (e.alcanza == false) {
        Aviso("No te alcanzan los días de vacaciones para este periodo.", TipoAviso.ADVERTENCIA)
    }

    if (e.clase == "permiso") {
        if (e.porHoras) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                CampoTexto(
                    e.horaDesde, modelo::cambiarHoraDesde, "Desde (HH:MM)", Modifier.weight(1f),
                    error = e.errores["hora_desde"], teclado = KeyboardType.Number,
                )
                CampoTexto(
                    e.horaHasta, modelo::cambiarHoraHasta, "Hasta (HH:MM)", Modifier.weight(1f),
                    error = e.errores["hora_hasta"], teclado = KeyboardType.Number,
                )
            }
        }
        CampoTexto(
            e.motivo, modelo::cambiarMotivo, "Motivo",
            error = e.errores["motivo"], mayusculas = KeyboardCapitalization.Sentences,
        )
    } else {
        CampoTexto(
            e.comentario, modelo::cambiarComentario, "Comentario (opcional)",
            error = e.errores["comentario"], mayusculas = KeyboardCapitalization.Sentences,
        )
    }

    // La foto del comprobante: obligatoria en algunos permisos, opcional en la incapacidad.
    if (e.ofreceFoto) {
        val foto = e.foto
        if (foto != null) {
            Text("Foto del documento lista (${foto.kb} KB).", style = MaterialTheme.typography.bodyLarge)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BotonTexto("Tomar otra", alTomarFoto, habilitado = !e.enviando)
                BotonTexto("Quitar", modelo::quitarFoto, habilitado = !e.enviando)
            }
        } else {
            BotonSecundario(
                if (e.fotoObligatoria) "Tomar foto del comprobante" else "Tomar foto del documento (opcional)",
                alTomarFoto,
                habilitado = !e.enviando,
            )
        }
        e.errores["foto"]?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    }

    e.ruta?.let { Text(TextosAusencias.ruta(it), style = MaterialTheme.typography.bodyMedium) }
    if (e.enviando) LinearProgressIndicator(Modifier.fillMaxWidth())
    e.error?.let { Aviso(it, TipoAviso.ERROR, anunciar = true) }
}

/** La solicitud ya se creó: qué quedó y, en vacaciones, el saldo que queda. */
@Composable
private fun ColumnScope.Creada(
    e: EstadoSolicitar,
    r: ResultadoCreacion,
    alCreada: (String) -> Unit,
    alAtras: () -> Unit,
) {
    Aviso(
        if (r.solicitud.pendiente) "Listo: tu solicitud quedó enviada y está por autorizar."
        else "Listo: tu solicitud quedó registrada.",
        TipoAviso.EXITO,
        anunciar = true,
    )
    Text(TextosAusencias.periodo(r.ausencia), style = MaterialTheme.typography.bodyLarge)
    e.saldoDespuesDeEnviar?.let {
        Text(
            "Te quedan " + TextosSemana.cantidad(it, "día disponible", "días disponibles") + ".",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    BotonGrande("Ver mi solicitud", { alCreada(r.solicitud.id) })
    BotonTexto("Listo", alAtras, Modifier.align(Alignment.CenterHorizontally))
}

/**
 * Cámara para la foto del documento de una ausencia: entrega el JPEG por [alFoto] o el error
 * por [alFallo]; [alAtras] (y el botón de regresar) la deja sin foto.
 */
@Composable
fun PantallaFotoDocumento(
    plataforma: PlataformaUi,
    alFoto: (ByteArray) -> Unit,
    alFallo: (String) -> Unit,
    alAtras: () -> Unit,
) {
    plataforma.AlRegresar(true, alAtras)
    // Sin permiso de cámara se pide primero; si se niega, se ofrece abrir los ajustes.
    val permisos = plataforma.permisos
    var conCamara by remember { mutableStateOf(permisos.concedido(Permiso.CAMARA)) }
    val pedir = permisos.recordarSolicitud { conCamara = permisos.concedido(Permiso.CAMARA) }
    LaunchedEffect(Unit) { if (!conCamara) pedir(listOf(Permiso.CAMARA)) }
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        if (conCamara) {
            plataforma.CamaraDocumento(alFoto, alFallo, Modifier.weight(1f).fillMaxWidth())
        } else {
            Column(
                Modifier.weight(1f).fillMaxWidth().padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    "Para tomar la foto del documento, permite que la app use la cámara.",
                    style = MaterialTheme.typography.bodyLarge,
                )
                BotonGrande("Permitir la cámara", { pedir(listOf(Permiso.CAMARA)) })
                BotonSecundario("Abrir ajustes", plataforma::abrirAjustesDeLaApp)
            }
        }
        BotonTexto("Cancelar", alAtras, Modifier.align(Alignment.CenterHorizontally))
    }
}
