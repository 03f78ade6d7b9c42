/*
 * Ignores the Boolean it receives. On each emission it checks for a stored fingerprint credential
 * and, if there is one, forgets it on this phone.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

/** Si hay una credencial de huella guardada, la olvida en este teléfono. */
internal class ColectorOlvidoHuella(private val raiz: ModeloRaiz) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (raiz.nucleo.patron.huella.credencial.value != null) raiz.nucleo.patron.huella.olvidarEnEsteTelefono()
    }
}
