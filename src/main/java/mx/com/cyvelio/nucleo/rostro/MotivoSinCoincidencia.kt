/*
 * Why identificar found no match: no candidates, below umbral, or ambiguous.
 */
package mx.com.cyvelio.nucleo.rostro

enum class MotivoSinCoincidencia { SIN_CANDIDATOS, BAJO_UMBRAL, AMBIGUO }
