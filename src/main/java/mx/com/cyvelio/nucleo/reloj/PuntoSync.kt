package mx.com.cyvelio.nucleo.reloj

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Un punto de sincronización con el servidor: captura la hora del servidor
 * junto con la lectura monotónica local y el id de arranque, para poder
 * calcular el desfase entre el reloj del dispositivo y el del servidor.
 *
 * @property horaServidorSync hora del servidor en el sync, ISO-8601 UTC con `Z`.
 * @property monotonicoSyncMs lectura monotónica local al momento del sync.
 * @property idArranque identificador del ciclo de arranque del punto de sync.
 */
@Serializable
public data class PuntoSync(
    @SerialName("hora_servidor_sync") val horaServidorSync: String,
    @SerialName("monotonico_sync_ms") val monotonicoSyncMs: Long,
    @SerialName("id_arranque") val idArranque: String,
)
