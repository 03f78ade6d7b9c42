/*
 * Builds the display state for one week of an employee's clock-ins by merging what the server
 * returned with what this device still holds in its send queue. Every derived property is
 * recomputed on each read from the immutable constructor fields, so nothing is cached, and a new
 * state is made by copying. `dias` does the merge and groups by day, `rechazadas` and `porEnviar`
 * count queue entries, and `avisoSinServidor` picks the warning text. Queue-based results are
 * filtered by `empleadoId`; when it is `null`, only entries whose own `empleadoId` is `null`
 * match.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.ChecadaServidor
import mx.com.cyvelio.nucleo.cola.ChecadaIlegible
import mx.com.cyvelio.nucleo.cola.ElementoCola
import mx.com.cyvelio.nucleo.cola.EstadoCola
import mx.com.cyvelio.nucleo.reloj.IsoUtc
import mx.com.cyvelio.nucleo.ui.textos.Formatos
import mx.com.cyvelio.nucleo.ui.textos.Semana
import mx.com.cyvelio.nucleo.ui.textos.Textos
import mx.com.cyvelio.nucleo.ui.textos.fechaLocal
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Modelo puro de la pantalla "Mis registros": UNA vista donde conviven las checadas que
 * ESTE dispositivo mandó pendientes y las que el servidor aceptó.
 *
 * Se construye a partir de dos fuentes: lo que el servidor contestó al consultar
 * [servidor] y lo que este dispositivo mandó y todavía no ve confirmado ([cola]).
 * Cuando ambas traen la misma checada (misma `seq`), se conserva la *descargada*.
 *
 * [semana] es la semana MOSTRADA; [semanaActual] la semana "hoy".
 */
