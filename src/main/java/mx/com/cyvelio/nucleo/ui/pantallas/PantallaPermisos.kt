/*
 * Shows a screen that explains each permission and why it is needed, then requests the missing
 * ones. There is one variant for the worker's phone and one for the kiosk tablet.
 * `rememberPermisosConcedidos` asks `GestorPermisos` which permissions apply and which are
 * granted, and asks again on every resume or request. `ExplicacionPermisos` keeps only the
 * permissions that are both applicable and explained, counts the requests made, and draws one
 * `TarjetaPermiso` per permission. Below the cards it shows either Continue or Allow with
 * fallbacks.
 */
package mx.com.cyvelio.nucleo.ui.pantallas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.TituloPantalla
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.plataforma.GestorPermisos
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado

/**
 * The order of this list is the order of the cards. The phone variant also explains notifications,
 * which the kiosk list leaves out.
 */
private val EXPLICACIONES = listOf(
    Explicacion(
        permiso = Permiso.UBICACION,
        titulo = "Ubicación precisa",
        texto = "Para saber en qué sucursal estás cuando checas. Solo se toma al abrir la app y al checar; nunca te rastreamos.",
        icono = Icons.Filled.LocationOn,
    ),
    Explicacion(
        permiso = Permiso.CAMARA,
        titulo = "Cámara",
        texto = "Para la prueba de vida, la foto de cada checada y comparar tu cara con tu foto de referencia, aquí mismo en el teléfono.",
        icono = Icons.Filled.Face,
    ),
    Explicacion(
        permiso = Permiso.NOTIFICACIONES,
        titulo = "Notificaciones",
        texto = "Para avisarte cuando tengas algo por revisar, como el resumen de tu semana.",
        icono = Icons.Filled.Notifications,
    ),
)

/**
 * Camera comes first here. `PERMISOS_KIOSCO` is derived from this list, so it always holds the
 * same permissions in the same order.
 */
private val EXPLICACIONES_KIOSCO = listOf(
    Explicacion(
        permiso = Permiso.CAMARA,
        titulo = "Cámara",
        texto = "Para la prueba de vida y la foto de quien checa, y para reconocer su cara con las fotos de referencia aquí mismo.",
        icono = Icons.Filled.Face,
    ),
    Explicacion(
        permiso = Permiso.UBICACION,
        titulo = "Ubicación",
        texto = "Para comprobar que la tablet está en la sucursal. Solo se toma al registrar una checada y es opcional.",
        icono = Icons.Filled.LocationOn,
    ),
)

/** Permisos que explica la pantalla de permisos del kiosco. */
val PERMISOS_KIOSCO: List<Permiso> = EXPLICACIONES_KIOSCO.map { it.permiso }

/**
 * Shown only on the location card, when location is not granted but the platform reports
 * approximate-only access. The kiosk passes null, so it never shows this note.
 */
private const val NOTA_APROXIMADA =
    "Elegiste la ubicación aproximada. Toca Permitir y cambia a «Precisa»: con la aproximada la app no sabe si estás en tu sucursal."

/** Estado de los permisos que aplican en la plataforma y una función para volver a consultarlo. */
@Composable
fun rememberPermisosConcedidos(
    permisos: GestorPermisos,
): Pair<Map<Permiso, Boolean>, () -> Unit> {
    // Only changes to this counter matter, because it is used as a key to force the permission
    // query to run again.
    var recargar by remember { mutableIntStateOf(0) }
    // Al volver a la app (por ejemplo desde Ajustes) se vuelven a consultar los permisos.
    LifecycleResumeEffect(Unit) {
        // Resume also fires when the screen first appears, so the map is computed once more at
        // that point. The empty `onPauseOrDispose` is required by the effect's API.
        recargar++
        onPauseOrDispose {}
    }
    // The map is rebuilt whenever `recargar` changes. Permissions for which `aplica` is false are
    // left out of the map entirely, and that is how callers hide them. Entries follow the
    // declaration order of `Permiso.entries`.
    val concedidos = remember(recargar) {
        Permiso.entries
            .filter(permisos::aplica)
            .associateWith(permisos::concedido)
    }
    // The returned lambda only bumps the counter. The fresh map then arrives on the next
    // recomposition, not as a return value.
    return concedidos to { recargar++ }
}

/** Explica qué permisos pide la app y por qué antes de solicitarlos. */
@Composable
fun PantallaPermisos(
    plataforma: PlataformaUi,
    alContinuar: () -> Unit,
) = ExplicacionPermisos(
    plataforma = plataforma,
    explicaciones = EXPLICACIONES,
    titulo = "Permisos para checar",
    introduccion = "Para registrar tu asistencia, la app necesita estos permisos:",
    sinPermisos = "Sin estos permisos puedes checar, pero tus checadas quedarán para revisión de tu empleador. Si el teléfono ya no muestra la pregunta, actívalos en Ajustes.",
    notaAproximada = NOTA_APROXIMADA,
    alContinuar = alContinuar,
)

