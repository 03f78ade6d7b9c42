package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.patron.Rol

/**
 * Cuenta usada por el kiosco.
 *
 * @property acceso bearer con el que sale el kiosco
 * @property refresh bearer de refresh, o `null` si no lo hay
 * @property rol rol de la cuenta
 */
public class CuentaSalida(
    internal val acceso: String,
    internal val refresh: String?,
    public val rol: Rol,
)
