/*
 * Holds constant string keys, one per request field; each value is the lowercase form of its
 * constant's name.
 */
package mx.com.cyvelio.nucleo.ui.modelos.ausencias

/** Claves de los campos de una solicitud. */
object CamposSolicitud {
   const val TIPO = "tipo"
   const val MOTIVO = "motivo"

   const val FOLIO = "folio"
   const val FECHAS = "fechas"
   const val HORA_DESDE = "hora_desde"
   const val HORA_HASTA = "hora_hasta"
   const val COMENTARIO = "comentario"
   const val TIPO_INCAPACIDAD = "tipo_incapacidad"

   const val FOTO = "foto"
}
