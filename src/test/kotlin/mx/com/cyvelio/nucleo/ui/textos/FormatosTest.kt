/*
 * Checks the date and time texts: each one is built from an epoch-millisecond instant in a given
 * TimeZone. The boolean picks the 24-hour or the 12-hour form, and day and month names stay
 * Spanish whatever the phone's locale.
 */
package mx.com.cyvelio.nucleo.ui.textos

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant

/** The date and hour texts the screens show, and how they follow the zone of the business. */
class FormatosTest {
    private val cdmx = TimeZone.of("America/Mexico_City") // UTC-6 all year
    private val cancun = TimeZone.of("America/Cancun")    // UTC-5 all year
    /**
     * Turns an ISO-8601 instant into epoch milliseconds.
     */
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()

    @Test
    fun laHoraEnDoceYVeinticuatroHorasConSuArticulo() {
        // 20:05Z minus 6 hours is 14:05, or 2:05 p.m. 06:00Z is midnight, written 12:00 a.m., and
        // 18:30Z is noon-thirty, written 12:30 p.m.
        val tarde = ms("2025-03-03T20:05:00Z")
        assertEquals("14:05", Formatos.hora(tarde, cdmx, true))
        assertEquals("2:05 p.m.", Formatos.hora(tarde, cdmx, false))
        assertEquals("12:00 a.m.", Formatos.hora(ms("2025-03-03T06:00:00Z"), cdmx, false))
        assertEquals("12:30 p.m.", Formatos.hora(ms("2025-03-03T18:30:00Z"), cdmx, false))
        // One o'clock takes the singular "a la"; 13:05 in 24-hour form takes "a las".
        assertEquals("a la 1:05 p.m.", Formatos.aLas(ms("2025-03-03T19:05:00Z"), cdmx, false))
        assertEquals("a las 13:05", Formatos.aLas(ms("2025-03-03T19:05:00Z"), cdmx, true))
        // In Cancún 20:05Z is 15:05.
        assertEquals("3 de marzo a las 15:05", Formatos.fechaYHora(tarde, cancun, true))
    }

    @Test
    fun lasFechasEnEspanolSinDependerDelIdiomaDelTelefono() {
        val lunes = LocalDate(2025, 3, 3)
        assertEquals("lunes 3 de marzo", Formatos.fechaLarga(lunes))
        assertEquals("domingo", Formatos.diaSemana(LocalDate(2025, 3, 9)))
        assertEquals("31 de diciembre de 2024", Formatos.fechaConAnio(LocalDate(2024, 12, 31)))
        // The month is written once when both ends share it. A range crossing the year boundary
        // gives each end its year.
        assertEquals("3 al 9 de marzo", Formatos.rangoSemana(Semana(lunes, cdmx)))
        assertEquals("24 de febrero al 2 de marzo", Formatos.rangoSemana(Semana(LocalDate(2025, 2, 24), cdmx)))
        assertEquals("29 de diciembre de 2025 al 4 de enero de 2026", Formatos.rangoSemana(Semana(LocalDate(2025, 12, 29), cdmx)))
        // The week that holds an instant is the Monday-to-Sunday week of the zone's calendar.
        assertEquals(LocalDate(2025, 3, 3), Semana.de(ms("2025-03-10T05:30:00Z"), cdmx).inicio)
        assertEquals(LocalDate(2025, 3, 10), Semana.de(ms("2025-03-10T05:30:00Z"), cancun).inicio)
    }

    @Test
    fun unaZonaQueFaltaONoSeConoceEsLaDelCentro() {
        assertEquals(cdmx, zonaHoraria(null))
        assertEquals(cdmx, zonaHoraria("Marte/Olimpo"))
        assertEquals(cancun, "America/Cancun".zonaHoraria())
        // A null zone falls back to Mexico City, giving 14:05.
        assertEquals("3 de marzo a las 14:05", Formatos.fechaYHoraIso("2025-03-03T20:05:00Z", null, true))
        // A string that does not parse is returned unchanged.
        assertEquals("no es fecha", Formatos.fechaYHoraIso("no es fecha", cdmx, true))
    }

    @Test
    fun elDiaRelativoEsElDelCalendarioDeLaZona() {
        // 23:30 of Monday in Mexico City is already 00:30 of Tuesday in Cancún.
        val noche = ms("2025-03-04T05:30:00Z")
        val martes = LocalDate(2025, 3, 4)
        assertEquals(LocalDate(2025, 3, 3), noche.fechaLocal(cdmx))
        // The third argument is today's date. In Mexico City the instant falls on Monday, giving
        // "ayer"; in Cancún it falls on Tuesday, giving "hoy". Two days away, it shows the date
        // with "el".
        assertEquals("ayer a las 23:30", Formatos.guardado(noche, martes, cdmx, true))
        assertEquals("hoy a las 00:30", Formatos.guardado(noche, martes, cancun, true))
        assertEquals("el 3 de marzo a las 11:30 p.m.", Formatos.guardado(noche, LocalDate(2025, 3, 5), cdmx, false))
        // Now is 05:59Z on the 3rd, which is Sunday 23:59 in Mexico City, and the instant falls on
        // Monday, so it reads "mañana".
        assertEquals("mañana a las 23:30", Textos.cuando(noche, ms("2025-03-03T05:59:00Z"), cdmx, true))
    }

    @Test
    fun elTurnoCerradoDiceDesdeQueMinutoSePuedeVolverAChecar() {
        val salida = ms("2025-03-04T05:30:00Z")           // lunes 23:30 en CDMX
        // 05:30Z + 8 h + 20 s = 13:30:20Z, which is 07:30:20 in Mexico City. The leftover seconds
        // push the shown minute up to 07:31.
        val hasta = salida + 8 * 3_600_000L + 20_000L      // 7:30:20 del martes: cuenta desde las 7:31
        // Now is 12:00Z, which is 06:00 on Tuesday. The exit was yesterday, and 07:31 is later
        // today, so no day word is shown for it.
        assertEquals(
            "Ya registraste tu salida ayer a las 23:30. Tu turno quedó cerrado: " +
                "podrás volver a checar a partir de las 07:31.",
            Textos.turnoCerrado(salida, hasta, ms("2025-03-04T12:00:00Z"), cdmx, true),
        )
        // Now is 05:45Z, which is 23:45 on Monday. The exit was the same day, so it gets no day
        // word, and the return falls "mañana".
        assertEquals(
            "Ya registraste tu salida a las 23:30. Tu turno quedó cerrado: " +
                "podrás volver a checar a partir de mañana a las 07:31.",
            Textos.turnoCerrado(salida, hasta, ms("2025-03-04T05:45:00Z"), cdmx, true),
        )
    }
}
