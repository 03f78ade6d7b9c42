/*
 * Runs the liveness check as a step function. Each analysed Fotograma, together with the current
 * EstadoVida, yields a PasoVida holding the next state. The usual path is Buscando, EnReto,
 * EsperandoFoto and then GuardandoFoto, where the capturar flag tells the caller to take the
 * photo. Fallida can be reached from every active state.
 */
package mx.com.cyvelio.nucleo.ui.vida

import kotlin.math.abs

object MaquinaPruebaVida {
    /**
     * Avanza la máquina con un fotograma. La función es pura: el tiempo entra
     * como dato y la foto se captura solo vía la acción "capturar" del
     * resultado, nunca aquí. [elegirReto] se pide justo cuando se decide el
     * reto.
     */
    fun siguiente(
        e: EstadoVida,
        f: Fotograma,
        p: ParametrosVida,
        elegirReto: () -> Reto,
    ): PasoVida = when (e) {
        is EstadoVida.Iniciando -> siguiente(EstadoVida.Buscando(f.tiempoMs), f, p, elegirReto)

        is EstadoVida.Buscando -> when {
            // Several faces fail at once, before the single-face and timeout checks.
            f.rostros.size > 1 -> PasoVida(EstadoVida.Fallida(MotivoFalla.VARIOS_ROSTROS))
            f.rostros.size == 1 ->
                PasoVida(EstadoVida.EnReto(elegirReto(), inicioMs = f.tiempoMs))
            // Reached only with no faces, so a face on a late frame still starts the challenge.
            f.tiempoMs - e.desdeMs > p.maxBusquedaMs ->
                PasoVida(EstadoVida.Fallida(MotivoFalla.SIN_ROSTRO))
            else -> PasoVida(e)
        }

        is EstadoVida.EnReto -> {
            val transcurrido = f.tiempoMs - e.inicioMs
            when {
                f.rostros.size > 1 -> PasoVida(EstadoVida.Fallida(MotivoFalla.VARIOS_ROSTROS))
                // The timeout is checked before success, so a challenge completed too late still
                // fails.
                transcurrido > p.maxRetoMs ->
                    PasoVida(EstadoVida.Fallida(MotivoFalla.TIEMPO_AGOTADO))
                f.rostros.size == 1 && retoCumplido(e, f.rostros.single(), p) ->
                    PasoVida(EstadoVida.EsperandoFoto(f.tiempoMs))
                // A blink takes two frames. First a closed-eyes frame sets ojosCerrados, then a
                // later open-eyes frame satisfies retoCumplido.
                f.rostros.size == 1 && e.reto == Reto.PARPADEO && !e.ojosCerrados &&
                    ojosCerrados(f.rostros.single(), p) ->
                    PasoVida(e.copy(ojosCerrados = true, transcurridoMs = transcurrido))
                else -> PasoVida(e.copy(transcurridoMs = transcurrido))
            }
        }

        is EstadoVida.EsperandoFoto -> {
            val espera = f.tiempoMs - e.desdeMs
            when {
                f.rostros.size > 1 -> PasoVida(EstadoVida.Fallida(MotivoFalla.VARIOS_ROSTROS))
                // Con un rostro de frente se toma la foto; si no, el tope de
                // espera la dispara igual.
                f.rostros.size == 1 && (deFrente(f.rostros.single(), p) ||
                    espera >= p.maxEsperaFotoMs) ->
                    capturar()
                // A turned face keeps waiting until maxEsperaFotoMs forces the capture. Only a
                // missing face can fail here.
                f.rostros.isEmpty() && espera > p.maxSinRostroFotoMs ->
                    PasoVida(EstadoVida.Fallida(MotivoFalla.SIN_ROSTRO))
                else -> PasoVida(e)
            }
        }

        is EstadoVida.GuardandoFoto, is EstadoVida.Lista, is EstadoVida.Fallida ->
            PasoVida(e)
    }

    /**
     * GuardandoFoto is never advanced by siguiente, so the flag is raised once.
     */
    private fun capturar() = PasoVida(EstadoVida.GuardandoFoto, capturar = true)

    private fun retoCumplido(e: EstadoVida.EnReto, r: Rostro, p: ParametrosVida): Boolean =
        when (e.reto) {
            Reto.PARPADEO -> e.ojosCerrados && ojosAbiertos(r, p)
            // A value exactly at anguloGiro does not count.
            Reto.GIRO -> r.anguloY < -p.anguloGiro || r.anguloY > p.anguloGiro
        }

    private fun ojosCerrados(r: Rostro, p: ParametrosVida): Boolean {
        // Missing eye probabilities count as neither closed nor open, so the blink cannot
        // progress.
        val izq = r.ojoIzquierdoAbierto ?: return false
        val der = r.ojoDerechoAbierto ?: return false
        return maxOf(izq, der) < p.ojoCerrado
    }

    private fun ojosAbiertos(r: Rostro, p: ParametrosVida): Boolean {
        val izq = r.ojoIzquierdoAbierto ?: return false
        val der = r.ojoDerechoAbierto ?: return false
        return minOf(izq, der) > p.ojoAbierto
    }

    /**
     * Closed eyes block the frontal photo until they reopen or the wait cap fires.
     */
    private fun deFrente(r: Rostro, p: ParametrosVida): Boolean =
        abs(r.anguloY) <= p.anguloFrontal && !ojosCerrados(r, p)
}
