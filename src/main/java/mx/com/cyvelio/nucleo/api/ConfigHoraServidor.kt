/*
 * Holds a mutable RelojOficial reference that stays null until a caller sets it.
 */
package mx.com.cyvelio.nucleo.api

import mx.com.cyvelio.nucleo.reloj.RelojOficial

/**
 * Configuración con el reloj oficial usado para la hora del servidor.
 */
class ConfigHoraServidor {
    var reloj: RelojOficial? = null
}
