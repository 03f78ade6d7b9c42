/*
 * EstadoInicio gathers the home screen's state and derives everything else from it through
 * getters, which recompute on every access and cache nothing. The position (ubicacion) and the
 * employee data (yo) produce geocerca. From that come sucursalParaChecar and then zona. The queue
 * (cola), ultimaLocal and the server's last checada are merged into ultimo. ultimo and ahoraMs
 * then feed SecuenciaChecadas, which produces permitidos, principal, secundarias and the
 * deadlines. Only queue entries and the local last record whose empleadoId equals empleadoId
 * count.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.SucursalYo
import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.api.Yo
import mx.com.cyvelio.nucleo.checadas.EstadoSecuencia
import mx.com.cyvelio.nucleo.checadas.SecuenciaChecadas
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.geo.EstadoGeocerca
import mx.com.cyvelio.nucleo.geo.Geocerca
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Lo que la pantalla inicial necesita pintar, junto.
 */
data class EstadoInicio(
    val empleadoId: String? = null,
    val empleado: String = "",
    val empresa: String = "",
    val yo: Yo? = null,
    val carga: CargaYo = CargaYo.Inactiva,
    val ubicacion: EstadoUbicacion = EstadoUbicacion.Buscando,
    val enLinea: Boolean = true,
    val cola: List<ElementoCola> = emptyList(),
    val ultimaLocal: UltimaLocal? = null,
    val sincronizando: Boolean = false,
    val horaInconsistente: Boolean = false,
    val pendientes: PendientesEmpleado? = null,
    val ausencias: ResumenAusencias? = null,
    /** Instante actual en milisegundos; con él se evalúa la secuencia. */
    val ahoraMs: Long = 0L,
) {
    /** Posición respecto a las sucursales; null mientras se busca la ubicación o sin datos del empleado. */
    val geocerca: EstadoGeocerca?
        get() = yo?.let { y ->
            when (val u = ubicacion) {
                // While the location is still being searched there is no geofence verdict, so
                // sucursalParaChecar falls back to asignada.
                EstadoUbicacion.Buscando -> null
                is EstadoUbicacion.Obtenida -> {
                    // With a position, Geocerca.ubicar matches it against the employee's branches.
                    Geocerca.ubicar(
                        y.sucursales, u.ubicacion
                    )
                }

                is EstadoUbicacion.NoDisponible -> {
                    // Unlike Buscando, ubicar is still consulted when the location is unavailable,
                    // receiving a null position.
                    Geocerca.ubicar(
                        y.sucursales,
                        null
                    )
                }
            }
        }

    /**
     * Sucursal asignada al empleado o, si no aparece entre las suyas, la única que haya.
     */
    private val asignada: SucursalYo?
        get() = yo?.let { y ->
            y.sucursales.firstOrNull { it.id == y.empleado.sucursalId }
                ?: y.sucursales.singleOrNull()
        }

    /** La sucursal que da la geocerca, dentro o fuera; si no la hay, la asignada. */
    val sucursalParaChecar: SucursalYo?
        get() = when (val g = geocerca) {
            is EstadoGeocerca.Dentro -> g.sucursal
            is EstadoGeocerca.Fuera -> g.sucursal
            else -> asignada
        }

    /**
     * Zona horaria de la sucursal a checar o, si no hay, de la asignada.
     */
    val zona: TimeZone
        get() = zonaHoraria((sucursalParaChecar ?: asignada)?.zonaHoraria)

    /** Registros del empleado pendientes de enviar. */
    val porEnviar: Int get() = cola.count { it.empleadoId == empleadoId && it.estado == EstadoCola.PENDIENTE }

    /** Registros del empleado que el servidor rechazó. */
    val rechazadas: Int get() = cola.count { it.empleadoId == empleadoId && it.estado == EstadoCola.RECHAZADA }

    /**
     * Registro más reciente del empleado entre la cola (sin rechazadas), la última local y la
     * última checada del servidor.
     */
    val ultimo: UltimoRegistro?
        get() {
            // Candidates come from three sources and the newest instant wins. maxByOrNull keeps
            // the first maximum, so on equal milliseconds queue entries beat the local record,
            // which beats the server's checada.
            val candidatos = mutableListOf<UltimoRegistro>()
            // Rejected entries are excluded so a refused record never drives the sequence. Pending
            // and other states still count.
            cola.filter { it.empleadoId == empleadoId && it.estado != EstadoCola.RECHAZADA }.forEach { e ->
                val ms = e.resultado?.ocurridoEn?.let { IsoUtc.parsear(it) }
                    ?: IsoUtc.parsear(e.horaDispositivo) ?: return@forEach
                // The time in resultado.ocurridoEn is preferred over horaDispositivo. If neither
                // parses, the entry is skipped via return@forEach.
                candidatos += UltimoRegistro(e.tipo, ms)
            }
            // The local last record only counts for the current employee.
            ultimaLocal?.takeIf { it.empleadoId == empleadoId }?.let {
                candidatos += UltimoRegistro(it.tipo, it.instanteMs)
            }
            yo?.ultimaChecada?.let { u ->
                val tipo = Textos.tipoDeClave(u.tipo)
                // The server sends the type as a key, which Textos.tipoDeClave maps to a
                // TipoChecada.
                val ms = IsoUtc.parsear(u.ocurridoEn)
                // An unknown key or an unparseable time drops the server's checada instead of
                // failing.
                if (tipo != null && ms != null) candidatos += UltimoRegistro(tipo, ms)
            }
            // With no candidates this is null, and secuencia is then evaluated with a null type
            // and instant.
            return candidatos.maxByOrNull { it.instanteMs }
        }

    /** Secuencia del turno, derivada del último registro. */
    val secuencia: EstadoSecuencia
        get() = ultimo.let { SecuenciaChecadas.evaluar(it?.tipo, it?.instanteMs, ahoraMs) }

    /** Tipos que se pueden registrar ahora según la secuencia. */
    val permitidos: List<TipoChecada> get() = secuencia.permitidos

    /**
     * El tipo principal: el primer permitido.
     */
    val principal: TipoChecada? get() = permitidos.firstOrNull()

    /** Los demás tipos permitidos: botones secundarios. */
    val secundarias: List<TipoChecada> get() = permitidos.drop(1)

    /** Hasta cuándo el turno se considera cerrado, según la secuencia. */
    val turnoCerradoHastaMs: Long? get() = secuencia.turnoCerradoHastaMs

    /** Hasta cuándo hay que esperar para el siguiente registro, según la secuencia. */
    val esperaHastaMs: Long? get() = secuencia.esperaHastaMs
}
