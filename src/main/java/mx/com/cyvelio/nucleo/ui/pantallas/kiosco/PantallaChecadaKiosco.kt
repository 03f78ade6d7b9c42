/*
 * Draws the kiosk check-in flow by watching the model's current step and its two photo flows, and
 * showing one full screen for each step. The composable holds no state of its own. It only reads
 * `paso`, `fotoVista` and `fotoRegistrada`, and it sends button presses back to `modelo.terminar`
 * or `modelo.intentarDeNuevo`, so every change of screen comes from the model. During the liveness
 * step, instructions sit over the live camera view. The identifying and sending steps show a
 * spinner. Every failure ends on a red screen with a single Terminar button.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.kiosco

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.checadas.ResultadoChecar
import mx.com.cyvelio.nucleo.kiosco.Desajuste
import mx.com.cyvelio.nucleo.kiosco.DesajusteTipo
import mx.com.cyvelio.nucleo.kiosco.EmpleadoKiosco
import mx.com.cyvelio.nucleo.ui.componentes.Aviso
import mx.com.cyvelio.nucleo.ui.componentes.BotonGrande
import mx.com.cyvelio.nucleo.ui.componentes.BotonSecundario
import mx.com.cyvelio.nucleo.ui.componentes.BotonTexto
import mx.com.cyvelio.nucleo.ui.componentes.Cargando
import mx.com.cyvelio.nucleo.ui.componentes.TipoAviso
import mx.com.cyvelio.nucleo.ui.componentes.VistaPruebaVida
import mx.com.cyvelio.nucleo.ui.componentes.anchoLegible
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.ModeloChecadaKiosco
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.MotivoSinReconocer
import mx.com.cyvelio.nucleo.ui.modelos.kiosco.PasoKiosco
import mx.com.cyvelio.nucleo.ui.plataforma.Permiso
import mx.com.cyvelio.nucleo.ui.plataforma.PlataformaUi
import mx.com.cyvelio.nucleo.ui.plataforma.decodificarImagen
import mx.com.cyvelio.nucleo.ui.tema.LocalColoresEstado
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco
import mx.com.cyvelio.nucleo.ui.textos.TextosRostro
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal

@Composable
fun PantallaChecadaKiosco(
    modelo: ModeloChecadaKiosco,
    plataforma: PlataformaUi,
    zona: TimeZone,
) {
    // Each `collectAsState` subscribes to a model flow, so any new value recomposes this function
    // and can pick a different branch or refresh the photos shown.
    val paso by modelo.paso.collectAsState()
    val vista by modelo.fotoVista.collectAsState()
    val registrada by modelo.fotoRegistrada.collectAsState()
    // The 24-hour preference is read from the platform on each composition and handed only to the
    // screens that print a check-in time.
    val formato24h = plataforma.formato24h()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        // Binding the step to `p` lets the branches for data-carrying steps read their fields,
        // such as `p.intento` or `p.mensaje`, without casting.
        when (val p = paso) {
            PasoKiosco.PruebaVida -> {
                // Cámara frontal viva debajo; encima, una banda inferior con la instrucción
                // sobre fondo semitransparente.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                    // The camera view is declared first, so it is drawn underneath, and the column
                    // declared after it is painted on top.
                    VistaPruebaVida(
                        procesador = modelo.procesadorVida,
                        plataforma = plataforma,
                    )
                    // Aligning the column to `BottomCenter` inside the `TopStart` box keeps the
                    // instruction band at the bottom edge, whatever the camera view's size.
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(16.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The title comes from `modelo.tipo` through `TextosKiosco.boton`, so it
                        // changes with the kind of check-in. The heading semantics let screen
                        // readers announce it first.
                        Text(
                            TextosKiosco.boton(modelo.tipo),
                            modifier = Modifier.semantics { heading() },
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.SemiBold,
                            color = Color.White,
                        )
                        // El trabajador puede cancelar mientras se intenta la prueba de vida.
                        BotonBlanco(
                            "Cancelar",
                            modelo::terminar,
                            Color.Black,
                        )
                    }
                }
            }
            // When no camera is available, the flow goes to a separate screen that also receives
            // the platform object.
            PasoKiosco.SinCamara -> SinCamara(modelo, plataforma)

            PasoKiosco.Identificando ->
                Cargando(texto = "Buscando quién eres…")

            is PasoKiosco.Reconocido ->
                Reconocido(p, vista, registrada, modelo, zona, formato24h)

            is PasoKiosco.NoReconocido -> Contenido {
                // Si la captura fue inválida, el texto habla de la calidad de la imagen y no de
                // la identidad.
                Encabezado(
                    Icons.Filled.Warning, LocalColoresEstado.current.aviso,
                    if (p.negado) "Intentemos de nuevo" else "No te reconocí",
                )
                // The order of these cases matters. `negado` is tested first, so a denied attempt
                // keeps the denial wording even if `capturaInvalida` is also true. The
                // image-quality text appears only when `negado` is false.
                Aviso(
                    when {
                        p.negado -> "Perdón por la confusión. Mira a la cámara otra vez, de frente y con buena luz."
                        p.capturaInvalida -> "No pudimos ver bien tu cara. Intenta de nuevo con buena luz, de frente y sin nadie más en la imagen."
                        else -> "No te reconocí. Intenta de nuevo con buena luz, de frente y sin nadie más en la imagen."
                    },
                    TipoAviso.ADVERTENCIA,
                    anunciar = true,
                )
                // This shows the current attempt against `p.maximo`, so the worker can see how
                // many retries remain before the step changes.
                Text(
                    TextosRostro.intentos(p.intento, p.maximo),
                    style = MaterialTheme.typography.bodyLarge,
                )
                BotonGrande(texto = "Intentar de nuevo", alPulsar = modelo::intentarDeNuevo)
                BotonTexto(texto = "Cancelar", alPulsar = modelo::terminar)
            }

            // Once attempts run out, no retry is offered. The three nulls leave the optional
            // subtitle and photo slots empty, and Terminar is the only exit.
            PasoKiosco.Agotado ->
                PantallaColor(
                    ROJO_FALLO,
                    "No te reconocí",
                    null,
                    null,
                    null,
                    "No te reconocí. Pide a tu patrón que revise tu foto de referencia o que registre tu checada.",
                    "Terminar",
                    modelo::terminar,
                )

            is PasoKiosco.SinReconocer -> {
                // `sinReconocer` turns the step's `motivo` into a title and body pair,
                // destructured here, so each reason gets its own wording on the same red screen.
                val (titulo, cuerpo) = sinReconocer(p.motivo)
                PantallaColor(
                    ROJO_FALLO,
                    titulo,
                    null,
                    null,
                    null,
                    cuerpo,
                    "Terminar",
                    modelo::terminar,
                )
            }

            PasoKiosco.Enviando ->
                Cargando(texto = "Registrando tu checada…")

            is PasoKiosco.Terminada ->
                Confirmacion(
                    p.empleado, p.resultado, vista, registrada, zona, formato24h, modelo::terminar,
                )

            is PasoKiosco.Error ->
                PantallaColor(
                    ROJO_FALLO,
                    "No se pudo checar",
                    null,
                    vista,
                    null,
                    p.mensaje,
                    "Terminar",
                    modelo::terminar,
                    cuentaRegresiva = true,
                    registrada = registrada,
                )
        }
    }
}

/**
 * Unlike the other values below, this constant is public, so code outside this file can use the
 * same 0.4 proportion.
 */
