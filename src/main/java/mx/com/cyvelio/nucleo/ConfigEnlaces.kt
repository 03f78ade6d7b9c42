/*
 * Link settings whose host and scheme default to ConfigCompilada's compiled constants.
 */
package mx.com.cyvelio.nucleo

data class ConfigEnlaces(
    val host: String = ConfigCompilada.HOST_ENLACES,
    val esquema: String = ConfigCompilada.ESQUEMA_ENLACES,
)
