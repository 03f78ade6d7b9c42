/*
 * Names the three absence classes as string constants; TODAS lists them in the order they are
 * declared.
 */
package mx.com.cyvelio.nucleo.api

/**
 * Clases de ausencia.
 */
object ClasesAusencia {
    const val VACACIONES: String = "vacaciones"

    const val PERMISO: String = "permiso"

    const val INCAPACIDAD: String = "incapacidad"

    /** Todas las clases, en orden. */
    val TODAS: List<String> = listOf(VACACIONES, PERMISO, INCAPACIDAD)
}
