/*
 * Turns each push destination into a profile change on raiz. A patron push asks for patron access
 * when there is no patron session, and otherwise selects PATRON. Any other push selects EMPLEADO
 * only once the session has left SinActivar.
 */
package mx.com.cyvelio.nucleo.ui.modelos

import kotlinx.coroutines.flow.FlowCollector

import mx.com.cyvelio.nucleo.patron.EstadoSesionPatron
import mx.com.cyvelio.nucleo.push.DestinoAviso
import mx.com.cyvelio.nucleo.sesion.EstadoSesion

/**
 * Lleva al perfil al que va dirigido un aviso push.
 *
 * En kiosco no cambia de perfil.
 */
internal class ModeloRaizAvisoCollector(private val raiz: ModeloRaiz) : FlowCollector<DestinoAviso> {
    override suspend fun emit(value: DestinoAviso) {
        if (raiz.esKiosco) return
        if (value.paraPatron) {
            if (raiz.nucleo.patron.estado.value == EstadoSesionPatron.SinSesion) {
                raiz.accesoPatron.value = true
            } else if (raiz.perfilElegido.value != Perfil.PATRON) {
                raiz.elegirPerfil(Perfil.PATRON)
            }
        } else if (raiz.nucleo.estadoSesion.value !is EstadoSesion.SinActivar &&
            raiz.perfilElegido.value != Perfil.EMPLEADO
        ) {
            raiz.elegirPerfil(Perfil.EMPLEADO)
        }
    }
}
