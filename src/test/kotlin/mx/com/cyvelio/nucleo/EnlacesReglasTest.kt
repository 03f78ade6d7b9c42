/*
 * Checks how Enlaces sorts input. clasificar turns a whole link into an EnlaceApp invitation or
 * registration confirmation, or into null. tokenEscrito pulls an invitation token out of pasted
 * text. tokenDeEnlaceDelServidor accepts only an exact invitation link. Host and scheme are read
 * from a default ConfigEnlaces, so every case follows whatever that configuration holds.
 */
package mx.com.cyvelio.nucleo

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** J2: which links and typed texts the app takes as an invitation or a registration confirmation. */
class EnlacesReglasTest {
    // The tokens as the server issues them: a prefix and 24 random bytes in base64url (32 characters).
    private val inv = "inv_" + "Ab-_0123456789abcdefghijklmnopqr".also { check(it.length == 32) }
    /**
     * Same 32-character body length as inv. Only the prefix tells an invitation from a
     * registration, as the swapped cases in the rejection test show.
     */
    private val reg = "reg_" + "Zz9_-y8x7w6v5u4t3s2r1q0pAbCdEfGh".also { check(it.length == 32) }
    /**
     * Each field builds its own ConfigEnlaces and reads one value from its defaults.
     */
    private val host = ConfigEnlaces().host
    private val esquema = ConfigEnlaces().esquema

    @Test
    fun aceptaLasFormasDeLosEnlacesDelServidor() {
        // Accepted forms are: explicit port 443, a trailing slash, other query parameters before
        // or after t, a fragment, surrounding spaces, and an uppercase scheme and host. The custom
        // scheme is also accepted, with activar in the host position. Each form is passed as the
        // assertion message, so a failure names it.
        for (e in listOf(
            "https://$host/activar?t=$inv",
            "https://$host:443/activar/?t=$inv&utm=x",
            "  HTTPS://${host.uppercase()}/activar?x=1&t=$inv#frag  ",
            "$esquema://activar?t=$inv",
        )) assertEquals(e, inv, (Enlaces.clasificar(e) as EnlaceApp.Invitacion).token)
        assertEquals(EnlaceApp.ConfirmarRegistro(reg), Enlaces.clasificar("https://$host/confirmar-registro?t=$reg"))
    }

    @Test
    fun rechazaOtroHostOtraRutaYOtraClaseDeToken() {
        // Rejected forms are: plain http, a lookalike subdomain, userinfo before the host, a wrong
        // path or parameter name, a token one character short or long, trailing text, and a bare
        // token. The custom scheme accepts activar only, with no further path and no registration
        // route.
        for (e in listOf(
            "https://otro.example/activar?t=$inv",
            "http://$host/activar?t=$inv",
            "https://$host.otro.example/activar?t=$inv",
            "https://usuario@$host/activar?t=$inv",
            "https://$host/otra?t=$inv",
            "https://$host/activar?t=$reg",
            "https://$host/confirmar-registro?t=$inv",
            "https://$host/activar?token=$inv",
            "https://$host/activar?t=${inv.dropLast(1)}",
            "https://$host/activar?t=${inv}A",
            "$esquema://confirmar-registro?t=$reg",
            "$esquema://activar/otra?t=$inv",
            "https://$host/activar?t=$inv y más",
            inv,
        )) assertNull(e, Enlaces.clasificar(e))
    }

    @Test
    fun elTokenEscritoSaleDelTokenDelEnlaceODelTextoPegado() {
        assertEquals(inv, Enlaces.tokenEscrito("  $inv "))
        assertEquals(inv, Enlaces.tokenEscrito("$esquema://activar?t=$inv"))
        // The period after the link is not taken as part of the token.
        assertEquals(inv, Enlaces.tokenEscrito("Hola, activa tu app aquí: https://$host/activar?t=$inv. ¡Saludos!"))
        // The first link points at another host, so the token is taken from the second link, which
        // is on the configured host.
        assertEquals(inv, Enlaces.tokenEscrito("Mira (https://otro.example/activar?t=$inv) o (https://$host/activar?t=$inv)"))
        assertNull(Enlaces.tokenEscrito("Confirma: https://$host/confirmar-registro?t=$reg"))
        assertNull(Enlaces.tokenEscrito(reg))
        assertNull(Enlaces.tokenEscrito("hola"))
    }

    @Test
    fun elEnlaceDelServidorSeLeeSoloExacto() {
        // Unlike tokenEscrito, this accepts the link only when it is the whole input, so the same
        // link inside a sentence gives null.
        assertEquals(inv, Enlaces.tokenDeEnlaceDelServidor("https://$host/activar?t=$inv"))
        assertEquals(inv, Enlaces.tokenDeEnlaceDelServidor("$esquema://activar?t=$inv"))
        assertNull(Enlaces.tokenDeEnlaceDelServidor("Activa: https://$host/activar?t=$inv"))
        assertNull(Enlaces.tokenDeEnlaceDelServidor("https://$host/confirmar-registro?t=$reg"))
        assertNull(Enlaces.tokenDeEnlaceDelServidor(inv))
    }
}