const val PROPORCION_CAPTURA = 0.4f

/**
 * The status colors are fully opaque ARGB values. The alpha byte `FF` comes first and is followed
 * by the RGB bytes, so each one paints solidly behind white text.
 */
private val VERDE_EXITO = Color(0xFF15803D)
private val NARANJA_REVISAR = Color(0xFFC2410C)
private val ROJO_FALLO = Color(0xFFB91C1C)
private val AZUL_GUARDADA = Color(0xFF1D4ED8)
/**
 * Spacing and height values in dp, kept private so the layout measures stay consistent within this
 * file.
 */
private val ESPACIO_FOTOS = 24.dp
private val ALTO_ETIQUETA_FOTO = 40.dp
private val MARGEN_CHECADA = 32.dp
private val ESPACIO_COLUMNAS = 48.dp

/*
 * Sizes and draws the photos on the kiosk check-in screen, and supplies the messages and scrolling
 * wrapper used around them. enDosColumnas decides between a two-column and a one-column layout.
 * anchoFotos turns that choice into the usable width for photos, and ladoFotoPrincipal combines
 * that width, the available height and a caller's cap into one circle side. The two public
 * wrappers fix the cap and height share for the recognized and confirmation views. FotoCircular
 * then draws a photo of that side from JPEG bytes.
 */
// --- Layout de las fotos de la checada ---------------------------------------
//
// En un contenedor horizontal con el lado menor de al menos 600 dp las fotos se
// reparten en dos columnas; en otro caso se usa una sola columna.

