package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.patron.MembresiaEmpresa
import mx.com.cyvelio.nucleo.patron.Rol
import mx.com.cyvelio.nucleo.patron.Sucursal

/**
 * Resultado de configurar la cuenta dedicada del kiosco.
 *
 * @property acceso bearer de la cuenta dedicada
 * @property refresh bearer de refresh, o `null` si no vino
 * @property empresaId empresa de la cuenta, o `null` si no vino
 * @property rol rol de la cuenta, o `null` si no vino
 * @property negocios empresas disponibles de la cuenta
 * @property sucursales sucursales disponibles
 */
public class CuentaConfiguracion(
    internal val acceso: String,
    internal val refresh: String?,
    public val empresaId: String?,
    public val rol: Rol?,
    public val negocios: List<MembresiaEmpresa>,
    public val sucursales: List<Sucursal>,
)
