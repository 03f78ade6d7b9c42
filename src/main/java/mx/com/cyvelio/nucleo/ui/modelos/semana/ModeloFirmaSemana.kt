/*
 * Drives a weekly signature screen as a single state machine held in `_paso`: it loads the week
 * for `lunes`, lets the user tick acceptance and draw a signature, then sends the confirmation
 * through `nucleo`. Loading and confirming run as coroutines in `alcance`, and the signature is
 * rasterized to PNG on `calculo`. UI edits go through `editar`, which changes the state only while
 * it is `Firmando`. The idempotency key in `idCliente` survives failed attempts and is cleared
 * only when the server reports a changed week or pending adjustments.
 */
package mx.com.cyvelio.nucleo.ui.modelos.semana

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import java.util.concurrent.CancellationException

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.ui.firma.FirmaDibujada
import mx.com.cyvelio.nucleo.ui.firma.PuntoFirma
import mx.com.cyvelio.nucleo.ui.modelos.DatosEmpleado
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Lógica de la vista de firma semanal: consume [Nucleo.miSemana] al iniciar y la vuelve a
 * consumir ante `semana_cambio`.
 *
 * El `idempotency_key` de la confirmación se genera lazy y se reutiliza en reintentos de la
 * misma firma, salvo ante `semana_cambio` o `ajustes_pendientes`, donde se descarta.
 *
 * La rasterización de la firma se difiere a [calculo].
 */
