/*
 * Drives a screen where the owner adds themself as an employee and activates this phone. agregarme
 * validates a snapshot of the form, then a coroutine gets an employee id, activates with an
 * invitation token and passes the response to alActivar. All UI state lives in one StateFlow that
 * moves through FORMULARIO, TRABAJANDO and LISTO. The cached empleadoId is kept between attempts,
 * so a retry after a failed activation skips creating the employee.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import mx.com.cyvelio.nucleo.Enlaces
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.IdentidadInvitacion
import mx.com.cyvelio.nucleo.Nucleo
import mx.com.cyvelio.nucleo.api.RespuestaActivacion
import mx.com.cyvelio.nucleo.patron.CuerpoEmpleado
import mx.com.cyvelio.nucleo.patron.Horario
import mx.com.cyvelio.nucleo.patron.Sucursal
import mx.com.cyvelio.nucleo.sesion.EstadoSesion
import mx.com.cyvelio.nucleo.ui.textos.TextosPatron
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana

/**
 * Lógica del flujo "Agregarme": crea (o reutiliza) el empleado propio, obtiene su invitación
 * y activa este teléfono con ella.
 */
class ModeloAgregarme(
    private val nucleo: Nucleo,
    sucursales: List<Sucursal>,
    horarios: List<Horario>,
    private val alActivar: (RespuestaActivacion) -> Unit,
    alcance: CoroutineScope? = null,
) : ViewModel() {
    /**
     * A scope passed in is used instead of viewModelScope, so the caller controls where the work
     * runs.
     */
    private val alcance: CoroutineScope = alcance ?: viewModelScope

    /**
     * The name starts from the active patron's nombre, or empty. Branch and schedule start as the
     * first item of each list, or null when the list is empty.
     */
    private val _estado = MutableStateFlow(
        EstadoAgregarme(
            nombre = nucleo.patron.activa()?.nombre.orEmpty(),
            sucursalId = sucursales.firstOrNull()?.id,
            horarioId = horarios.firstOrNull()?.id,
        ),
    )
    val estado: StateFlow<EstadoAgregarme> = _estado.asStateFlow()

    /** Empleado ya creado en intentos previos; permite reintentar solo la activación. */
    private var empleadoId: String? = null

    init {
        // Si la sesión activa ya es de mi empleado, salta a listo.
        this.alcance.launch {
            val yo = nucleo.patron.miEmpleadoId()
            val sesion = nucleo.estadoSesion.value as? EstadoSesion.Activa
            _estado.update {
                when {
                    // If miEmpleadoId is null this never matches. Another person's active session
                    // only stores that employee in the state.
                    sesion != null && sesion.empleado.id == yo ->
                        it.copy(paso = PasoAgregarme.LISTO)
                    sesion != null -> it.copy(reemplaza = sesion.empleado)
                    else -> it
                }
            }
        }
    }

    /**
     * Editing a field removes only that field's error, so other errors stay visible.
     */
    fun cambiarNombre(v: String) = _estado.update { it.copy(nombre = v, errores = it.errores - "nombre") }

    fun cambiarTelefono(v: String) = _estado.update { it.copy(telefono = v, errores = it.errores - "telefono") }

    fun elegirSucursal(id: String?) = _estado.update { it.copy(sucursalId = id) }

    fun elegirHorario(id: String?) = _estado.update { it.copy(horarioId = id) }

    fun cerrarAvisoPendientes() = _estado.update { it.copy(pendientesSinEnviar = null) }

    fun agregarme(forzar: Boolean = false) {
        val e = _estado.value
        // Only the form step proceeds, so repeated taps while TRABAJANDO, or after LISTO, do
        // nothing.
        if (e.paso != PasoAgregarme.FORMULARIO) return
        val errores = mutableMapOf<String, String>()
        Validacion.nombrePersona(e.nombre)?.let { errores["nombre"] = it }
        Validacion.telefonoOpcional(e.telefono)?.let { errores["telefono"] = it }
        // The new map replaces the old errors. For example, a valid name with a bad phone leaves
        // only the "telefono" key.
        if (errores.isNotEmpty()) {
            _estado.update { it.copy(errores = errores) }
            return
        }
        _estado.update {
            it.copy(
                paso = PasoAgregarme.TRABAJANDO,
                progreso = "Creando tu registro de empleado…",
                error = null,
                pendientesSinEnviar = null,
            )
        }
        // The coroutine works from the snapshot e, so edits made while it runs are ignored.
        alcance.launch {
            try {
                // 1) Idempotente y persistido como "mi empleado" tras éxito antes del token.
                val idEmpleado = empleadoExistenteOCreado(e)

                // 2) Invitación y activación.
                _estado.update { it.copy(progreso = "Preparando tu invitación…") }
                val activacion = activarConInvitacion(
                    id = idEmpleado,
                    forzar = forzar,
                    nombre = e.nombre.trim(),
                )

                // La invitación ya se canjeó; no se vuelve a usar.
                nucleo.patron.olvidarInvitacion(idEmpleado)
                // LISTO is set only after alActivar returns, and the invitation is forgotten
                // before that call.
                alActivar(activacion)
                _estado.update { it.copy(paso = PasoAgregarme.LISTO, progreso = null) }
            } catch (c: CancellationException) {
                throw c
            } catch (rehusado: ErrorNucleo.PendientesSinEnviar) {
                _estado.update {
                    it.copy(paso = PasoAgregarme.FORMULARIO, progreso = null, pendientesSinEnviar = rehusado.cantidad)
                }
            } catch (t: Exception) {
                _estado.update {
                    it.copy(paso = PasoAgregarme.FORMULARIO, progreso = null, error = TextosPatron.error(t))
                }
            }
        }
    }

    /** Crea el empleado solo si aún no existe uno identificado como "mi empleado"; lo identifica. */
    private suspend fun empleadoExistenteOCreado(e: EstadoAgregarme): String {
        // A retry reuses the id cached by an earlier attempt without any API call.
        empleadoId?.let { return it }
        nucleo.patron.miEmpleadoId()?.let { yo ->
            val misEmpleados = nucleo.patron.api.empleados("activo")
            // The remembered id counts only if it appears among the "activo" employees; otherwise
            // a new employee is created.
            if (misEmpleados.any { it.id == yo }) {
                empleadoId = yo
                return yo
            }
        }
        val creado = nucleo.patron.api.crearEmpleado(
            CuerpoEmpleado(
                nombre = e.nombre.trim(),
                telefono = e.telefono.takeIf { it.isNotBlank() }?.let(Validacion::normalizarTelefono),
                sucursalId = e.sucursalId,
                horarioId = e.horarioId,
            ),
        )
        // The id is stored before activation, so after an activation failure the next attempt
        // finds it instead of creating a duplicate.
        nucleo.patron.recordarMiEmpleado(creado.id)
        empleadoId = creado.id
        return creado.id
    }

    private suspend fun activarConInvitacion(
        id: String,
        forzar: Boolean,
        nombre: String,
    ): RespuestaActivacion {
        _estado.update { it.copy(progreso = "Activando este teléfono…") }
        // The identity is null when there is no active patron or its empresa has no name.
        val identidad = nucleo.patron.activa()?.empresa?.nombre?.let {
            IdentidadInvitacion(it, nombre)
        }
        val primera = nucleo.patron.invitacion(id)
        return try {
            nucleo.activar(tokenDe(primera.enlace), forzar, identidad)
        } catch (error: ErrorNucleo.Api) {
            // Si el servidor rechaza la invitación, la regenera una vez y reintenta.
            if (error.codigo != "invitacion_invalida") throw error
            // The invitation is regenerated at most once. Other error codes, or a second failure,
            // propagate to agregarme's handlers.
            val regenerada = nucleo.patron.invitacion(id, true)
            nucleo.activar(tokenDe(regenerada.enlace), forzar, identidad)
        }
    }

    /**
     * A link that yields no token fails the attempt with EnlaceInvalido.
     */
    private fun tokenDe(enlace: String): String =
        Enlaces.tokenDeEnlaceDelServidor(enlace) ?: throw ErrorNucleo.EnlaceInvalido()

    /**
     * The verb follows n: 1 gives "llega", and any other count, 0 included, gives "llegan".
     */
    companion object {
        /** Texto del aviso de checadas de otra persona que siguen pendientes de enviar. */
        fun textoPendientes(n: Long): String =
            "En este teléfono hay ${TextosSemana.cantidad(n, "checada", "checadas")} de otra persona " +
                "que aún no ${if (n == 1L) "llega" else "llegan"} al servidor. Conéctate a internet para " +
                "enviarlas. Si sigues de todos modos, se quedarán guardadas aquí y solo se enviarán si " +
                "esa persona vuelve a activar este teléfono."
    }
}
