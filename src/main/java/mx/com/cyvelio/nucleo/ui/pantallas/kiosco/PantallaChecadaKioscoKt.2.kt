/*
 * Shows the kiosk's full-screen states after a face check: a no-camera notice that can ask for
 * camera permission or cancel, and a confirmation screen for each check result. Confirmacion picks
 * a color, title, note and timestamp for each result kind and hands them to PantallaColor.
 * diaYHora turns the result's ISO instant into a weekday-with-date line and a time line. The
 * camera screen reaches the model only through callbacks: permisoCamaraRespondido once the dialog
 * is answered, or cancelarCamara.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.kiosco.EmpleadoKiosco
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.GestorPermisos
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal

@Composable
private fun SinCamara(
    kiosco: ModeloChecadaKiosco,
    ui: PlataformaUi,
) {
    // Al responder el diálogo del permiso se avisa al modelo.
    val permisos: GestorPermisos = ui.permisos
    // recordado is a function that receives the permissions to request. It is also the key for the
    // button's remember below, so the click lambda is rebuilt only when it changes.
    val recordado = permisos.recordarSolicitud { kiosco.permisoCamaraRespondido() }
    Contenido {
        Aviso(
            "La tablet no tiene permiso de cámara. Sin ella no puede reconocer " +
                "tu cara, así que no se puede checar aquí.",
            tipo = TipoAviso.ADVERTENCIA,
            titulo = "Sin cámara",
        )
        // Only the camera permission is requested. Any other permission the app needs goes through
        // its own request.
        BotonGrande(
            texto = "Permitir cámara",
            alPulsar = remember(recordado) { { recordado(listOf(Permiso.CAMARA)) } },
        )
        // Botón explícito para salir si no se quiere conceder el permiso.
        BotonTexto(
            texto = "Cancelar",
            alPulsar = remember(kiosco) { kiosco::cancelarCamara },
        )
    }
}

// ---- Colores de resultado ---------------------------------------------------

private val VERDE_EXITO = Color(0xFF15803D) // éxito
private val NARANJA_REVISAR = Color(0xFFC2410C) // rechazo recuperable
private val ROJO_FALLO = Color(0xFFB91C1C) // fallo
private val AZUL_GUARDADA = Color(0xFF1D4ED8) // guardada offline

/** Día de la semana con fecha y hora de una checada, a partir de su instante ISO.
 *  Nulo si el instante es inválido. */
private fun diaYHora(iso: String, zona: TimeZone, formato24h: Boolean): Pair<String, String>? =
    try {
        // The instant is reduced to epoch milliseconds because fechaLocal and Formatos.hora take
        // milliseconds. Malformed text makes parse throw IllegalArgumentException, which the catch
        // below handles.
        val instante = Instant
            .parse(iso)
            .toEpochMilliseconds()
        // The calendar date depends on zona, so the same instant can fall on a different day in
        // another zone.
        val fecha = fechaLocal(instante, zona)
        // Solo la primera letra a mayúscula; el resto tal cual.
        val diaSem = Formatos.diaSemana(fecha)
            .replaceFirstChar { it.uppercase() }
        (
            diaSem + ", " + Formatos.fechaConAnio(fecha) to
                Formatos.hora(instante, zona, formato24h)
            )
    } catch (_: IllegalArgumentException) {
        // Returning null lets the caller hide the date line instead of failing the whole
        // confirmation.
        null // instante ISO inválido → sin fecha/hora
    }

/**
 * Every branch shows the employee's short name, the face and the photo, and always shows the
 * Terminar button. Only the color, title, note, timestamp source and seal differ.
 */