/**
 * Mensaje para cada [MotivoSinReconocer]: devuelve el título (qué pasó) y el
 * remedio (qué hacer).
 */
private fun sinReconocer(m: MotivoSinReconocer): Pair<String, String> =
    when (m) {
        // The when has no else branch, so every MotivoSinReconocer value must have a title and
        // remedy pair here, or the code will not compile.
        MotivoSinReconocer.SIN_COMPARADOR ->
            "Esta tablet no puede reconocer caras" to
                "No se pudo cargar el reconocimiento de caras en esta tablet. Pide a tu patrón que registre tu checada en el panel."
        MotivoSinReconocer.SIN_PREPARAR ->
            "Falta preparar la tablet" to
                "La tablet necesita internet una vez para descargar las fotos de referencia. Conéctala y vuelve a intentar; mientras, pide a tu patrón que registre tu checada."
        MotivoSinReconocer.SIN_PERSONAS ->
            "Nadie puede checar aquí todavía" to
                "Ningún empleado de esta sucursal tiene foto de referencia y consentimiento para comparar su cara. Tu patrón los registra en tu ficha del panel."
    }

/**
 * Stacks the given content in a column that scrolls vertically, with 24 dp of padding and 16 dp
 * between children; it starts from a plain Modifier passed through anchoLegible.
 */
@Composable
private fun Contenido(contenido: @Composable () -> Unit) {
    Column(
        modifier =
            Modifier.anchoLegible()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        contenido()
    }
}

/**
 * `true` si el contenedor está en horizontal y es de tablet: ancho estrictamente
 * mayor que el alto y el menor lado ≥ 600 dp.
 */
fun enDosColumnas(
    ancho: Dp,
    alto: Dp,
): Boolean = ancho > alto && minOf(ancho, alto) >= 600.dp

/**
 * Ancho útil de la zona de fotos (el ancho completo en una columna; la mitad del
 * área útil en dos columnas, menos el espacio entre ellas).
 */
fun anchoFotos(
    ancho: Dp,
    alto: Dp,
): Dp =
    if (enDosColumnas(ancho, alto)) {
        ((ancho - MARGEN_CHECADA * 2) - ESPACIO_COLUMNAS) / 2
    } else {
        // In one column, the whole width minus both 32 dp margins is used; for example, a width of
        // 400 leaves 336 dp.
        ancho - MARGEN_CHECADA * 2
    }

/**
 * Lado de las fotos circulares: el menor entre el tope del llamador ([maximo]),
 * la altura disponible (en dos columnas, el alto menos el margen y la etiqueta;
 * en una, [proporcionAlto] del alto) y el ancho de la columna menos
 * [ESPACIO_FOTOS] entre 1.4; nunca menos de 96 dp.
 */
fun ladoFotoPrincipal(
    ancho: Dp,
    alto: Dp,
    maximo: Dp,
    proporcionAlto: Float,
): Dp {
    // Two columns place the photo beside the text, so nearly the full height is available; one
    // column stacks them, so only a share of the height is given.
    val altoDisponible =
        if (enDosColumnas(ancho, alto)) {
            ((alto - MARGEN_CHECADA * 2) - ALTO_ETIQUETA_FOTO)
        } else {
            alto * proporcionAlto
        }
    // The 24 dp gap is removed before dividing by 1.4. For example, 1280×800 gives two columns of
    // (1280−64−48)/2 = 584 dp, so (584−24)/1.4 = 400 dp.
    val anchoPorFoto = (anchoFotos(ancho, alto) - ESPACIO_FOTOS) / 1.4f
    // Continuing the 1280×800 recognized case: min(460, 400, 800−64−40 = 696) = 400 dp. The 96 dp
    // floor applies last, so it can exceed all three limits. For example, 200×300 has a width
    // limit of 80 dp and still yields 96 dp.
    return minOf(maximo, anchoPorFoto, altoDisponible).coerceAtLeast(96.dp)
}

/** Lado de las fotos de la ficha de reconocido. */
fun ladoFotoReconocido(
    ancho: Dp,
    alto: Dp,
): Dp = ladoFotoPrincipal(ancho, alto, maximo = minOf(ancho * 0.55f, 460.dp), proporcionAlto = 0.4f)

/** Lado de las fotos de la confirmación. */
fun ladoFotoConfirmacion(
    ancho: Dp,
    alto: Dp,
): Dp = ladoFotoPrincipal(ancho, alto, maximo = minOf(ancho * 0.7f, 680.dp), proporcionAlto = 0.42f)

/**
 * Foto circular de [jpeg] sobre un fondo blanco translúcido, con un aro del color
 * [borde]. Sin foto muestra el ícono `Face`.
 */
