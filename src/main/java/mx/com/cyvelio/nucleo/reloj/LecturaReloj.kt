package mx.com.cyvelio.nucleo.reloj

/**
 * Lectura del reloj local: hora de pared del dispositivo, lectura monotónica,
 * id de arranque y el último punto de sincronización.
 *
 * @property horaDispositivo hora de pared del dispositivo, ISO-8601 UTC con `Z`.
 * @property relojMonotonicoMs lectura monotónica en milisegundos desde el arranque.
 * @property idArranque identificador del ciclo de arranque.
 * @property sync último punto de sincronización (`null` si nunca se sincronizó).
 */
public data class LecturaReloj(
    val horaDispositivo: String,
    val relojMonotonicoMs: Long,
    val idArranque: String,
    val sync: PuntoSync?,
)
