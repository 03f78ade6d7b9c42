/*
 * Builds the shared Compose pieces that screens use: full-width action buttons in three weights,
 * coloured notice cards, headings, a loading state, a tab label that shrinks to fit, and a
 * Markdown renderer. The success, warning and danger colours are read from LocalColoresEstado, so
 * these composables must run under a theme that provides it. Accessibility lives in the semantics:
 * titles are marked with heading(), and notices and loading text can be polite live regions.
 * TextoMarkdown takes the block list from Markdown.bloques, draws each block by its kind, and
 * styles each block's spans through the private anotado helper.
 */
package mx.com.cyvelio.nucleo.ui.componentes

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Markdown

// Componentes compartidos con semántica de accesibilidad.

/** Acción grande de una sola intención (alto mínimo de 72dp). */
@Composable
fun BotonGrande(
    texto: String,
    alPulsar: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
) {
    // fillMaxWidth comes after the caller's modifier, so a width the caller sets first still
    // limits the button. heightIn only sets a floor, so large font scales make the button taller
    // instead of clipping the label.
    Button(
        onClick = alPulsar,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp),
        enabled = habilitado,
        shape = MaterialTheme.shapes.large,
    ) {
        if (icono != null) {
            // The icon has no description because the button's text already names the action for
            // screen readers.
            Icon(icono, contentDescription = null, modifier = Modifier.size(28.dp))
            Spacer(Modifier.width(12.dp))
        }
        Text(
            text = texto,
            style = MaterialTheme.typography.titleLarge,
            textAlign = TextAlign.Center,
        )
    }
}

/** Acción secundaria (contorno). */
@Composable
fun BotonSecundario(
    texto: String,
    alPulsar: () -> Unit,
    modifier: Modifier = Modifier,
    icono: ImageVector? = null,
    habilitado: Boolean = true,
) {
    // Same layout as BotonGrande, but with a 56dp height floor, the icon at its default size and a
    // narrower gap before the label.
    OutlinedButton(
        onClick = alPulsar,
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp),
        enabled = habilitado,
        shape = MaterialTheme.shapes.large,
    ) {
        if (icono != null) {
            Icon(icono, contentDescription = null)
            Spacer(Modifier.width(8.dp))
        }
        Text(texto, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    }
}