@Composable
private fun FotoCircular(
    jpeg: ByteArray?,
    lado: Dp,
    borde: Color = Color.White,
) {
    // ByteArray equality is by identity, so decoding runs again only when a different array
    // instance arrives, not on every recomposition.
    val bitmap = remember(jpeg) { jpeg?.let { decodificarImagen(it) } }
    // Grosor del aro: 1.5 % del lado, como mínimo 3 dp y como máximo 6 dp.
    val grosorAro = (lado * 0.015f).coerceIn(3.dp, 6.dp)
    // Clipping comes before the background so the translucent fill is circular. The border is
    // drawn on top of both with the same shape.
    Box(
        modifier =
            Modifier
                .size(lado)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.25f))
                .border(grosorAro, borde, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is shown both when no bytes were given and when decoding produced no bitmap.
        if (bitmap != null) {
            // Crop fills the whole square and lets the circular clip cut the edges, so non-square
            // photos are not letterboxed.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Icon(
                Icons.Filled.Face,
                contentDescription = null,
                // El ícono ocupa la mitad del lado y toma el color del aro.
                modifier = Modifier.size(lado / 2f),
                tint = borde,
            )
        }
    }
}

/*
 * Lays out a kiosk check-in screen from three composable slots (photos, header and the rest),
 * picking either a side-by-side row or a single stacked column based on a flag. Both layouts use
 * the caller's spacing between items and center them vertically.
 */
/** Acomoda las fotos junto al encabezado y el resto, en dos columnas o en una sola. */
@Composable
private fun ConFotos(
    dosColumnas: Boolean,
    fotos: @Composable () -> Unit,
    espacio: Dp,
    encabezado: @Composable ColumnScope.() -> Unit,
    resto: @Composable ColumnScope.() -> Unit,
) {
    if (dosColumnas) {
        // Dos columnas: [fotos] | [encabezado · resto].
        Row(
            Modifier.fillMaxSize().padding(MARGEN_CHECADA),
            horizontalArrangement = Arrangement.spacedBy(ESPACIO_COLUMNAS),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both halves get weight 1f, so they split the width left after the 32dp padding and
            // 48dp gap equally: on a 1000dp screen, 1000 − 64 − 48 = 888, giving 444dp each.
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                fotos()
            }
            // Only this column scrolls, so the photos stay in place while a tall header or rest
            // scrolls. When the content fits, the items are centered vertically.
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(espacio, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The header and rest run in this Column's scope, so they can use column-only
                // modifiers.
                encabezado()
                resto()
            }
        }
    } else {
        // Una columna: encabezado, fotos y resto apilados.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(MARGEN_CHECADA),
            verticalArrangement = Arrangement.spacedBy(espacio, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The header comes before the photos here, unlike the two-column layout, where the
            // photos stand alone on the left.
            encabezado()
            fotos()
            resto()
        }
    }
}

/*
 * Composes the kiosk step that follows a face match, either as a full-screen notice explaining why
 * the check-in is refused or as a confirmation prompt with a countdown. The notice is built from
 * the mismatch reason and closed with modelo::terminar. The prompt places the captured and
 * registered photos beside the text and sends the worker's choice back to ModeloChecadaKiosco
 * through confirmar, noSoyYo or terminar.
 */