class ModeloFirmaSemana(
    private val nucleo: Nucleo,
    /** Datos de pendientes; si es `null`, no se recargan al confirmar. */
    private val datos: DatosEmpleado?,
    /** Lunes de la semana a revisar. */
    val lunes: String,
    /**
     * Scope de las corrutinas de carga y confirmación. `null`, el `viewModelScope`.
     */
    scope: CoroutineScope? = null,
    /**
     * Dispatcher de la rasterización de la firma.
     */
    private val calculo: CoroutineDispatcher = Dispatchers.Default,
) : ViewModel() {

    /** `idempotency_key` de la firma en curso. */
    private var idCliente: String? = null

    /**
     * Scope de [cargar] y [confirmar].
     */
    private val alcance = scope ?: viewModelScope

    /**
     * Moves from `Cargando` to `Firmando`, `Confirmada` or `Error`, and a week change can return
     * `Firmando` to a fresh `Firmando`.
     */
    private val _paso = MutableStateFlow<PasoFirma>(PasoFirma.Cargando)

    /**
     * Estado de la vista.
     */
    val paso: StateFlow<PasoFirma> = _paso.asStateFlow()

    /**
     * Loading starts as soon as the model is built, so the injected scope and `nucleo` must
     * already be usable.
     */
    init {
        cargar(cambio = false)
    }

    /**
     * Vuelve a consumir la semana tras un error, con la firma vacía.
     */
    fun reintentarCarga() = cargar(cambio = false)

    /**
     * Marca o desmarca la casilla de aceptación.
     */
    fun aceptar(acepto: Boolean) = editar { it.copy(acepto = acepto, error = null) }

    /**
     * Inicia un trazo en el punto dado.
     */
    fun empezarTrazo(p: PuntoFirma) = editar { it.copy(firma = it.firma.nuevoTrazo(p), error = null) }

    /**
     * Extiende el trazo actual al punto dado.
     */
    fun seguirTrazo(p: PuntoFirma) = editar { it.copy(firma = it.firma.agregar(p)) }

    /**
     * Borra la firma completa.
     */
    fun borrarFirma() = editar { it.copy(firma = FirmaDibujada(), error = null) }

    /**
     * Valida el estado local de la firma y dispara la confirmación. Evita envíos solapados
     * mientras [PasoFirma.Firmando.enviando] sea `true`.
     */
    @OptIn(ExperimentalUuidApi::class)
    fun confirmar() {
        // Confirming is ignored unless the screen is in `Firmando`, for example while loading or
        // after confirmation.
        val firmando = _paso.value as? PasoFirma.Firmando ?: return
        if (firmando.enviando) return
        // Only the first failing check is shown: a week that cannot be confirmed takes precedence
        // over a missing tick, which takes precedence over an insufficient signature.
        val motivo = when {
            !firmando.semana.puedeConfirmar ->
                TextosSemana.motivoNoConfirmar(firmando.semana.motivoNoConfirmar)
            !firmando.acepto ->
                "Marca la casilla para confirmar que revisaste tu semana."
            !firmando.firma.suficiente ->
                "Firma con tu dedo dentro del recuadro."
            else -> null
        }
        if (motivo != null) {
            _paso.value = firmando.copy(error = motivo)
            return
        }
        // The same key is reused after a generic failure, so a retry after a network error sends
        // the identical `idCliente`.
        val clave = idCliente ?: Uuid.random().toString().also { idCliente = it }
        // Setting `enviando` before launching makes a second tap return early at the `enviando`
        // check until this attempt ends.
        _paso.value = firmando.copy(enviando = true, error = null)
        alcance.launch {
            try {
                // Rasterizing uses the signature captured when confirm was pressed, not later
                // strokes, since `firmando` is a snapshot.
                val png = withContext(calculo) { firmando.firma.png() }
                val respuesta = nucleo.confirmarSemana(
                    lunes = firmando.semana.semanaInicio,
                    hashSemana = firmando.semana.hashSemana,
                    trazoPng = png,
                    idCliente = clave,
                )
                // After this state change, `editar` stops applying edits because the state is no
                // longer `Firmando`.
                _paso.value = PasoFirma.Confirmada(respuesta)
                // Tras confirmar se recargan los pendientes.
                datos?.cargarPendientes()
            } catch (e: CancellationException) {
                // La cancelación se propaga.
                throw e
            } catch (e: ErrorNucleo.Api) {
                // Each code either ends in `Confirmada`, reopens the form with an error, or
                // reloads the week; every other code keeps the key for retrying.
                when (e.codigo) {
                    "semana_ya_confirmada" ->
                        _paso.value = PasoFirma.Confirmada(null)
                    "ajustes_pendientes" -> {
                        // El siguiente intento usa una clave nueva.
                        idCliente = null
                        editar {
                            it.copy(
                                enviando = false, error = TextosSemana.error(e),
                                ajustesPendientes = true,
                            )
                        }
                    }
                    "semana_cambio" -> {
                        // La semana cambió: clave nueva y recarga conservando la firma.
                        idCliente = null
                        // With `cambio = true` the current `Firmando` stays visible with
                        // `enviando` still true until the reload finishes, so further taps stay
                        // blocked; the reloaded state keeps the drawn signature but clears the
                        // tick.
                        cargar(cambio = true, firma = firmando.firma)
                    }
                    else -> editar { it.copy(enviando = false, error = TextosSemana.error(e)) }
                }
            } catch (e: Exception) {
                // Any other failure re-enables sending and keeps `idCliente`, so the retry is sent
                // with the same key.
                editar { it.copy(enviando = false, error = TextosSemana.error(e)) }
            }
        }
    }

    /**
     * Actualiza atómicamente el paso si es [PasoFirma.Firmando]; en otro caso lo deja igual.
     */
    private fun editar(cambio: (PasoFirma.Firmando) -> PasoFirma.Firmando) {
        // Compare-and-set loop: if another coroutine replaces the state between the read and the
        // write, it re-reads and reapplies `cambio`, so `cambio` may run more than once.
        while (true) {
            val actual = _paso.value
            // For non-`Firmando` states the value is written back unchanged, so the
            // compare-and-set succeeds and nothing changes.
            val siguiente = (actual as? PasoFirma.Firmando)?.let(cambio) ?: actual
            if (_paso.compareAndSet(actual, siguiente)) return
        }
    }

    /**
     * Consume la semana de [lunes]. Sin `cambio` muestra [PasoFirma.Cargando] mientras tanto;
     * con `cambio`, un error se muestra sobre la firma en curso.
     *
     * @param firma firma con la que inicia el estado de firmado.
     */
    private fun cargar(cambio: Boolean, firma: FirmaDibujada = FirmaDibujada()) {
        // A reload after a week change skips `Cargando`, so the signature on screen is not lost
        // while waiting.
        if (!cambio) _paso.value = PasoFirma.Cargando
        alcance.launch {
            try {
                val semana = nucleo.miSemana(lunes)
                // A week already confirmed on the server goes straight to `Confirmada` with no
                // response, as with `semana_ya_confirmada` in `confirmar`.
                _paso.value = if (semana.motivoNoConfirmar == "ya_confirmada") {
                    PasoFirma.Confirmada(null)
                } else {
                    PasoFirma.Firmando(
                        semana = semana, firma = firma,
                        acepto = false, enviando = false, error = null,
                        cambio = cambio,
                        // Se deriva del motivo por el que la semana no se puede confirmar.
                        ajustesPendientes = semana.motivoNoConfirmar == "ajustes_pendientes",
                    )
                }
            } catch (e: CancellationException) {
                // La cancelación se propaga.
                throw e
            } catch (e: Exception) {
                // If the state is no longer `Firmando` when the reload fails, it falls back to the
                // full-screen `Error`.
                _paso.value = if (cambio) {
                    // Durante una recarga el error se muestra sobre la firma en curso.
                    (_paso.value as? PasoFirma.Firmando)
                        ?.copy(
                            acepto = false, enviando = false,
                            error = TextosSemana.error(e), cambio = true,
                        )
                        ?: PasoFirma.Error(TextosSemana.error(e))
                } else {
                    // An initial load or a manual retry has no form to keep, so the error replaces
                    // the whole screen.
                    PasoFirma.Error(TextosSemana.error(e))
                }
            }
        }
    }
}