data class EstadoRegistros(
    val semana: Semana,
    val semanaActual: Semana,
    val hoy: LocalDate = semanaActual.inicio,
    val cargando: Boolean = false,
    val error: String? = null,           // mensaje del error; `null` si no hubo
    val servidor: List<ChecadaServidor> = emptyList(),
    /** Se está mostrando una copia guardada del servidor, no lo en vivo. */
    val desdeCopia: Boolean = false,
    /** Cuándo se actualizó esa copia; `null` si no hay copia guardada. */
    val copiaGuardadaMs: Long? = null,
    val cola: List<ElementoCola> = emptyList(),
    /** Checadas ilegibles de la cola; [ilegibles] deja solo las del empleado. */
    val ilegiblesCola: List<ChecadaIlegible> = emptyList(),
    val empleadoId: String? = null,
    val zonasSucursal: Map<String, String> = emptyMap(),
) {
    /** Checadas ilegibles del empleado en sesión. */
    val ilegibles: List<ChecadaIlegible> get() = ilegiblesCola.filter { it.empleadoId == empleadoId }

    /** ¿La semana mostrada es la actual? */
    val esActual: Boolean get() = semana == semanaActual

    /**
     * Días de [semana] que ya ocurrieron ([hoy] incluido), el más reciente primero, cada
     * uno con sus registros ordenados por hora. El día de cada registro se toma en la zona
     * de [semana]. Días sin registros incluidos.
     */
    val dias: List<DiaRegistros>
        get() {
            // Only the queue is filtered by employee here; the server list is taken as it comes.
            val propias = cola.filter { it.empleadoId == empleadoId }
            val registros = buildList {
                for (c in servidor) {                        // lo que el servidor confirmó
                    // An entry whose type key `Textos.tipoDeClave` does not recognise, or whose
                    // timestamp fails to parse on the next line, is skipped without any error.
                    val tipo = Textos.tipoDeClave(c.tipo) ?: continue
                    val ocurrido = IsoUtc.parsear(c.ocurridoEn) ?: continue
                    // Server entries carry their branch's zone from `zonaDe`, while queue entries
                    // below carry the week's zone. Grouping further down always uses the week's
                    // zone, so this zone never changes the day an entry falls on.
                    add(Registro(tipo, ocurrido, zonaDe(c.sucursalId), c.seq, c.banderas, EstadoRegistro.REGISTRADA))
                }
                // The server copy wins over the queue copy. If the server returned seq 41 and a
                // sent queue entry's result also has seq 41, only the server's entry appears. A
                // result with seq 42 that the server did not return is added from the queue
                // response.
                val yaDescargadas = servidor.mapTo(mutableSetOf()) { it.seq }
                for (e in propias) {                          // lo propio aún no confirmado
                    // The `when` covers every queue state, so adding a state to `EstadoCola`
                    // requires a branch here. A pending entry whose device time fails to parse is
                    // dropped.
                    when (e.estado) {
                        // Aún no viaja: usa la hora del dispositivo al marcar.
                        EstadoCola.PENDIENTE -> IsoUtc.parsear(e.horaDispositivo)?.let { ocurrido ->
                            add(Registro(e.tipo, ocurrido, semana.zona, null, emptyList(), EstadoRegistro.POR_ENVIAR))
                        }
                        // Ya la recibió el servidor: si ya está descargada se omite aquí; si no,
                        // se usa la respuesta que dio el servidor al enviarla.
                        EstadoCola.ENVIADA -> e.resultado?.takeUnless { it.seq in yaDescargadas }
                            ?.let { res ->
                                IsoUtc.parsear(res.ocurridoEn)?.let { ocurrido ->
                                    add(Registro(e.tipo, ocurrido, semana.zona, res.seq, res.banderas, EstadoRegistro.REGISTRADA))
                                }
                            }
                        // El servidor la rechazó: NO entra a la lista; aparece en [rechazadas].
                        EstadoCola.RECHAZADA -> Unit
                    }
                }
            }
            // Entries outside the week are discarded, and the rest are grouped by local date in
            // the week's zone. For example, 05:30 UTC in a UTC-6 zone lands on the previous
            // calendar day. Days after `hoy` are removed, days with no entries get an empty list,
            // and reversing puts the newest day first.
            val porDia = registros
                .filter { semana.contiene(it.instanteMs) }
                .groupBy { it.instanteMs.fechaLocal(semana.zona) }
            // Los días futuros no se listan.
            return semana.dias
                .filter { it <= hoy }
                .map { dia -> DiaRegistros(dia, porDia[dia].orEmpty().sortedBy { it.instanteMs }) }
                .reversed()
        }

    /** Lo que el servidor RECHAZÓ, del empleado en sesión. */
    val rechazadas: List<ElementoCola> get() =
        cola.filter { it.empleadoId == empleadoId && it.estado == EstadoCola.RECHAZADA }

    /** Cuántas del empleado siguen pendientes de enviar. */
    val porEnviar: Int get() = cola.count { it.empleadoId == empleadoId && it.estado == EstadoCola.PENDIENTE }

    /**
     * El aviso que se muestra cuando el servidor NO se pudo consultar, o `null` si no hubo
     * error. Con copia guardada cuenta cuándo se actualizó; sin ella, dice que se muestra
     * lo del teléfono.
     */
    fun avisoSinServidor(formato24h: Boolean): AvisoSinServidor? {
        // Without an error there is no notice, even when `desdeCopia` is true.
        val motivo = error ?: return null
        val cuando = copiaGuardadaMs
        // Branch order matters: a known save time takes precedence over the `desdeCopia` flag.
        return when {
            // The save time is formatted relative to `hoy` in the week's zone, with the caller's
            // 12/24-hour choice.
            cuando != null -> AvisoSinServidor(
                titulo = Formatos.guardado(cuando, hoy, semana.zona, formato24h),
                texto = "$motivo Mientras tanto ves tus registros como estaban a esa hora, " +
                    "más lo que sigue en este teléfono.",
            )
            // This case means a copy is being shown but its save time is unknown, so no time is
            // given.
            desdeCopia -> AvisoSinServidor(
                titulo = null,
                texto = "$motivo Se muestran las checadas que enviaste desde este teléfono " +
                    "y lo que sigue en él.",
            )
            else -> AvisoSinServidor(
                titulo = null,
                texto = "$motivo Se muestra solo lo guardado en este teléfono.",
            )
        }
    }

    /** La zona de una marca: la de SU sucursal, o la de la semana si no hay o está vacía. */
    private fun zonaDe(sucursalId: String?): TimeZone =
        sucursalId?.let { zonasSucursal[it] }?.takeUnless { it.isBlank() }?.zonaHoraria() ?: semana.zona
}