@Composable
private fun Confirmacion(
    kiosco: EmpleadoKiosco,
    checar: ResultadoChecar,
    cara: ByteArray?,
    foto: ByteArray?,
    zona: TimeZone,
    formato24h: Boolean,
    terminar: () -> Unit,
) {
    when (checar) {
        is ResultadoChecar.Registrada -> {
            // Las banderas informativas no se muestran al empleado; solo las demás
            // cuentan para el color y la nota.
            val banderas = checar.banderas.filterNot { it in Textos.BANDERAS_INFORMATIVAS }
            // This uses the filtered list, so the rest-day message only appears if "dia_descanso"
            // is not one of the informative flags.
            val descanso = "dia_descanso" in banderas
            // With no flags left after filtering, the screen is green with no note. With
            // ["dia_descanso"] the list is not empty, so it is orange, and the rest-day message
            // wins over the generic list.
            PantallaColor(
                color = if (banderas.isEmpty()) VERDE_EXITO else NARANJA_REVISAR,
                titulo = Textos.registrada(checar.tipo),
                detalle = kiosco.nombreCorto,
                foto = cara,
                // Día y hora locales de la checada; nulo si el instante no se
                // pudo parsear.
                diaHora = diaYHora(checar.horaOficial, zona, formato24h),
                nota = when {
                    // Descanso: mensaje propio, aparte de las demás banderas, para
                    // que no lo tape la lista genérica de revisión.
                    descanso -> "Hoy es tu día de descanso. Quedó registrada, " +
                        "pero tu patrón debe autorizar que trabajes este día."
                    // Each flag becomes one bullet line after the header. Two flags give a header
                    // line followed by two lines, each worded by Textos.bandera.
                    banderas.isNotEmpty() -> "Quedó registrada; tu patrón la revisará:\n" +
                        banderas.joinToString("\n") { "• " + Textos.bandera(it) }
                    else -> null
                },
                textoBoton = "Terminar",
                terminar = terminar,
                // Sello: folio y los primeros 8 caracteres del hash de la checada.
                sello = "Folio ${checar.folio} · ${checar.hashCorto.take(8)}",
                mostrarBoton = true,
                fotoChecada = foto,
            )
        }

        // Guardada en la tablet: se enviará cuando vuelva la conexión.
        is ResultadoChecar.Guardada -> {
            // This uses the device time, not an official time, and passes no sello.
            PantallaColor(
                color = AZUL_GUARDADA,
                titulo = Textos.guardada(checar.tipo),
                detalle = kiosco.nombreCorto,
                foto = cara,
                diaHora = diaYHora(checar.horaDispositivo, zona, formato24h),
                nota = "Se guardó en la tablet y se enviará en cuanto haya internet.",
                textoBoton = "Terminar",
                terminar = terminar,
                mostrarBoton = true,
                fotoChecada = foto,
            )
        }

        // Rechazada: un fuera de secuencia → naranja; el resto (turno cerrado,
        // etc.) → rojo.
        is ResultadoChecar.Rechazada -> {
            // Only this exact code counts as recoverable. Every other code, including unknown
            // ones, gets the red failure color.
            val recuperable = checar.codigo == "checada_fuera_de_secuencia"
            PantallaColor(
                color = if (recuperable) NARANJA_REVISAR else ROJO_FALLO,
                // Título corto; el detalle completo va en `nota`. En el caso
                // recuperable se nombra la checada que se intentó.
                titulo = if (recuperable) {
                    "No se puede registrar «" +
                        TextosKiosco.boton(checar.tipo) + "»"
                } else {
                    // Only "turno_cerrado" has its own title. The explanation for every code,
                    // including the fallback, comes from TextosKiosco.rechazo in the note.
                    when (checar.codigo) {
                        "turno_cerrado" -> "Tu turno ya terminó"
                        else -> "No se registró"
                    }
                },
                detalle = kiosco.nombreCorto,
                foto = cara,
                diaHora = null,
                nota = TextosKiosco.rechazo(checar.codigo, checar.detalle),
                textoBoton = "Terminar",
                terminar = terminar,
                mostrarBoton = true,
                fotoChecada = foto,
            )
        }
    }
}