// Kiosk screen that asks a worker to confirm a recognized identity, or shows
// why the check-in cannot be made.
@Composable
private fun Reconocido(
    reconocido: PasoKiosco.Reconocido,
    foto: ByteArray?,
    registrada: ByteArray?,
    modelo: ModeloChecadaKiosco,
    zona: TimeZone,
    formato24h: Boolean,
) {
    // A non-null mismatch takes precedence: the worker is told why, and nothing is offered to
    // confirm.
    reconocido.desajuste?.let { desajuste ->
        val turnoCerrado = desajuste.motivo == Desajuste.TURNO_CERRADO
        PantallaColor(
            color = if (turnoCerrado) ROJO_FALLO else NARANJA_REVISAR,
            titulo = when (desajuste.motivo) {
                // Because this `when` is an argument value it must cover every motivo, so any new
                // Desajuste reason needs its own title here.
                Desajuste.ACABA_DE_CHECAR -> "Acabas de checar"
                Desajuste.YA_ENTRO,
                Desajuste.YA_SALIO_A_COMER,
                Desajuste.YA_REGRESO,
                Desajuste.EN_COMIDA -> "Ya habías checado"
                Desajuste.TURNO_CERRADO -> "Tu turno ya terminó"
                // These two reasons name the refused action, so the title reads "No se puede
                // registrar «…»" with the button label for reconocido.tipo inside.
                Desajuste.NO_SALIO_A_COMER,
                Desajuste.SIN_ENTRADA -> "No se puede registrar «${TextosKiosco.boton(reconocido.tipo)}»"
            },
            nombre = reconocido.empleado.nombreCorto,
            foto = foto,
            cuando = null,
            mensaje = TextosKiosco.desajuste(desajuste, zona, formato24h),
            boton = "Entendido",
            alTerminar = modelo::terminar,
            cuentaRegresiva = true,
            registrada = registrada,
        )
        // Without this early return the confirmation prompt below would also be composed under the
        // notice.
        return
    }
    // BoxWithConstraints exposes maxWidth and maxHeight, so the photo size and the one- or
    // two-column layout both follow the available screen.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val ladoFoto = ladoFotoReconocido(maxWidth, maxHeight)
        ConFotos(
            dosColumnas = enDosColumnas(maxWidth, maxHeight),
            fotos = { FotosPersona(foto, registrada, ladoFoto, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onSurfaceVariant) },
            espacio = 20.dp,
            {},
        ) {
            // Marking the question as a heading and a polite live region lets accessibility
            // services announce the recognized name when this step appears.
            Text(
                "¿Eres ${reconocido.empleado.nombreCorto}?",
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.semantics {
                    heading()
                    liveRegion = LiveRegionMode.Polite
                },
            )
            Text(
                TextosKiosco.boton(reconocido.tipo),
                style = MaterialTheme.typography.headlineSmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Column(
                Modifier.widthIn(max = 640.dp).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // While revisando is true the countdown gives way to a wait message, and the
                // polite live region announces each change without interrupting speech.
                Text(
                    if (reconocido.revisando) "Un momento…"
                    else "Se registrará en ${reconocido.segundos} s.",
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxWidth()
                        .semantics { liveRegion = LiveRegionMode.Polite },
                )
                // Confirmation is disabled during revisando so a second confirm cannot be sent
                // mid-check, while the other two choices stay available.
                BotonGrande("Sí, soy yo", { modelo.confirmar() }, habilitado = !reconocido.revisando)
                BotonSecundario("No soy yo", modelo::noSoyYo)
                // This overrides the column's Start alignment so only the cancel link is centered.
                BotonTexto("Cancelar", modelo::terminar, Modifier.align(Alignment.CenterHorizontally))
            }
        }
    }
}

/*
 * Fills the screen with a feedback color and shows a title, an optional name and photos, and a
 * footer in one or two columns. The layout depends on the available size and on whether there is
 * anything to show beside the text. An optional countdown animates a shared fraction from 1 to 0
 * over 8 seconds. That same Animatable goes to the footer with the button label and the finish
 * callback, so the footer reads the countdown's progress. Size checks are made once inside the
 * constraints box and reused for the title, the name and the footer.
 */
/**
 * Pantalla grande de retroalimentación a color: fotos, título, nombre y pie
 * sobre un fondo que ocupa toda la pantalla.
 */
