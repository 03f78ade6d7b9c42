package mx.com.cyvelio.nucleo.checadas

import mx.com.cyvelio.nucleo.api.ChecadaServidor

/** Checadas de una copia y, si se conoce, cuándo se guardó la copia. */
data class CopiaChecadas(val checadas: List<ChecadaServidor>, val guardadaMs: Long?)
