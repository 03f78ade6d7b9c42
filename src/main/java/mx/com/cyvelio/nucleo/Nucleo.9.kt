/*
 * Holds private serializable shapes for cached data: a string-keyed map of people, and a Yo paired
 * with an employee id.
 */
package mx.com.cyvelio.nucleo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.api.Yo

class Nucleo {

    @Serializable
    private data class Persona(val nombre: String, val empresa: String)

    @Serializable
    private data class CachePersonas(val personas: Map<String, Persona>)

    /**
     * The employee id is serialized under the key empleado_id, not the property name.
     */
    @Serializable
    private data class CacheYo(@SerialName("empleado_id") val empleadoId: String, val yo: Yo)

    private companion object

}
