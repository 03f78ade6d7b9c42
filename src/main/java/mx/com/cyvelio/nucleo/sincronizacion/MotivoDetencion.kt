/*
 * Reasons a sync run stopped, as held in the summary's detenidaPor.
 */
package mx.com.cyvelio.nucleo.sincronizacion

enum class MotivoDetencion { SIN_CONEXION, SESION_VENCIDA, SIN_SESION, ERROR_SERVIDOR, ALMACEN_NO_DISPONIBLE, APP_DESACTUALIZADA }
