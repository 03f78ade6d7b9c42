package mx.com.cyvelio.nucleo.patron

/** Resultado de esperar el registro. */
sealed interface ResultadoEsperaRegistro {
    /** Entro con la sesion de [respuesta]. */
    data class Entro(val respuesta: RespuestaSesionUsuario) : ResultadoEsperaRegistro

    /** Todavia pendiente; puede seguir esperando. */
    data object Pendiente : ResultadoEsperaRegistro

    /** No hay registro pendiente que esperar. */
    data object SinEspera : ResultadoEsperaRegistro
}
