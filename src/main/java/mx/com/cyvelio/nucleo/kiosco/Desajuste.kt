package mx.com.cyvelio.nucleo.kiosco

/** Por qué el sugerido podría no coincidir con la siguiente real. */
public enum class Desajuste {
    /** No hay entrada registrada. */
    SIN_ENTRADA,
    /** Ya entró. */
    YA_ENTRO,
    /** No salió a comer. */
    NO_SALIO_A_COMER,
    /** Ya regresó de la comida. */
    YA_REGRESO,
    /** Está en comida. */
    EN_COMIDA,
    /** Ya salió a comer. */
    YA_SALIO_A_COMER,
    /** Ya cerró turno. */
    TURNO_CERRADO,
    /** Acaba de checar. */
    ACABA_DE_CHECAR,
}
