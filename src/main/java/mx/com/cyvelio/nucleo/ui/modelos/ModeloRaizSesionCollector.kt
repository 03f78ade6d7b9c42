/*
 * Collects a string flow and asks raiz.nucleo to register push again for every emitted value,
 * which is otherwise ignored.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

/**
 * Vuelve a registrar el push con cada identificador de dispositivo recibido.
 */
internal class ModeloRaizSesionCollector(private val raiz: ModeloRaiz) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        raiz.nucleo.registrarPush()
    }
}
