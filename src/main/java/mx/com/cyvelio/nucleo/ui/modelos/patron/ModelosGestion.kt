package mx.com.cyvelio.nucleo.ui.modelos.patron

import mx.com.cyvelio.nucleo.patron.ResumenTablero

/** Las cifras del día para el tablero, en orden. */
fun cifrasHoy(r: ResumenTablero): List<CifraHoy> = listOf(
    CifraHoy("${r.llegaron} de ${r.programados}", "Llegaron"),
    CifraHoy(r.faltan.toString(), "Sin llegar", if (r.faltan > 0) TonoCifra.AVISO else TonoCifra.NORMAL),
    CifraHoy(r.retardos.toString(), "Con retardo", if (r.retardos > 0) TonoCifra.AVISO else TonoCifra.NORMAL),
    CifraHoy(r.enJornada.toString(), "Trabajando"),
    CifraHoy(r.enComida.toString(), "En comida"),
    CifraHoy(r.salieron.toString(), "Ya salieron"),
    CifraHoy(r.faltas.toString(), "Faltas", if (r.faltas > 0) TonoCifra.PELIGRO else TonoCifra.NORMAL),
    CifraHoy(
        r.sinFotoReferencia.toString(),
        "Sin foto de referencia",
        if (r.sinFotoReferencia > 0) TonoCifra.AVISO else TonoCifra.NORMAL,
    ),
)
