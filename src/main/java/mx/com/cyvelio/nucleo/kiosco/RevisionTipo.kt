/*
 * Checks a chosen kiosk punch type against local history and, if it is rejected, reports why.
 * SecuenciaChecadas decides which types are allowed; this object only sorts each rejection into a
 * reason.
 */
package mx.com.cyvelio.nucleo.kiosco

import mx.com.cyvelio.nucleo.api.TipoChecada
import mx.com.cyvelio.nucleo.checadas.SecuenciaChecadas

/**
 * Revisión pura de desajustes de secuencia. Calcula los tipos permitidos con la
 * historia local ([SecuenciaChecadas]) y, si el tipo elegido no va o ya se checó, describe el caso.
 */
object RevisionTipo {

    /** Tipos permitidos: calculados con la historia local y el "ahora" dado. */
    fun permitidos(ultimo: Pair<TipoChecada, Long>?, ahoraMs: Long): List<TipoChecada> =
        SecuenciaChecadas.permitidos(ultimo?.first, ultimo?.second, ahoraMs)

    /**
     * Si [tipo] no es válido tras [ultimo] (calculado con [ahoraMs]), describe el desajuste; null si sí procede.
     * Decide por la Secuencia: turno cerrado; espera → "acabas de checar"; necesita-entrada;
     * ya-checada; en-comida; o en-turno, según el último tipo.
     */
    fun revisar(ultimo: Pair<TipoChecada, Long>?, tipo: TipoChecada, ahoraMs: Long): DesajusteTipo? {
        // The last punch is split into its type and time; with no history, both reach evaluar as
        // null.
        val sec = SecuenciaChecadas.evaluar(ultimo?.first, ultimo?.second, ahoraMs)
        // Any allowed type returns null here, so every branch below handles only rejected types.
        if (sec.permitidos.contains(tipo)) return null
        val ult = sec.ultimoTipo
        val razon = when {
            // Order matters: a closed shift outranks an active wait, which outranks the reasons
            // based on the last type.
            sec.turnoCerradoHastaMs != null -> Desajuste.TURNO_CERRADO
            // A wait explains the rejection only when tipo is among siguientes(ult); any other
            // type falls through to the reasons based on the last type.
            sec.esperaHastaMs != null && tipo in SecuenciaChecadas.siguientes(ult) -> Desajuste.ACABA_DE_CHECAR
            else -> when (ult) {
                // No prior punch and a SALIDA give the same result: any rejected type is reported
                // as missing entry.
                null, TipoChecada.SALIDA -> Desajuste.SIN_ENTRADA
                TipoChecada.ENTRADA -> if (tipo == TipoChecada.FIN_COMIDA) Desajuste.NO_SALIO_A_COMER else Desajuste.YA_ENTRO
                TipoChecada.INICIO_COMIDA -> if (tipo == TipoChecada.INICIO_COMIDA) Desajuste.YA_SALIO_A_COMER else Desajuste.EN_COMIDA
                TipoChecada.FIN_COMIDA -> if (tipo == TipoChecada.FIN_COMIDA) Desajuste.YA_REGRESO else Desajuste.YA_ENTRO
            }
        }
        // Sin espera activa, la fecha del último no se informa para sin-entrada ni no-salió-a-comer.
        val fechaUltimo = if (sec.esperaHastaMs == null && (razon == Desajuste.SIN_ENTRADA ||
            razon == Desajuste.NO_SALIO_A_COMER)) null else sec.ultimoMs
        // ultimoTipo is sent only during a wait, and hastaMs falls back to
        // esperaHastaMs. So with no closure and a wait ending at 5000, the field carries 5000.
        return DesajusteTipo(razon, fechaUltimo, sec.permitidos, ahoraMs,
            ultimoTipo = if (sec.esperaHastaMs != null) ult else null,
            hastaMs = sec.turnoCerradoHastaMs ?: sec.esperaHastaMs)
    }
}
