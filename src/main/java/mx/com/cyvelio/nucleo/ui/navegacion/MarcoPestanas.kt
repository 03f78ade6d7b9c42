/*
 * Lays out the app's top-level screen frame: a Scaffold with a caller-supplied top bar and, when
 * tabs are shown, either a bottom navigation bar or a vertical rail on the start side.
 * MarcoPestanas measures the available space and picks one of the two layouts; BarraPestanas and
 * RielPestanas render the same option list, and both hand icon and badge drawing to IconoPestana.
 * No selection state is kept here: each option carries its own seleccionada flag and alPulsar
 * callback, so the caller must rebuild the list to move the selection. The content lambda receives
 * padding adjusted to the chosen layout.
 */
package mx.com.cyvelio.nucleo.ui.navegacion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRailDefaults
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import mx.com.cyvelio.nucleo.ui.componentes.EtiquetaPestana

/** Alto por debajo del cual la ventana se considera compacta en vertical. */
val ALTO_COMPACTO = 480.dp

/** Riel lateral solo con alto compacto y más ancho que alto. */
fun usarRielLateral(ancho: Dp, alto: Dp): Boolean =
    alto < ALTO_COMPACTO && ancho > alto

/**
 * Marco principal de navegación: barra de título arriba y, si [mostrarPestanas],
 * una barra de pestañas abajo con las [opciones] ([OpcionNavegacion]).
 *
 * **Adaptativo**: en pantallas amplias y poco altas las pestañas pasan de la barra
 * inferior a un **riel lateral** vertical, que libera la altura útil al contenido.
 */
@Composable
fun MarcoPestanas(
    opciones: List<OpcionNavegacion>,
    mostrarPestanas: Boolean,
    barraSuperior: @Composable () -> Unit,
    contenido: @Composable (relleno: PaddingValues) -> Unit,
) {
    // maxWidth and maxHeight come from the incoming constraints. For example, 800x400 dp gives the
    // rail (400 < 480 and 800 > 400), 400x800 gives the bar, and 600x500 also gives the bar
    // because 500 is not below 480.
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        // Riel lateral solo si hay pestañas y la ventana es más ancha que alta
        // con alto compacto (< ALTO_COMPACTO).
        val usarRielLateral =
            mostrarPestanas && usarRielLateral(maxWidth, maxHeight)
        Scaffold(
            topBar = barraSuperior,
            bottomBar = {
                if (mostrarPestanas && !usarRielLateral) {
                    // With the rail active this slot stays empty, so the Scaffold's bottom padding
                    // no longer includes a bar height.
                    BarraPestanas(opciones)
                }
            }
        ) { relleno ->
            val direccion = LocalLayoutDirection.current
            // The Row puts the rail at the start and the content after it. Without the rail, the
            // Box is the only child and takes the full width.
            Row(modifier = Modifier.fillMaxSize()) {
                if (usarRielLateral) {
                    // The rail takes the Scaffold's start, top and bottom padding so it sits below
                    // the top bar and clear of the insets on its side. End padding is left to the
                    // content.
                    RielPestanas(
                        pestanas = opciones,
                        modifier = Modifier.padding(
                            start = relleno.calculateStartPadding(direccion),
                            top = relleno.calculateTopPadding(),
                            bottom = relleno.calculateBottomPadding(),
                        )
                    )
                }
                // weight(1f) gives the content all the width left after the rail's fixed
                // ANCHO_RIEL, or the whole row when there is no rail.
                Box(modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()) {
                    contenido(
                        if (usarRielLateral) {
                            // El riel ya reservó su ancho: el contenido solo
                            // conserva los paddings que no manejó.
                            PaddingValues(
                                top = relleno.calculateTopPadding(),
                                end = relleno.calculateEndPadding(direccion),
                                bottom = relleno.calculateBottomPadding(),
                            )
                        } else relleno
                    )
                }
            }
        }
    }
}

/** Icono de una pestaña, con [Badge] si trae [OpcionNavegacion.insignia]. */
@Composable
private fun IconoPestana(opcion: OpcionNavegacion) {
    // Only the badge path gives the icon a description (descripcionInsignia). The plain icon
    // passes null, so it carries no description of its own.
    if (opcion.insignia != null) {
        BadgedBox(
            badge = {
                Badge { Text(opcion.insignia) }
            }
        ) {
            Icon(opcion.icono, contentDescription = opcion.descripcionInsignia)
        }
    } else {
        Icon(opcion.icono, contentDescription = null)
    }
}

/** Barra inferior con [pestanas] por icono + etiqueta corta. */
@Composable
private fun BarraPestanas(pestanas: List<OpcionNavegacion>) {
    NavigationBar {
        // Items are emitted in list order, and only the options' own seleccionada flags mark an
        // item as selected. An empty list produces an empty bar.
        pestanas.forEach { pestana ->
            NavigationBarItem(
                selected = pestana.seleccionada,
                onClick = pestana.alPulsar,
                icon = { IconoPestana(pestana) },
                label = { EtiquetaPestana(pestana.texto) },
            )
        }
    }
}

/** Ancho del riel lateral. */
private val ANCHO_RIEL = 80.dp

/**
 * Riel lateral adaptativo: cuando el espacio es amplio y poco alto, las pestañas se
 * apilan verticalmente a la izquierda dejando toda la altura útil al contenido.
 */
@Composable
private fun RielPestanas(pestanas: List<OpcionNavegacion>, modifier: Modifier) {
    // The caller's padding sits in the modifier before fillMaxHeight, so it lies outside the
    // Surface. The rail's background therefore starts below the top bar.
    Surface(
        modifier = modifier.fillMaxHeight(),
        color = NavigationRailDefaults.ContainerColor,
    ) {
        // Scroll por si el riel es más alto que la ventana (muchas pestañas): las
        // opciones centradas quedan visibles en cualquier altura real.
        BoxWithConstraints {
            // verticalScroll lets the column grow past the box, and heightIn(min = maxHeight)
            // keeps it at least as tall as the box. When the items fit, CenterVertically centres
            // them within the full height. When they don't, the column grows and scrolls instead
            // of clipping.
            Column(
                modifier = Modifier
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight)
                    .width(ANCHO_RIEL)
                    .padding(vertical = 4.dp)
                    .selectableGroup(),
                verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // alwaysShowLabel = true keeps the text under every rail item, not only under the
                // selected one.
                pestanas.forEach { pestana ->
                    NavigationRailItem(
                        selected = pestana.seleccionada,
                        onClick = pestana.alPulsar,
                        icon = { IconoPestana(pestana) },
                        label = { EtiquetaPestana(pestana.texto) },
                        alwaysShowLabel = true,
                    )
                }
            }
        }
    }
}
