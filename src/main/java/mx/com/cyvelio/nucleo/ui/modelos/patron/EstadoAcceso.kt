package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.MembresiaEmpresa

/** Estado completo de la pantalla de acceso. */
data class EstadoAcceso(
    val modo: ModoAcceso = ModoAcceso.REGISTRO,
    // Campos del formulario.
    val nombre: String = "",
    val negocio: String = "",
    val correo: String = "",
    val password: String = "",
    val verPassword: Boolean = false,
    // Errores locales del formulario, por campo. Vacío si todo está bien.
    val errores: Map<String, String> = emptyMap(),
    val enviando: Boolean = false,
    // Mensaje de error general del formulario, o null si no hay.
    val error: String? = null,
    // La prueba o suscripción de la cuenta venció.
    val vencida: Boolean = false,
    // Negocios entre los que elegir, o null si no hay que preguntar.
    val negocios: List<MembresiaEmpresa>? = null,
    // La pantalla ya está preparada.
    val preparado: Boolean = false,
    // Aviso de "Revisa tu correo", o null si no hay.
    val revisaCorreo: RevisaCorreo? = null,
    // Acceso con Google en curso.
    val conGoogle: Boolean = false,
    // Cuenta nueva de Google pendiente, o null si no hay.
    val cuentaNuevaGoogle: CuentaNuevaGoogle? = null,
    // Botón de entrar con la huella, el patrón o el PIN.
    val huella: BotonHuella? = null,
    // En el equipo hay con qué entrar (huella, patrón o PIN).
    val conHuella: Boolean = false,
    val ofrecerHuella: Boolean = false,
    // Sumando la huella (o patrón o PIN).
    val activandoHuella: Boolean = false,
)