/** Acción de texto con objetivo táctil suficiente. [peligro] la pinta con el color de peligro del tema. */
@Composable
fun BotonTexto(
    texto: String,
    alPulsar: () -> Unit,
    modifier: Modifier = Modifier,
    habilitado: Boolean = true,
    peligro: Boolean = false,
) {
    TextButton(
        onClick = alPulsar,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = habilitado,
        colors = if (peligro) {
            ButtonDefaults.textButtonColors(contentColor = LocalColoresEstado.current.peligro)
        } else {
            ButtonDefaults.textButtonColors()
        },
    ) {
        Text(texto, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * Aviso con icono, [titulo] opcional y [acciones] opcionales, coloreado según [tipo].
 */
@Composable
fun Aviso(
    texto: String,
    tipo: TipoAviso,
    modifier: Modifier = Modifier,
    titulo: String? = null,
    /** true = se anuncia como región viva a los lectores de pantalla. */
    anunciar: Boolean = false,
    acciones: (@Composable () -> Unit)? = null,
) {
    val paleta = LocalColoresEstado.current
    // The Triple destructures into background, content colour and icon. INFO uses the theme's
    // primary container pair, and the other kinds use the status palette. ADVERTENCIA and ERROR
    // share the Warning icon and differ only in colour. Because the when is used as an expression,
    // it must cover every TipoAviso, so a new kind needs a branch here.
    val (fondo, contenido, icono) = when (tipo) {
        TipoAviso.INFO -> Triple(
            MaterialTheme.colorScheme.primaryContainer,
            MaterialTheme.colorScheme.onPrimaryContainer,
            Icons.Filled.Info,
        )

        TipoAviso.EXITO -> Triple(paleta.exitoFondo, paleta.exito, Icons.Filled.CheckCircle)
        TipoAviso.ADVERTENCIA -> Triple(paleta.avisoFondo, paleta.aviso, Icons.Filled.Warning)
        TipoAviso.ERROR -> Triple(paleta.peligroFondo, paleta.peligro, Icons.Filled.Warning)
    }
    // The live region sits on the whole Card, so a change to the title, text or actions is
    // announced. Polite waits for the screen reader to finish what it is saying instead of
    // interrupting.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .let { if (anunciar) it.semantics { liveRegion = LiveRegionMode.Polite } else it },
        colors = CardDefaults.cardColors(containerColor = fondo, contentColor = contenido),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The tint repeats the Card's content colour explicitly, so the icon matches the text
            // colour for every kind.
            Icon(icono, contentDescription = null, modifier = Modifier.size(24.dp), tint = contenido)
            // weight(1f) gives the text column the width left after the icon and gaps, so long
            // text wraps instead of pushing past the card edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (titulo != null) {
                    Text(titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
                Text(texto, style = MaterialTheme.typography.bodyLarge)
                if (acciones != null) {
                    // The caller's actions are laid out in one row with 8dp gaps. They do not
                    // wrap, so many wide actions can overflow.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { acciones() }
                }
            }
        }
    }
}

/**
 * Etiqueta de pestaña en una sola línea que reduce su tamaño de letra hasta caber:
 * de 7sp como mínimo hasta el tamaño del estilo actual (12sp si no lo tiene).
 */
@Composable
fun EtiquetaPestana(texto: String) {
    // BasicText takes its colour only from the style, so the surrounding content colour is merged
    // in to match the tab's selected or unselected tint.
    val estilo = LocalTextStyle.current.merge(color = LocalContentColor.current)
    // Example: with an unspecified style size, sizes from 12sp down to 7sp are tried in 0.5sp
    // steps (11 candidates), and the largest that fits on one line is used. Text that does not fit
    // even at 7sp stays at 7sp.
    val tamanoMaximo = estilo.fontSize.takeIf { it.isSpecified } ?: 12.sp
    BasicText(
        text = texto,
        style = estilo,
        maxLines = 1,
        autoSize = TextAutoSize.StepBased(
            minFontSize = 7.sp,
            maxFontSize = tamanoMaximo,
            stepSize = 0.5.sp,
        ),
    )
}

@Composable
fun TituloPantalla(texto: String, modifier: Modifier = Modifier) {
    // heading() lets screen-reader users jump between screen titles.
    Text(
        text = texto,
        style = MaterialTheme.typography.headlineSmall,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.semantics { heading() },
    )
}

@Composable
fun Subtitulo(texto: String, modifier: Modifier = Modifier) {
    // Also marked as a heading, one level visually below TituloPantalla.
    Text(
        text = texto,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.SemiBold,
        modifier = modifier.semantics { heading() },
    )
}

/**
 * Indicador de carga con etiqueta. [texto] va siempre junto al spinner y se
 * anuncia a los lectores de pantalla como región viva.
 */
@Composable
fun Cargando(texto: String, modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The live region is on the Column holding both the spinner and the label, so a change to
        // texto while loading is announced. The outer Box fills the available space to centre the
        // pair.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        ) {
            // The indicator has no progress value, so it spins indefinitely.
            CircularProgressIndicator()
            Text(
                text = texto,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Limita el ancho del contenido a 640dp, para mantener una longitud de línea legible.
 */
fun Modifier.anchoLegible(): Modifier = widthIn(max = 640.dp).fillMaxWidth()

/**
 * Pinta un texto en Markdown: títulos, párrafos, listas, citas y separadores,
 * con negritas y cursivas.
 */
@Composable
fun TextoMarkdown(md: String, modifier: Modifier = Modifier) {
    // Each block is one child, so the 12dp gap separates blocks, not the lines inside a paragraph.
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Blocks are drawn in the order Markdown.bloques returns them.
        for (bloque in Markdown.bloques(md)) {
            when (bloque) {
                is Markdown.Bloque.Titulo -> Text(
                    text = anotado(bloque.tramos),
                    style = when (bloque.nivel) {
                        // Level 1 maps to headlineSmall and level 2 to titleLarge. Every other
                        // level, including 3 and deeper, shares titleMedium.
                        1 -> MaterialTheme.typography.headlineSmall
                        2 -> MaterialTheme.typography.titleLarge
                        else -> MaterialTheme.typography.titleMedium
                    },
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.semantics { heading() },
                )
                is Markdown.Bloque.Parrafo -> Text(
                    text = anotado(bloque.tramos),
                    style = MaterialTheme.typography.bodyLarge,
                )
                is Markdown.Bloque.Lista -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Ordered numbers come from each item's position, so the third item reads
                    // "3.". The fixed 28dp marker column keeps item texts aligned, and weight(1f)
                    // lets them wrap in the remaining width.
                    bloque.elementos.forEachIndexed { i, tramos ->
                        Row(verticalAlignment = Alignment.Top) {
                            Text(
                                text = if (bloque.ordenada) "${i + 1}." else "•",
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.width(28.dp),
                            )
                            Text(
                                text = anotado(tramos),
                                style = MaterialTheme.typography.bodyLarge,
                                modifier = Modifier.weight(1f),
                            )
                        }
                    }
                }
                is Markdown.Bloque.Cita -> Row(
                    modifier = Modifier.height(IntrinsicSize.Min),
                    verticalAlignment = Alignment.Top,
                ) {
                    // This 4dp bar is the quote's only marker. It is purely decorative and adds
                    // nothing to semantics.
                    Box(
                        Modifier
                            .width(4.dp)
                            .fillMaxHeight()
                            .background(MaterialTheme.colorScheme.outlineVariant),
                    )
                    // Because padding comes before weight, the 12dp gap after the bar is inside
                    // the text's weighted share.
                    Text(
                        text = anotado(bloque.tramos),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(start = 12.dp).weight(1f),
                    )
                }
                // Separador is matched without "is", so it is a single object, not a class with
                // data.
                Markdown.Bloque.Separador -> HorizontalDivider(
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
        }
    }
}

/**
 * Each span is appended in order inside its own style. A null weight or style means the span keeps
 * the enclosing Text's style, so plain spans in a title stay SemiBold. Example: spans "Hola "
 * (bold) and "mundo" (plain) give "Hola mundo", with only the first five characters bold. A span
 * that is both bold and italic gets both styles.
 */
private fun anotado(tramos: List<Markdown.Tramo>): AnnotatedString =
    buildAnnotatedString {
        for (tramo in tramos) {
            withStyle(
                SpanStyle(
                    fontWeight = if (tramo.negrita) FontWeight.Bold else null,
                    fontStyle = if (tramo.cursiva) FontStyle.Italic else null,
                ),
            ) { append(tramo.texto) }
        }
    }