@Composable
private fun PantallaColor(
    color: Color,
    titulo: String,
    nombre: String?,
    foto: ByteArray?,
    cuando: Pair<String, String>?,
    mensaje: String?,
    boton: String,
    alTerminar: () -> Unit,
    pie: String? = null,
    cuentaRegresiva: Boolean = false,
    // Foto de referencia registrada: se muestra junto a la del acceso.
    registrada: ByteArray? = null,
) {
    // Fracción restante de la cuenta regresiva (de 1 a 0).
    val restante = remember { Animatable(1f) }
    // Con `cuentaRegresiva` el conteo corre una sola vez y dura 8 s.
    if (cuentaRegresiva) {
        // Keyed on Unit, the animation starts once on entering composition; recompositions do not
        // restart it, and leaving composition cancels it mid-way.
        LaunchedEffect(Unit) {
            // Linear easing makes the fraction fall evenly, so it is 0.5 after 4 s.
            restante.animateTo(
                0f,
                animationSpec = tween(
                    durationMillis = 8_000,
                    easing = LinearEasing,
                ),
            )
        }
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(color)) {
        // The smaller side decides: a 1280x500 dp screen is not large, while a 700x900 dp screen
        // is.
        val grande = minOf(maxWidth, maxHeight) >= 600.dp
        // A name alone also counts, so the photo slot is filled even when there are no image
        // bytes.
        val hayFotos = foto != null || registrada != null || nombre != null
        // Dos columnas solo si hay fotos o nombre y el espacio lo permite.
        val dosCols = hayFotos && enDosColumnas(maxWidth, maxHeight)
        // Computed in every layout, but only used when FotosPersona is composed.
        val ladoFoto = ladoFotoConfirmacion(maxWidth, maxHeight)
        val escalas = MaterialTheme.typography
        ConFotos(
            dosColumnas = dosCols,
            fotos = {
                if (hayFotos) {
                    FotosPersona(
                        captura = foto,
                        registrada = registrada,
                        lado = ladoFoto,
                        borde = Color.White,
                        colorTexto = Color.White,
                    )
                }
            },
            espacio = 24.dp,
            encabezado = {
                // El título es la primera lectura; el nombre va debajo.
                val tamTitulo = when {
                    // Two columns keep the default displayLarge; only a single column on a large
                    // screen enlarges it to 72 sp.
                    dosCols -> escalas.displayLarge
                    grande -> escalas.displayLarge.copy(fontSize = 72.sp, lineHeight = 80.sp)
                    else -> escalas.displayMedium
                }
                Text(
                    // Región viva: el lector anuncia el estado de registro
                    // al cambiar el título.
                    titulo,
                    modifier = Modifier.semantics {
                        // heading() lets screen readers jump to the title, and Assertive
                        // interrupts current speech so the result is announced at once.
                        heading()
                        liveRegion = LiveRegionMode.Assertive
                    },
                    style = tamTitulo,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                    textAlign = TextAlign.Center,
                )
                if (nombre != null) {
                    // The name's size follows screen size only, not the column layout.
                    Text(
                        nombre,
                        style = if (grande) escalas.displaySmall else escalas.headlineMedium,
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }
            },
            resto = {
                PiePantallaColor(cuando, mensaje, pie, grande, escalas, boton, alTerminar, color, cuentaRegresiva, restante)
            },
        )
    }
}

/*
 * Lays out a colored kiosk check-in panel inside a caller's column: an optional two-line `cuando`
 * (day and time), an optional `mensaje`, an optional `pie`, then a white action button with an
 * optional progress bar beneath it. Every text block is skipped entirely when its argument is
 * null, so callers can show any subset. The single flag enModoGrande switches every text style,
 * and the button height, between a large and a compact size. The progress bar reads its value from
 * an Animatable the caller owns and drives, and BotonBlanco draws the button.
 */
/**
 * Part of the kiosk check-in screen: the colored header and text blocks,
 * a white button, and the progress indicator that sits under them.
 */
@Composable
private fun ColumnScope.PiePantallaColor(
    cuando: Pair<String, String>?,
    mensaje: String?,
    pie: String?,
    enModoGrande: Boolean,
    typography: Typography,
    textoBoton: String,
    onClickBoton: () -> Unit,
    colorBoton: Color,
    mostrarProgreso: Boolean,
    progreso: Animatable<Float, *>
) {
    // The pair's first string is drawn as a headline and its second as much larger display text,
    // so the second reads as the main value; in compact mode both drop to their small styles.
    if (cuando != null) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                text = cuando.first,
                color = Color.White,
                style = if (enModoGrande) {
                    typography.headlineLarge
                } else {
                    typography.headlineSmall
                },
                textAlign = TextAlign.Center
            )
            Text(
                text = cuando.second,
                color = Color.White,
                style = if (enModoGrande) {
                    typography.displayLarge
                } else {
                    typography.displaySmall
                },
                fontWeight = FontWeight.SemiBold
            )
        }
    }

    // The order matters here: clip comes before background so the 18% black backdrop follows the
    // rounded shape, and padding comes after it so the 20dp inset stays inside the shaded area.
    if (mensaje != null) {
        Text(
            text = mensaje,
            color = Color.White,
            style = if (enModoGrande) {
                typography.headlineSmall
            } else {
                typography.titleLarge
            },
            textAlign = TextAlign.Center,
            modifier = Modifier
                .widthIn(max = 900.dp)
                .clip(MaterialTheme.shapes.large)
                .background(Color.Black.copy(alpha = 0.18f))
                .padding(20.dp)
        )
    }
    // Drawn at 85% white so it reads as secondary to the message; unlike `cuando` and `mensaje`, no
    // center alignment is set.
    if (pie != null) {
        Text(
            text = pie,
            color = Color.White.copy(alpha = 0.85f),
            style = if (enModoGrande) {
                typography.titleMedium
            } else {
                typography.bodyMedium
            }
        )
    }

    // The same 900dp cap as the message, combined with fillMaxWidth, makes the button and bar
    // stretch to the available width but never wider than the message box, with 16dp between them.
    Column(
        modifier = Modifier
            .widthIn(max = 900.dp)
            .fillMaxWidth(),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        BotonBlanco(
            texto = textoBoton,
            alPulsar = onClickBoton,
            colorTexto = colorBoton,
            grande = enModoGrande
        )

        if (mostrarProgreso) {
            // The lambda is remembered per Animatable, so a new progreso gets a new reader;
            // passing a lambda lets the indicator read progreso.value when it draws, rather than
            // this function reading it on every animation frame.
            val animado = remember(progreso) { { progreso.value } }
            LinearProgressIndicator(
                progress = animado,
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                trackColor = Color.White.copy(alpha = 0.30f)
            )
        }
    }
}

