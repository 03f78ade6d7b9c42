/*
 * Failure reasons, each carrying the user-facing message. EstadoVida.Fallida holds one of them.
 */
package mx.com.cyvelio.nucleo.ui.vida

enum class MotivoFalla(val mensaje: String) {
    SIN_ROSTRO("No vimos tu cara. Ponte de frente a la cámara, con buena luz."),
    VARIOS_ROSTROS("Se vio más de una cara. Asegúrate de estar solo frente a la cámara."),
    TIEMPO_AGOTADO("No completaste el reto a tiempo."),
    CAMARA("No se pudo usar la cámara."),
}
