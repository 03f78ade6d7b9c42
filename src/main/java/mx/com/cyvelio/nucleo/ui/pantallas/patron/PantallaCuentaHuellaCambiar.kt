/*
 * Passes the Boolean it receives unchanged to `modelo.cambiar`, so true and false reach the model
 * exactly as given. It is private to this file.
 */
package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHuellaCuenta

// Referencia a `modelo.cambiar(habilitada)` de la sección de huella.
private class PantallaCuentaHuellaCambiar(private val modelo: ModeloHuellaCuenta) : (Boolean) -> Unit {
    override fun invoke(habilitada: Boolean) {
        modelo.cambiar(habilitada)
    }
}