/**
 * Renders a full-width white button whose text takes colorTexto, normally the panel's color;
 * grande defaults to false for the compact size.
 */
@Composable
private fun BotonBlanco(
    texto: String,
    alPulsar: () -> Unit,
    colorTexto: Color,
    grande: Boolean = false
) {
    // heightIn sets only a minimum of 88dp in large mode or 64dp otherwise, so the button can
    // still grow taller if its text wraps.
    Button(
        onClick = alPulsar,
        shape = MaterialTheme.shapes.large,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = colorTexto
        ),
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = if (grande) 88.dp else 64.dp)
    ) {
        Text(
            text = texto,
            style = if (grande) {
                MaterialTheme.typography.headlineSmall
            } else {
                MaterialTheme.typography.titleLarge
            },
            fontWeight = FontWeight.SemiBold
        )
    }
}

/*
 * Shows a captured JPEG photo on its own, or next to a stored one with a caption under each.
 * FotosPersona picks the layout based on whether the stored bytes are null. FotoConEtiqueta draws
 * each captioned photo by stacking FotoCircular above a text label.
 */
@Composable
private fun FotosPersona(
    captura: ByteArray?, registrada: ByteArray?, lado: Dp, borde: Color,
    colorTexto: Color
) {
    // Sin foto registrada queda la foto capturada sola; si hay, se muestran ambas
    // —la guardada y la de ahora—. El Box con animateContentSize anima el cambio de
    // tamaño al sumarse la registrada. El Column interno hace que cada etiqueta vaya
    // bajo su propia foto.
    Box(
        modifier = Modifier.animateContentSize(),
        contentAlignment = Alignment.Center
    ) {
        if (registrada == null) {
            FotoCircular(captura, lado, borde)
        } else {
            // Bottom alignment lines up the bottoms of the two columns instead of their tops,
            // because the two photos differ in size.
            Row(
                horizontalArrangement = Arrangement.spacedBy(ESPACIO_FOTOS),
                verticalAlignment = Alignment.Bottom
            ) {
                FotoConEtiqueta(registrada, lado, borde, "Tu foto registrada", colorTexto)
                // The current capture is drawn at 40% of the side, so a side of 200.dp gives 80.dp
                // and the registered photo stays the larger one.
                FotoConEtiqueta(captura, lado * 0.4f, borde, "Ahora", colorTexto)
            }
        }
    }
}

@Composable
private fun FotoConEtiqueta(
    jpeg: ByteArray?, lado: Dp, borde: Color, etiqueta: String,
    colorTexto: Color
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        FotoCircular(jpeg, lado, borde)
        Text(
            text = etiqueta,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
            color = colorTexto,
            textAlign = TextAlign.Center,
            maxLines = 2
        )
    }
}

/*
 * Shows the kiosk's full-screen states after a face check: a no-camera notice that can ask for
 * camera permission or cancel, and a confirmation screen for each check result. Confirmacion picks
 * a color, title, note and timestamp for each result kind and hands them to PantallaColor.
 * diaYHora turns the result's ISO instant into a weekday-with-date line and a time line. The
 * camera screen reaches the model only through callbacks: permisoCamaraRespondido once the dialog
 * is answered, or terminar.
 */
