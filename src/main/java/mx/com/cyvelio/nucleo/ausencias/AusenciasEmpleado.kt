/*
 * Wraps an API client for an employee's absence requests: it lists and reads requests, absences,
 * vacation balance, holidays and leave types, and it creates or cancels vacation, leave and
 * sick-leave requests. Leave and sick-leave creation first sends any JPEG through subirDocumento,
 * which returns the SHA-256 hex that the request body carries as documentoId. Each created result
 * then passes through verificarDocumento, which may confirm the document and update its state in
 * the returned copy. The only state the class keeps is api.
 */
package mx.com.cyvelio.nucleo.ausencias

import java.util.concurrent.CancellationException

import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.api.ClienteApi
import mx.com.cyvelio.nucleo.api.CuerpoCancelar
import mx.com.cyvelio.nucleo.api.CuerpoIncapacidad
import mx.com.cyvelio.nucleo.api.CuerpoPermiso
import mx.com.cyvelio.nucleo.api.CuerpoVacaciones
import mx.com.cyvelio.nucleo.api.ResultadoCreacion
import mx.com.cyvelio.nucleo.api.Solicitud
import mx.com.cyvelio.nucleo.cripto.sha256Hex

/**
 * Rol EMPLEADO — crear y consultar solicitudes de ausencia.
 *
 * Flujo de permiso/incapacidad con documento: se sube el binario PRIMERO
 * contra la URL firmada y luego se crea la solicitud con el sha256 como referencia;
 * si el documento queda "pendiente" se intenta confirmar su integridad. Vacaciones no
 * llevan documento. Un fallo al confirmar se ignora en silencio (el registro queda pendiente).
 */
class AusenciasEmpleado(private val api: ClienteApi) {

    /**
     * When soloPendientes is true, estado is "pendiente". Otherwise estado is null, and cursor and
     * limite pass through unchanged.
     */
    suspend fun misSolicitudes(soloPendientes: Boolean, cursor: String? = null, limite: Int = 50) =
        api.misSolicitudes(estado = if (soloPendientes) "pendiente" else null, cursor = cursor, limite = limite)

    suspend fun solicitud(id: String) = api.miSolicitud(id)
    suspend fun ausencia(id: String) = api.miAusencia(id)

    suspend fun misAusencias(desde: String? = null, hasta: String? = null) = api.misAusencias(desde, hasta)
    suspend fun saldo() = api.saldoVacaciones()
    suspend fun festivos(anio: Int? = null) = api.misFestivos(anio)
    suspend fun tiposPermiso() = api.tiposPermiso()

    /** Resuelve la ruta de la solicitud para la clase dada. */
    suspend fun ruta(clase: String) = api.rutaSolicitud(clase)

    /** Cancela una solicitud con motivo opcional (recortado a 500 caracteres). */
    suspend fun cancelar(solicitudId: String, motivo: String?): Solicitud =
        api.cancelarSolicitud(solicitudId, CuerpoCancelar(motivo?.trim()?.takeIf { it.isNotEmpty() }?.take(500)))

    suspend fun vacaciones(desde: String, hasta: String, comentario: String?): ResultadoCreacion =
        api.solicitarVacaciones(CuerpoVacaciones(desde, hasta, limpio(comentario)))

    /**
     * If the document upload throws, the request is never created.
     */
    suspend fun permiso(p: NuevoPermiso): ResultadoCreacion {
        val docId = p.documentoJpeg?.let { subirDocumento(it) }
        return api.solicitarPermiso(
            if (p.porHoras) {
                // An hourly permit sends a single date taken from p.desde plus the hour range, and
                // p.hasta is not sent.
                CuerpoPermiso(
                    tipoPermisoId = p.tipoPermisoId,
                    motivo = p.motivo.trim(),
                    documentoSha256 = docId,
                    fecha = p.desde,
                    horaDesde = p.horaDesde,
                    horaHasta = p.horaHasta,
                )
            } else {
                // A whole-day permit sends the desde and hasta range with no hours.
                CuerpoPermiso(
                    tipoPermisoId = p.tipoPermisoId,
                    motivo = p.motivo.trim(),
                    documentoSha256 = docId,
                    desde = p.desde,
                    hasta = p.hasta,
                )
            },
        ).verificarDocumento()
    }

    /** Crea la incapacidad, subiendo antes la foto si la hay; el folio se envía en mayúsculas. */
    suspend fun incapacidad(
        folio: String,
        tipo: String,
        desde: String,
        hasta: String,
        fotoJpeg: ByteArray?,
        comentario: String?,
    ): ResultadoCreacion {
        val docId = fotoJpeg?.let { subirDocumento(it) }
        return api.solicitarIncapacidad(
            CuerpoIncapacidad(folio.trim().uppercase(), tipo, desde, hasta, docId, limpio(comentario)),
        ).verificarDocumento()
    }

    /** Sube el documento contra la URL firmada y devuelve su sha256 como documento_id;
     * si el backend indica que ya estaba subido, devuelve el mismo sha256. */
    suspend fun subirDocumento(jpeg: ByteArray): String {
        // The limit is 1,048,576 bytes, and a file of exactly that size passes. A larger file
        // throws IllegalArgumentException before any network call.
        require(jpeg.size <= LimitesAusencias.DOCUMENTO_MAX_BYTES) { "La foto pesa más de 1 MB" }
        // The hash is computed from the bytes alone, so identical photos always yield the same
        // documento_id.
        val sha = sha256Hex(jpeg)
        val sub = try {
            api.urlSubidaDocumento(sha, jpeg.size)
        } catch (e: ErrorNucleo.Api) {
            // Only this error code is absorbed, and in that case no upload happens. Any other API
            // error propagates to the caller.
            if (e.codigo == "documento_ya_subido") return sha
            throw e
        }
        // The returned value is the same hash that was sent when requesting the URL.
        api.subirFoto(sub, jpeg)
        return sha
    }

    /** Intenta confirmar integridad del documento recién subido. Si el backend devuelve
     * sha256_ok=true → marca como verificado. Si falla cualquier cosa (red, hash, etc.)
     * deja el documento como "pendiente". No bloquea la creación de la solicitud. */
    private suspend fun ResultadoCreacion.verificarDocumento(): ResultadoCreacion {
        // If there is no document, the result comes back unchanged with no network call.
        val doc = ausencia.documento ?: return this
        // Only documents in the "pendiente" state trigger a confirmation call.
        if (doc.estado != "pendiente") return this
        val ok = try {
            api.confirmarDocumento(ausencia.id).sha256Ok
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            false
        }
        // Only documento.estado changes in the copy. A false result returns the original object.
        return if (ok) copy(ausencia = ausencia.copy(documento = doc.copy(estado = "verificado"))) else this
    }

    /**
     * For example, "  " becomes null and " hola " becomes "hola".
     */
    private fun limpio(t: String?): String? = t?.trim()?.takeIf { it.isNotEmpty() }
}
