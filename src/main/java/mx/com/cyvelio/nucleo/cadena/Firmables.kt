/*
 * Builds the byte sequences the device signs or hashes for each signed action. Each builder puts
 * its fields into a JSON object and serializes it with JsonCanonico.bytes; hashSolicitudActivacion
 * also hashes that result. Long or sensitive inputs enter only as SHA-256 hex digests: the
 * invitation token, the document text and the public key. The two purpose constants go into the
 * fingerprint payloads, so registration bytes and access bytes always differ.
 */
package mx.com.cyvelio.nucleo.cadena

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

import mx.com.cyvelio.nucleo.api.ChecadaCuerpo
import mx.com.cyvelio.nucleo.cripto.sha256
import mx.com.cyvelio.nucleo.cripto.sha256Hex

/** Propósito de la firma al registrar la huella. */
const val PROPOSITO_REGISTRO_HUELLA = "cyvelio.huella.registro.v1"

/** Propósito de la firma del reto de acceso con huella. */
const val PROPOSITO_ACCESO_HUELLA = "cyvelio.huella.acceso.v1"

/** Payload de firma de la checada, con el empleadoId dado. */
fun ChecadaCuerpo.payloadFirma(empleadoId: String) = PayloadFirma(
    idCliente = this.idCliente,
    empleadoId = empleadoId,
    tipo = this.tipo,
    horaDispositivo = this.horaDispositivo,
    relojMonotonicoMs = this.relojMonotonicoMs,
    idArranque = this.idArranque,
    horaServidorSync = this.horaServidorSync,
    monotonicoSyncMs = this.monotonicoSyncMs,
    idArranqueSync = this.idArranqueSync,
    latMicro = this.latMicro,
    lngMicro = this.lngMicro,
    precisionM = this.precisionM,
    wifiBssid = this.wifiBssid,
    qrToken = this.qrToken,
    fotoSha256 = this.fotoSha256,
    pruebaVidaOk = this.pruebaVidaOk,
    ubicacionSimulada = this.ubicacionSimulada,
)

/** Hash de la solicitud de activación de la llave. */
fun hashSolicitudActivacion(llavePublicaB64: String, tokenInvitacion: String): ByteArray =
    sha256(
        JsonCanonico.bytes(
            buildJsonObject {
                put("llave_publica", llavePublicaB64)
                // The token is hashed before it goes in, so only its hex digest appears in the
                // object.
                put("token_invitacion_sha256", sha256Hex(tokenInvitacion.encodeToByteArray()))
            }
        )
    )

/** Bytes que el dispositivo firma al confirmar su semana. */
fun bytesFirmaConfirmacion(empleadoId: String, semanaInicio: String, hashSemana: String): ByteArray =
    JsonCanonico.bytes(
        buildJsonObject {
            put("empleado_id", empleadoId)
            put("hash_semana", hashSemana)
            put("semana_inicio", semanaInicio)
        }
    )

/** Bytes que el dispositivo firma al responder un ajuste. */
fun bytesFirmaRespuestaAjuste(
    ajusteId: String,
    empleadoId: String,
    decision: String,
    comentario: String?,
): ByteArray =
    JsonCanonico.bytes(
        buildJsonObject {
            put("ajuste_id", ajusteId)
            // When comentario is null, kotlinx put stores a JSON null, so the key is present
            // either way.
            put("comentario", comentario)
            put("decision", decision)
            put("empleado_id", empleadoId)
        }
    )

/** Bytes que el dispositivo firma al aceptar un documento. */
fun bytesFirmaAceptacion(documentoId: String, empleadoId: String, contenidoMd: String): ByteArray =
    JsonCanonico.bytes(
        buildJsonObject {
            put("documento_id", documentoId)
            put("empleado_id", empleadoId)
            // The document text becomes its hex digest, so these bytes stay small for any
            // contenidoMd length and change whenever any character of it changes.
            put("contenido_sha256", sha256Hex(contenidoMd.encodeToByteArray()))
        }
    )

/** Bytes que se firman al registrar la huella. */
fun bytesFirmaRegistroHuella(llavePublicaSpki: ByteArray): ByteArray =
    JsonCanonico.bytes(
        buildJsonObject {
            // The key is represented by the digest of its SPKI bytes, not by the raw bytes.
            put("llave_publica_sha256", sha256Hex(llavePublicaSpki))
            // This purpose tag keeps these bytes distinct from access-challenge bytes, which carry
            // PROPOSITO_ACCESO_HUELLA.
            put("proposito", PROPOSITO_REGISTRO_HUELLA)
        }
    )

/** Bytes que firma la huella en el reto de acceso. */
fun bytesFirmaAccesoHuella(credencialId: String, reto: String): ByteArray =
    JsonCanonico.bytes(
        buildJsonObject {
            put("credencial_id", credencialId)
            put("proposito", PROPOSITO_ACCESO_HUELLA)
            // reto goes in verbatim, so each challenge value gives different bytes for the same
            // credential.
            put("reto", reto)
        }
    )
