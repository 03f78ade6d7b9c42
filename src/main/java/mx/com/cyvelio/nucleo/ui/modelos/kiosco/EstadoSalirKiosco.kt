package mx.com.cyvelio.nucleo.ui.modelos.kiosco

import mx.com.cyvelio.nucleo.kiosco.SinEnviarKiosco

/** Estado de la pantalla para salir del kiosco. */
data class EstadoSalirKiosco(
    val paso: PasoSalir = PasoSalir.CUENTA,
    val correo: String = "",
    val password: String = "",
    val verPassword: Boolean = false,
    val errores: Map<String, String> = emptyMap(),
    val enviando: Boolean = false,
    val saliendo: Boolean = false,
    val error: String? = null,
    val pendientes: List<SinEnviarKiosco> = emptyList(),
    val cerrada: Boolean = false,
)
