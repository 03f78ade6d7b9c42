/*
 * Turns a push notification's string data map into one of four destinations, or null when the
 * notification cannot be opened. The companion's de first validates the identifier fields, then
 * lets clase pick a request destination, and consults tipo only when clase is absent.
 */
package mx.com.cyvelio.nucleo.push

/**
 * A qué superficie lleva un aviso push, ya resuelto desde su `data`. Es un
 * `sealed interface`: la decisión «si es de aprobación, que abra Pendientes; si
 * no, la vista del colaborador» vive sola aquí y se prueba sin tocar Compose;
 * cada app traduce el destino a pantalla a su manera, el *qué* mostrar no.
 *
 * El payload lleva solo claves estables (`clase`/`tipo`, IDs, `semana_inicio`),
 * así que estos destinos van sin carga útil aparte de identificadores.
 */
sealed interface DestinoAviso {
    /** Si el destino corresponde al patrón (aprobaciones pendientes). */
    val paraPatron: Boolean
        get() = this is Aprobacion

    /** «Revisa tus pendientes»: solicitud pendiente/cancelada — abre el detalle y el patrón. */
    data class Aprobacion(val solicitudId: String) : DestinoAviso

    /** «Tu solicitud cambió»: avanzó/resuelta/anulada — abre el detalle del colaborador. */
    data class MiSolicitud(val solicitudId: String) : DestinoAviso

    /** «Tu semana está lista»: aviso semanal o aclaración respondida sin ajuste. */
    data class MiSemana(val lunes: String?) : DestinoAviso

    /** «Tienes una propuesta de ajuste» (`tipo + ajuste_id`) — abre el ajuste propuesto. */
    data class Ajuste(val ajusteId: String?) : DestinoAviso

    companion object {
        /**
         * Interpreta el `data` del aviso. Acepta el sobre con `clase` y el sobre
         * con `tipo` (+ `ajuste_id`); cualquier aviso que no sepamos abrir cae a
         * `null`.
         */
        fun de(datos: Map<String, String>): DestinoAviso? {
            // Each field is kept only if its whole string matches the pattern, so a malformed
            // value becomes null here instead of failing later.
            val lunes = datos["semana_inicio"]?.takeIf { FECHA.matches(it) }
            val ajuste = datos["ajuste_id"]?.takeIf { UUID.matches(it) }
            val solicitud = datos["solicitud_id"]?.takeIf { UUID.matches(it) }
            // A present clase always returns inside this when, so an unknown clase never falls
            // through to tipo, and a known clase without a valid solicitud_id also yields null.
            when (datos["clase"]) {
                "solicitud_pendiente", "solicitud_cancelada" ->
                    return solicitud?.let(::Aprobacion)
                "solicitud_avanzo", "ausencia_anulada", "solicitud_resuelta" ->
                    return solicitud?.let(::MiSolicitud)
                null -> Unit // sin clase → sobre con `tipo` abajo
                else -> return null
            }
            // Ajuste and MiSemana may be built with a null identifier: for example,
            // ajuste_propuesto without a valid ajuste_id still gives Ajuste(null).
            return when (datos["tipo"]) {
                "ajuste_propuesto" -> Ajuste(ajuste) // al destinatario: abre el ajuste
                "respuesta_aclaracion" ->
                    if (ajuste != null) Ajuste(ajuste) else MiSemana(lunes) // al autor
                "aviso_semanal" -> MiSemana(lunes)
                else -> null
            }
        }

        private val FECHA = Regex("^\\d{4}-\\d{2}-\\d{2}$")
        /**
         * Only the length of 36 and the hex-digit-or-hyphen alphabet are checked, not where the
         * hyphens sit.
         */
        private val UUID = Regex("^[0-9a-fA-F-]{36}$")
    }
}