@Composable
private fun SinCamara(
    modelo: ModeloChecadaKiosco,
    plataforma: PlataformaUi,
) {
    // Al responder el diálogo del permiso se avisa al modelo.
    // solicitar is a function that receives the permissions to request. It is also the key for the
    // button's remember below, so the click lambda is rebuilt only when it changes.
    val solicitar = plataforma.permisos.recordarSolicitud { modelo.permisoCamaraRespondido() }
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
            alPulsar = remember(solicitar) { { solicitar(listOf(Permiso.CAMARA)) } },
        )
        // Botón explícito para salir si no se quiere conceder el permiso.
        BotonTexto(
            texto = "Cancelar",
            alPulsar = remember(modelo) { modelo::terminar },
        )
    }
}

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
    empleado: EmpleadoKiosco,
    resultado: ResultadoChecar,
    captura: ByteArray?,
    registrada: ByteArray?,
    zona: TimeZone,
    formato24h: Boolean,
    terminar: () -> Unit,
) {
    when (resultado) {
        is ResultadoChecar.Registrada -> {
            // Las banderas informativas no se muestran al empleado; solo las demás
            // cuentan para el color y la nota.
            val banderas = resultado.banderas.filterNot { it in Textos.BANDERAS_INFORMATIVAS }
            // This uses the filtered list, so the rest-day message only appears if "dia_descanso"
            // is not one of the informative flags.
            val descanso = "dia_descanso" in banderas
            // With no flags left after filtering, the screen is green with no note. With
            // ["dia_descanso"] the list is not empty, so it is orange, and the rest-day message
            // wins over the generic list.
            PantallaColor(
                color = if (banderas.isEmpty()) VERDE_EXITO else NARANJA_REVISAR,
                titulo = Textos.registrada(resultado.tipo),
                nombre = empleado.nombreCorto,
                foto = captura,
                // Día y hora locales de la checada; nulo si el instante no se
                // pudo parsear.
                cuando = diaYHora(resultado.horaOficial, zona, formato24h),
                mensaje = when {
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
                boton = "Terminar",
                alTerminar = terminar,
                // Sello: folio y los primeros 8 caracteres del hash de la checada.
                pie = "Folio ${resultado.folio} · ${resultado.hashCorto.take(8)}",
                registrada = registrada,
            )
        }

        // Guardada en la tablet: se enviará cuando vuelva la conexión.
        is ResultadoChecar.Guardada -> {
            // This uses the device time, not an official time, and passes no sello.
            PantallaColor(
                color = AZUL_GUARDADA,
                titulo = Textos.guardada(resultado.tipo),
                nombre = empleado.nombreCorto,
                foto = captura,
                cuando = diaYHora(resultado.horaDispositivo, zona, formato24h),
                mensaje = "Se guardó en la tablet y se enviará en cuanto haya internet.",
                boton = "Terminar",
                alTerminar = terminar,
                registrada = registrada,
            )
        }

        // Rechazada: un fuera de secuencia → naranja; el resto (turno cerrado,
        // etc.) → rojo.
        is ResultadoChecar.Rechazada -> {
            // Only this exact code counts as recoverable. Every other code, including unknown
            // ones, gets the red failure color.
            val recuperable = resultado.codigo == "checada_fuera_de_secuencia"
            PantallaColor(
                color = if (recuperable) NARANJA_REVISAR else ROJO_FALLO,
                // Título corto; el detalle completo va en `nota`. En el caso
                // recuperable se nombra la checada que se intentó.
                titulo = if (recuperable) {
                    "No se puede registrar «" +
                        TextosKiosco.boton(resultado.tipo) + "»"
                } else {
                    // Only "turno_cerrado" has its own title. The explanation for every code,
                    // including the fallback, comes from TextosKiosco.rechazo in the note.
                    when (resultado.codigo) {
                        "turno_cerrado" -> "Tu turno ya terminó"
                        else -> "No se registró"
                    }
                },
                nombre = empleado.nombreCorto,
                foto = captura,
                cuando = null,
                mensaje = TextosKiosco.rechazo(resultado.codigo, resultado.detalle),
                boton = "Terminar",
                alTerminar = terminar,
                registrada = registrada,
            )
        }
    }
}

/*
 * Provides a private composable, usable only within this file, that draws a centered status header
 * from a caller-supplied icon, tint and message. All three values come from the caller, and screen
 * readers get a single merged announcement whenever the shown content changes.
 */
// Header with a large tinted icon above a bold, centered heading.
// The whole block is merged and announced politely as a live region.
@Composable
private fun Encabezado(
    vector: ImageVector,
    color: Color,
    texto: String,
) {
    // Merging descendants makes the icon and text one accessibility node, so the polite live
    // region reads the message once rather than as separate pieces.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 16.dp)
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description keeps the decorative icon silent, so only the heading text is spoken.
        Icon(
            imageVector = vector,
            contentDescription = null,
            modifier = Modifier.size(96.dp),
            tint = color,
        )
        // Marking the text as a heading lets screen-reader heading navigation land on this
        // message.
        Text(
            texto,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.semantics { heading() },
        )
    }
}
