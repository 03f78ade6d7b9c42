package mx.com.cyvelio.nucleo.patron

import mx.com.cyvelio.nucleo.rostro.MotivoRostroInvalido

/**
 * La foto se recibió pero no sirve como referencia; [motivo] indica por qué.
 */
class FotoReferenciaInvalida(val motivo: MotivoRostroInvalido) :
    Exception("La foto no sirve como referencia: ${motivo.clave}")