/** Permisos que la tablet necesita antes de fijar la pantalla en modo kiosco. */
@Composable
fun PantallaPermisosKiosco(
    plataforma: PlataformaUi,
    alContinuar: () -> Unit,
) = ExplicacionPermisos(
    plataforma = plataforma,
    explicaciones = EXPLICACIONES_KIOSCO,
    titulo = "Permisos del kiosco",
    introduccion = "Antes de fijar la pantalla en modo kiosco, la tablet necesita estos permisos. El sistema te los pedirá al tocar «Permitir».",
    sinPermisos = "Sin la cámara la tablet no puede reconocer a nadie, así que no se podrá checar en ella. Si la tablet ya no muestra la pregunta, actívalos en Ajustes.",
    notaAproximada = null,
    alContinuar = alContinuar,
)

/**
 * Shared body of both screens: it is parameterised by the list of explanations and by the texts
 * for the phone or kiosk case.
 */
@Composable
private fun ExplicacionPermisos(
    plataforma: PlataformaUi,
    explicaciones: List<Explicacion>,
    titulo: String,
    introduccion: String,
    sinPermisos: String,
    notaAproximada: String?,
    alContinuar: () -> Unit,
) {
    val (concedidos, recargar) = rememberPermisosConcedidos(plataforma.permisos)
    // Intersects the applicable permissions with the explained ones. For example, if notifications
    // apply on the kiosk tablet, they are neither shown nor requested, because
    // `EXPLICACIONES_KIOSCO` has no entry for them.
    val visibles = concedidos.filterKeys { permiso -> explicaciones.any { it.permiso == permiso } }
    // Counts how many times the user tapped Allow while this screen is in composition. It resets
    // if the screen leaves composition.
    var yaSolicitados by remember { mutableIntStateOf(0) }
    // Tras cada solicitud se cuenta el intento y se vuelven a consultar los permisos.
    val solicitar = plataforma.permisos.recordarSolicitud {
        // The counter is incremented before reloading, so the warning and Settings button appear
        // in the same pass that shows the new grant state.
        yaSolicitados++
        recargar()
    }

    // The missing permissions keep the enum order from the map, and this is the order in which
    // they are passed to the request.
    val faltantes = visibles.filterValues { !it }.keys.toList()
    // The comparison uses `== false` on purpose. If location does not apply, the map lookup yields
    // null and no note is shown. If location is granted, the lookup is true and no note is shown
    // either.
    val soloAproximada = visibles[Permiso.UBICACION] == false &&
        plataforma.permisos.soloUbicacionAproximada()

    Box(modifier = Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                .anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            TituloPantalla(texto = titulo)
            Text(text = introduccion, style = MaterialTheme.typography.bodyLarge)
            // Iterates over the explanations rather than the map, so the cards keep the list order
            // and skip any permission that is not visible.
            explicaciones.filter { it.permiso in visibles }.forEach { explicacion ->
                TarjetaPermiso(
                    explicacion = explicacion,
                    concedido = visibles[explicacion.permiso] == true,
                    nota = if (explicacion.permiso == Permiso.UBICACION && soloAproximada) notaAproximada else null,
                )
            }
            // If no visible permission is missing, or if none apply at all, only Continue is
            // offered.
            if (faltantes.isEmpty()) {
                BotonGrande(texto = "Continuar", alPulsar = alContinuar)
            } else {
                BotonGrande(
                    texto = "Permitir",
                    alPulsar = { solicitar(faltantes) },
                )
                // The warning and the Settings shortcut appear only after at least one request.
                // This covers the case where the system no longer shows its permission dialog.
                if (yaSolicitados > 0) {
                    Aviso(
                        texto = sinPermisos,
                        tipo = TipoAviso.ADVERTENCIA,
                        anunciar = true,
                    )
                    BotonTexto(
                        texto = "Abrir Ajustes",
                        alPulsar = plataforma::abrirAjustesDeLaApp,
                    )
                }
                // The user can always leave the screen without granting everything; the
                // consequences are described in `sinPermisos`.
                BotonSecundario(
                    texto = "Continuar sin todos los permisos",
                    alPulsar = alContinuar,
                )
            }
        }
    }
}

/**
 * A card showing the icon, the title with a check mark when granted, the explanation text, and an
 * optional note in the warning color.
 */
@Composable
private fun TarjetaPermiso(explicacion: Explicacion, concedido: Boolean, nota: String? = null) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            // Cada tarjeta se lee como un bloque: estado + explicación (y la nota, si la hay).
            .semantics(mergeDescendants = true) {
                // Builds a single spoken description for the whole card. For example, it reads
                // "Cámara: sin permitir. Para la prueba…", followed by a space and the note when
                // one is present; without a note, `orEmpty` adds nothing.
                contentDescription =
                    "${explicacion.titulo}: ${if (concedido) "permitido" else "sin permitir"}. ${explicacion.texto}" +
                        nota?.let { " $it" }.orEmpty()
            },
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = CardDefaults.outlinedCardBorder(),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both icons have a null description because the merged `contentDescription` already
            // states the permission and its state.
            Icon(
                imageVector = explicacion.icono,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = explicacion.titulo,
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.weight(1f),
                    )
                    // The check mark is only a visual cue, since the granted state is already read
                    // in the description.
                    if (concedido) {
                        Icon(
                            imageVector = Icons.Filled.CheckCircle,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
                Text(text = explicacion.texto, style = MaterialTheme.typography.bodyMedium)
                // The note is drawn in the warning color from `LocalColoresEstado` so it stands
                // out from the explanation above it.
                if (nota != null) {
                    Text(
                        text = nota,
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = LocalColoresEstado.current.aviso,
                    )
                }
            }
        }
    }
}
