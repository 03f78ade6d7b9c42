/*
 * Holds one serializable organigram node, with children nested recursively in hijos, snake_case
 * JSON keys mapped through SerialName, and two read-only properties derived on each access.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Nodo de organigrama (árbol). id y nombre son los únicos siempre presentes. */
@Serializable
data class NodoOrganigrama(
  val id: String,
  val nombre: String,
  val numero: String? = null,
  val estado: String = "activo",
  @SerialName("sucursal_id") val sucursalId: String? = null,
  @SerialName("jefe_id") val jefeId: String? = null,
  val jefe: JefeOrganigrama? = null,
  val area: IdNombre? = null,
  val puesto: IdNombre? = null,
  @SerialName("puesto_texto") val puestoTexto: String? = null,
  val usuario: CuentaOrganigrama? = null,
  val aprueba: Boolean = false,
  val hijos: List<NodoOrganigrama> = emptyList()
) {
  /**
   * True only for the exact lowercase text "activo", which is also the default when estado is
   * missing; any other value, including a different letter case, counts as inactive.
   */
  val activo: Boolean get() = estado == "activo"

  /** Puesto a mostrar: nombre del objeto `puesto`, o el texto libre `puesto_texto`. */
  val puestoVisible: String?
    get() = puesto?.nombre?.takeIf { it.isNotBlank() }
      ?: puestoTexto?.takeIf { it.isNotBlank() }
}
