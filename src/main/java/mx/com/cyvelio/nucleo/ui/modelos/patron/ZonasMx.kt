/*
 * Offers the Mexican IANA time-zone ids with Spanish labels, keeping only those that
 * kotlinx-datetime can resolve on this device. nombre turns a stored id into its label, and
 * delTelefono picks the device's zone when it is one of the listed ones. The list order is the
 * order in which the zones are offered.
 */
package mx.com.cyvelio.nucleo.ui.modelos.patron

import kotlinx.datetime.TimeZone

/**
 * Zonas horarias de México que se ofrecen, con su nombre legible.
 *
 * Se filtran al arrancar contra lo que este teléfono conoce: una zona que
 * no exista aquí nunca se ofrece.
 */
object ZonasMx {

    /** El valor que aplica cuando no se indica otra cosa, y el primero de la lista. */
    const val PREDETERMINADA = "America/Mexico_City"

    /**
     * The filter runs once, when the object is first initialized. TimeZone.of throws for an
     * unknown id, and runCatching turns that into a failure, so the entry is dropped.
     */
    val TODAS: List<Pair<String, String>> = listOf(
        "America/Mexico_City" to "Centro (Ciudad de México y la mayor parte del país)",
        "America/Monterrey" to "Centro (Monterrey)",
        "America/Merida" to "Centro (Mérida)",
        "America/Chihuahua" to "Centro (Chihuahua)",
        "America/Bahia_Banderas" to "Centro (Bahía de Banderas)",
        "America/Cancun" to "Sureste (Quintana Roo)",
        "America/Mazatlan" to "Pacífico (Sinaloa, Nayarit y Baja California Sur)",
        "America/Hermosillo" to "Pacífico sin horario de verano (Sonora)",
        "America/Tijuana" to "Noroeste (Baja California)",
        "America/Matamoros" to "Frontera noreste con horario de EUA",
        "America/Ciudad_Juarez" to "Frontera con horario de EUA (Ciudad Juárez)",
        "America/Ojinaga" to "Frontera con horario de EUA (Ojinaga)",
    ).filter { (id, _) -> runCatching { TimeZone.of(id) }.isSuccess }

    /** El nombre legible de un valor guardado. Un valor que no esté en la
     * lista se muestra con los guiones bajos cambiados por espacios. */
    fun nombre(zona: String): String = TODAS.firstOrNull { it.first == zona }?.second
        ?: zona.replace('_', ' ')

    /**
     * La zona del teléfono, si es una de la lista. Si no lo es, o no se puede
     * leer, se devuelve la predeterminada.
     */
    fun delTelefono(): String {
        // If the id cannot be read it becomes null, and the default zone is used.
        val id = runCatching { TimeZone.currentSystemDefault().id }.getOrNull()
        // A device zone outside the list, such as "UTC", gives PREDETERMINADA.
        return if (id != null && TODAS.any { it.first == id }) id else PREDETERMINADA
    }
}
