/*
 * Drives the wizard that signs in and pairs the tablet as a kiosk. Credentials are checked
 * locally, then a setup account is requested from nucleo.kiosco. Depending on the result, the user
 * may choose a business and must choose a branch before pairing. Screen data lives in one
 * immutable state exposed as a StateFlow, while the setup account is kept separately in cuenta.
 * The enviando flag blocks most actions so only one request runs at a time. Every path that drops
 * an account asks the core to cancel it.
 */
package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.kiosco.CuentaConfiguracion
import mx.com.cyvelio.nucleo.patron.MembresiaEmpresa
import mx.com.cyvelio.nucleo.ui.modelos.patron.Validacion
import mx.com.cyvelio.nucleo.ui.textos.TextosKiosco

/**
 * Lógica del asistente de configuración de la tablet como kiosco.
 */
class ModeloConfigurarKiosco(
    private val nucleo: Nucleo,
    private val alTerminar: () -> Unit,
    alcance: CoroutineScope? = null,
) : ViewModel() {

    /**
     * A caller-supplied scope replaces viewModelScope; otherwise work is cancelled when the model
     * is cleared.
     */
    private val alcance = alcance ?: viewModelScope

    /**
     * Holds the setup account from the last successful sign-in. It is null before sign-in and
     * after pairing, back or cancel.
     */
    private var cuenta: CuentaConfiguracion? = null

    /**
     * Counts cancellations, so a sign-in that finishes after the wizard was cancelled can tell.
     */
    private var intento = 0

    private val _estado = MutableStateFlow(EstadoConfigurarKiosco())
    val estado: StateFlow<EstadoConfigurarKiosco> = _estado.asStateFlow()

    fun cambiarCorreo(v: String) = _estado.update {
        // Edits are ignored while a request is in flight. Typing clears this field's error and any
        // general message.
        if (it.enviando) it else it.copy(correo = v, errores = it.errores - "correo", error = null)
    }

    fun cambiarPassword(v: String) = _estado.update {
        if (it.enviando) it else it.copy(password = v, errores = it.errores - "password", error = null)
    }

    fun alternarVerPassword() = _estado.update { it.copy(verPassword = !it.verPassword) }

    /**
     * The name is capped at 60 characters, so a 75-character input keeps only its first 60. Unlike
     * the other setters, this one is not blocked by enviando.
     */
    fun cambiarNombre(v: String) = _estado.update { it.copy(nombre = v.take(60)) }

    fun elegirSucursal(id: String) = _estado.update { actual ->
        if (actual.enviando) actual else actual.copy(sucursalId = id, error = null)
    }

    fun entrar() {
        val actual = _estado.value
        if (actual.enviando) return
        // Error keys match the field names that the setters remove from errores.
        val errores = buildMap {
            Validacion.correo(actual.correo)?.let { put("correo", it) }
            Validacion.password(actual.password)?.let { put("password", it) }
        }
        if (errores.isNotEmpty()) {
            _estado.update { it.copy(errores = errores, error = null) }
            return
        }
        // No business is passed, so the sign-in result decides whether the business step appears.
        entrarCon(null)
    }

    fun elegirNegocio(empresaId: String) {
        val actual = _estado.value
        if (actual.enviando) return
        val c = cuenta
        // Picking the business the current account already belongs to reuses that account instead
        // of signing in again.
        if (c != null && c.empresaId == empresaId) {
            mostrarSucursales(c, actual.negocios)
            return
        }
        entrarCon(empresaId)
    }

    private fun entrarCon(empresaId: String?) {
        // This snapshot is taken before the launch, so the request uses the credentials and
        // business list as they were when the action started.
        val actual = _estado.value
        _estado.update { it.copy(errores = emptyMap(), enviando = true, error = null) }
        val mio = intento
        alcance.launch {
            try {
                // Any earlier setup account is cancelled first, so at most one stays open.
                cuenta?.let { nucleo.kiosco.cancelarConfiguracion(it) }
                cuenta = null
                val creada = nucleo.kiosco.entrarParaConfigurar(
                    email = Validacion.normalizarCorreo(actual.correo),
                    password = actual.password,
                    empresaId = empresaId,
                )
                if (mio != intento) {
                    nucleo.kiosco.cancelarConfiguracion(creada)
                    return@launch
                }
                cuenta = creada
                // Si aún falta elegir entre varios negocios, se muestra esa selección antes que las sucursales.
                if (empresaId == null && creada.negocios.size > 1) {
                    _estado.update {
                        it.copy(
                            enviando = false,
                            paso = PasoConfigurar.NEGOCIO,
                            negocios = creada.negocios,
                        )
                    }
                    return@launch
                }
                // After an explicit business choice, the list already shown on the business step
                // is kept.
                val negocios = if (empresaId == null) creada.negocios else actual.negocios
                mostrarSucursales(creada, negocios)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not shown as a setup
                // error.
                throw e
            } catch (e: Exception) {
                if (mio == intento) {
                    _estado.update { it.copy(enviando = false, error = TextosKiosco.errorConfigurar(e)) }
                }
            }
        }
    }

    private fun mostrarSucursales(c: CuentaConfiguracion, negocios: List<MembresiaEmpresa>) {
        val sucursales = c.sucursales
        _estado.update {
            it.copy(
                enviando = false,
                paso = PasoConfigurar.SUCURSAL,
                negocios = negocios,
                negocio = negocios.firstOrNull { n -> n.empresaId == c.empresaId }?.nombre,
                sucursales = sucursales,
                sucursalId = sucursales.singleOrNull()?.id,
                error = if (sucursales.isEmpty()) {
                    "Este negocio no tiene sucursales que puedas configurar. Créalas en el panel web."
                } else {
                    null
                },
            )
        }
    }

    fun usarComoKiosco() {
        val actual = _estado.value
        // Without a setup account the call does nothing, and no message is shown.
        val c = cuenta ?: return
        if (actual.enviando) return
        val sucursalId = actual.sucursalId
        if (sucursalId == null) {
            _estado.update { it.copy(error = "Elige la sucursal donde quedará la tablet.") }
            return
        }
        _estado.update { it.copy(enviando = true, error = null) }
        alcance.launch {
            try {
                nucleo.kiosco.emparejarConCuenta(
                    cuenta = c,
                    sucursalId = sucursalId,
                    nombre = actual.nombre,
                )
                cuenta = null
                // State is reset but enviando stays true, keeping the wizard locked while
                // alTerminar moves on.
                _estado.value = EstadoConfigurarKiosco(enviando = true)
                alTerminar()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _estado.update { it.copy(enviando = false, error = TextosKiosco.errorConfigurar(e)) }
            }
        }
    }

    fun volver() {
        val actual = _estado.value
        if (actual.enviando) return
        val cuentaAbierta = cuenta
        cuenta = null
        if (cuentaAbierta != null) {
            alcance.launch { nucleo.kiosco.cancelarConfiguracion(cuentaAbierta) }
        }
        // Going back keeps only the email so the user can sign in again quickly.
        _estado.value = EstadoConfigurarKiosco(correo = actual.correo)
    }

    /**
     * Unlike volver, this runs even while a request is in flight and keeps nothing. Account
     * cancellation is launched but not awaited before alSalir runs.
     */
    fun cancelar(alSalir: () -> Unit) {
        intento++
        val cuentaAbierta = cuenta
        cuenta = null
        _estado.value = EstadoConfigurarKiosco()
        if (cuentaAbierta != null) {
            alcance.launch { nucleo.kiosco.cancelarConfiguracion(cuentaAbierta) }
        }
        alSalir()
    }
}
