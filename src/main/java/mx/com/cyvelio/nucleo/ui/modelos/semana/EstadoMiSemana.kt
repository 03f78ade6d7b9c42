package mx.com.cyvelio.nucleo.ui.modelos.semana

import kotlinx.datetime.TimeZone
import mx.com.cyvelio.nucleo.api.SemanaYo
import mx.com.cyvelio.nucleo.ui.textos.Semana
import mx.com.cyvelio.nucleo.ui.textos.TextosSemana
import mx.com.cyvelio.nucleo.ui.textos.zonaHoraria

/**
 * Estado de la pantalla **Mi semana**.
 *
 * @property semana La semana que se está viendo.
 * @property cargando Si hay una carga en curso.
 * @property aviso Mensaje transitorio, o `null` si no hay.
 */
data class EstadoMiSemana(
    val semana: Semana,
    val semanaActual: Semana,
    val cargando: Boolean = false,
    val error: String? = null,
    val datos: SemanaYo? = null,
    val aclaracion: EstadoAclaracion = EstadoAclaracion(),
    val aviso: String? = null,
) {
    /** ¿Estamos en la semana actual? */
    val esActual: Boolean get() = semana == semanaActual

    /**
     * Zona horaria reportada en [datos] si es válida; si no, la de [semana].
     */
    val zona: TimeZone get() = datos?.zonaHoraria?.let(::zonaHoraria) ?: semana.zona

    /** Estado visible, o `null` mientras no hay datos. */
    val estadoVisible: String? get() = datos?.let(TextosSemana::estadoVisible)

    /**
     * Motivo visible de por qué no se puede confirmar, o `null`
     * si la semana sí se puede confirmar o aún no hay datos.
     */
    val motivoNoFirmar: String?
        get() = datos?.takeIf { !it.puedeConfirmar }
            ?.let { TextosSemana.motivoNoConfirmar(it.motivoNoConfirmar) }
}
