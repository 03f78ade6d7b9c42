/*
 * Manages fingerprint sign-in for one device by keeping a single local credential record in secure
 * storage, mirrored in a StateFlow, and driving the key provider and the server client. Activation
 * creates a key under whichever of two aliases is free and has it sign a registration message. It
 * then registers the public key with the server and only after that replaces the local record.
 * Sign-in fetches a server challenge, signs it with the stored alias and posts the signature;
 * server or key rejections make the device forget the credential. Registrations that could not be
 * removed from the server wait in one pending slot, which is retried on a later login to the same
 * account, and all storage writes run under one mutex on the io dispatcher.
 */
package mx.com.cyvelio.nucleo.patron

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import mx.com.cyvelio.nucleo.ErrorNucleo
import mx.com.cyvelio.nucleo.almacen.AlmacenSeguro
import mx.com.cyvelio.nucleo.almacen.leerOpcional
import mx.com.cyvelio.nucleo.api.jsonNucleo
import mx.com.cyvelio.nucleo.cadena.bytesFirmaAccesoHuella
import mx.com.cyvelio.nucleo.cadena.bytesFirmaRegistroHuella
import mx.com.cyvelio.nucleo.cripto.aBase64

/**
 * Acceso por huella ("Entrar con huella").
 *
 * Cada activación crea una llave con el alias alterno (cyvelio.huella.a /
 * .b) al de la credencial vigente. Un registro que no llegó a quitarse del
 * servidor queda pendiente y se reintenta al entrar otra vez a la misma
 * cuenta.
 */
class AccesoHuella(
    private val api: ClientePatron,
    private val almacen: AlmacenSeguro,
    private val proveedor: ProveedorHuella,
    private val io: CoroutineDispatcher,
    // En modo kiosco la huella nunca está disponible.
    private val esKiosco: () -> Boolean = { false },
) {

    // Storage keys and the two key aliases. Activation always picks the alias the current
    // credential does not use, so the old key stays usable until the new registration succeeds.
    companion object {
        const val CLAVE = "patron.huella"
        /**
         * Holds at most one pending removal; writing a new one overwrites the previous entry.
         */
        const val CLAVE_PENDIENTE = "patron.huella.pendiente_quitar"
        /**
         * Only presence matters: any stored value means the offer was already made, and the value
         * itself is never read.
         */
        const val CLAVE_OFRECIDA = "patron.huella.ofrecida"
        const val ALIAS_A = "cyvelio.huella.a"
        const val ALIAS_B = "cyvelio.huella.b"
    }

    // Serializes storage writes together with the matching flow updates; reads through leer and
    // all network calls run outside it.
    private val candado = Mutex()
    // Loaded synchronously at construction; a missing or undecodable entry starts as null.
    private val _credencial = MutableStateFlow(leer(CLAVE, CredencialHuellaLocal.serializer()))
    val credencial: StateFlow<CredencialHuellaLocal?> = _credencial.asStateFlow()

    // --- Disponibilidad ------------------------------------------------------

    fun disponibilidad(): DisponibilidadHuella {
        // Kiosco: no disponible aunque el sensor exista.
        if (esKiosco()) return DisponibilidadHuella.NO_DISPONIBLE
        // Any exception from the provider is reported as not available, so callers never see a
        // sensor error here.
        return runCatching { proveedor.disponibilidad() }
            .getOrElse { DisponibilidadHuella.NO_DISPONIBLE }
    }

    /** Identidad si puede mostrarse el botón "Entrar con huella", si no null. */
    fun paraEntrar(): CredencialHuellaLocal? {
        // Requires both a stored credential and a sensor that is available right now, so the
        // button can disappear without the record changing.
        val c = _credencial.value ?: return null
        if (disponibilidad() != DisponibilidadHuella.DISPONIBLE) return null
        return c
    }

    /**
     * true si toca ofrecer activar la huella al entrar, según el dispositivo
     * (no depende de la cuenta): el sensor está disponible, no hay huella
     * activa y aún no se ofreció en este dispositivo.
     */
    suspend fun debeOfrecer(): Boolean {
        if (disponibilidad() != DisponibilidadHuella.DISPONIBLE) return false
        if (_credencial.value != null) return false
        // A null read means the offer was never made on this device.
        val ofrecida = withContext(io) { almacen.leerOpcional(CLAVE_OFRECIDA) }
        return ofrecida == null
    }

    /** El cliente la rechazó o difirió: no volver a ofrecerla en este dispositivo. */
    suspend fun marcarOfrecida(): Result<Unit> = candado.withLock {
        // A storage failure comes back as a failed Result instead of being thrown.
        withContext(io) { runCatching { almacen.guardar(CLAVE_OFRECIDA, "1") } }
    }

    // --- Activar -------------------------------------------------------------

    /**
     * Activa la huella para la identidad [sesion]. Crea la llave alternada,
     * pide el registro, guarda el id localmente y reemplaza el registro local
     * previo (si era de otra cuenta, queda pendiente de quitar hasta el
     * próximo inicio de sesión en ella).
     */
    suspend fun activar(sesion: EstadoSesionPatron.Activa): ResultadoActivarHuella {
        // Both unavailable cases return before any key exists, so nothing needs cleanup.
        when (disponibilidad()) {
            DisponibilidadHuella.DISPONIBLE -> Unit
            DisponibilidadHuella.SIN_HUELLAS -> return ResultadoActivarHuella.Fallo(
                "Registra una huella en los ajustes de tu teléfono para usarla aquí.",
            )
            DisponibilidadHuella.NO_DISPONIBLE -> return ResultadoActivarHuella.Fallo(
                "Este teléfono no puede usar la huella para entrar.",
            )
        }

        // Snapshot taken once; the rest of activation compares against this value. Example: with
        // no credential or one on cyvelio.huella.b the new key goes to cyvelio.huella.a, and with
        // one on .a it goes to .b.
        val local = _credencial.value
        // La llave nueva usa el alias que no tiene la credencial vigente.
        val alias = if (local?.alias == ALIAS_A) ALIAS_B else ALIAS_A
        // A failed creation may leave a partial key, so the alias is deleted before reporting;
        // cancellation is rethrown untouched so the coroutine stops normally.
        val llave = try {
            proveedor.crearLlave(alias)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            proveedor.borrarLlave(alias)
            return ResultadoActivarHuella.Fallo(
                "Este teléfono no puede usar la huella para entrar.",
            )
        }

        // Any exception while signing deletes the new key and propagates to the caller.
        val firmado = try {
            proveedor.firmar(
                alias, bytesFirmaRegistroHuella(llave),
                TextosHuellaAcceso.ACTIVAR,
            )
        } catch (e: Exception) {
            proveedor.borrarLlave(alias)
            throw e
        }
        // Every outcome except Firmada deletes the new key, so a failed activation leaves only the
        // previous credential's key in place.
        val firma = when (firmado) {
            is ResultadoHuella.Firmada -> firmado
            ResultadoHuella.Cancelada -> {
                proveedor.borrarLlave(alias)
                return ResultadoActivarHuella.Cancelada
            }
            ResultadoHuella.Bloqueada -> {
                proveedor.borrarLlave(alias)
                return ResultadoActivarHuella.Fallo(
                    "Demasiados intentos con la huella. Espera un momento o entra con tu contraseña.",
                )
            }
            is ResultadoHuella.Fallo -> {
                proveedor.borrarLlave(alias)
                return ResultadoActivarHuella.Fallo(firmado.mensaje)
            }
            // Se trata como no disponible.
            ResultadoHuella.LlaveInvalidada -> {
                proveedor.borrarLlave(alias)
                return ResultadoActivarHuella.Fallo(
                    "Este teléfono no puede usar la huella para entrar.",
                )
            }
        }

        // Registro viejo de la misma cuenta que el servidor debe reemplazar:
        // el local, o si no, el pendiente de quitar.
        val credAViejo = when {
            // Example: local record for a@x and session a@x means the server replaces the local
            // id. With a local record for b@x, the pending entry is used only if it belongs to
            // a@x; otherwise null is sent and the server only adds.
            local != null && local.email == sesion.email -> local.credencialId
            else -> leer(CLAVE_PENDIENTE, PendienteQuitar.serializer())
                ?.takeIf { it.email == sesion.email }?.credencialId
        }
        // From here the new key exists on the device but not yet on the server, so every failure
        // path deletes it.
        val respuesta = try {
            api.registrarHuella(
                SolicitudRegistroHuella(
                    llavePublica = llave.aBase64(),
                    firma = firma.firma.aBase64(),
                    dispositivo = proveedor.nombreDispositivo.orEmpty().ifBlank { "Android" },
                    reemplaza = credAViejo,
                ),
            )
        } catch (e: ErrorNucleo.Api) {
            // La llave recién creada no debe quedar.
            proveedor.borrarLlave(alias)
            // Only this error code becomes a user message; any other API error propagates after
            // the key is deleted.
            if (e.codigo == "demasiadas_huellas")
                return ResultadoActivarHuella.Fallo(
                    "Ya tienes la huella activada en 10 teléfonos. Quita alguno en el panel web (Mi cuenta) e inténtalo de nuevo.",
                )
            throw e
        } catch (e: Exception) {
            proveedor.borrarLlave(alias)
            throw e
        }

        // Best-effort: la credencial ya está en el servidor. Los fallos al
        // guardar la cola de quitados y la oferta no la anulan.
        if (local != null) proveedor.borrarLlave(local.alias)
        // Once the server has accepted the new key, the old key is deleted whatever its account.
        // Only a record from a different account still exists on the server, so only that one
        // becomes pending, replacing any earlier entry.
        val nuevoPendiente = when {
            local != null && local.email != sesion.email ->
                PendienteQuitar(local.credencialId, local.email)
            else -> null
        }
        // The pending entry and offer flag share one runCatching, so a failure there skips the
        // rest of that block. The credential save that follows sits outside it, so its storage
        // errors reach the caller.
        candado.withLock {
            withContext(io) {
                runCatching {
                    when {
                        nuevoPendiente != null -> almacen.guardar(
                            CLAVE_PENDIENTE, jsonNucleo.encodeToString(PendienteQuitar.serializer(), nuevoPendiente),
                        )
                        // El pendiente de la misma cuenta ya se reemplazó en el registro.
                        credAViejo != null &&
                            leer(CLAVE_PENDIENTE, PendienteQuitar.serializer())?.credencialId == credAViejo ->
                            almacen.guardar(CLAVE_PENDIENTE, null)
                    }
                    // Activarla cuenta como oferta aceptada.
                    almacen.guardar(CLAVE_OFRECIDA, "1")
                }
                // Saving the new record with the new alias is what makes entrar use the new key
                // from now on.
                guardar(
                    CredencialHuellaLocal(
                        credencialId = respuesta.id,
                        email = sesion.email,
                        empresaId = sesion.empresa?.empresaId,
                        negocio = sesion.empresa?.nombre,
                        alias = alias,
                    ),
                )
            }
        }
        return ResultadoActivarHuella.Activada
    }

    // --- Entrar con la huella --------------------------------------------------

    /**
     * Entra con la huella contra [empresaId] (null = la empresa guardada con
     * la huella). Si el backend la da por inválida o revocada, se olvida en
     * este teléfono antes de devolver.
     */
    suspend fun entrar(empresaId: String? = null): ResultadoEntrarHuella {
        val c = _credencial.value
            ?: return ResultadoEntrarHuella.Fallo("Este teléfono no puede usar la huella para entrar.")
        // Only the kiosk flag is checked here; the sensor state is left to the signing step.
        if (esKiosco())
            return ResultadoEntrarHuella.Fallo("Este teléfono no puede usar la huella para entrar.")

        // A revoked id means the server already dropped the credential, so it is forgotten here
        // without queuing a server removal.
        val reto = try {
            api.retoHuella(c.credencialId).reto
        } catch (e: ErrorNucleo.Api) {
            if (e.codigo != "huella_revocada") throw e
            return olvidar(
                c, "La huella ya no está activa en este teléfono (se quitó desde el panel o cambiaste tu contraseña). Escribe tu contraseña; después puedes volver a activarla en Mi cuenta.",
                quitarDespues = false,
            )
        }
        // The signed bytes are built from both the credential id and the fresh challenge.
        val mensaje = bytesFirmaAccesoHuella(c.credencialId, reto)
        val textos = TextosHuellaAcceso.entrar(c.email)

        return when (val firmado = proveedor.firmar(c.alias, mensaje, textos)) {
            is ResultadoHuella.Firmada -> {
                try {
                    val r = api.entrarConHuella(
                        SolicitudEntrarHuella(
                            credencialId = c.credencialId,
                            reto = reto,
                            firma = firmado.firma.aBase64(),
                            empresaId = empresaId ?: c.empresaId, // última empresa guardada
                        ),
                    )
                    ResultadoEntrarHuella.Entro(r)
                } catch (e: ErrorNucleo.Api) {
                    // huella_invalida queues a server removal and huella_revocada does not.
                    // reto_invalido keeps the credential so the user can retry with a new
                    // challenge, and any other code propagates.
                    when (e.codigo) {
                        "huella_invalida" -> olvidar(
                            c, "La huella ya no está activa en este teléfono (se quitó desde el panel o cambiaste tu contraseña). Escribe tu contraseña; después puedes volver a activarla en Mi cuenta.",
                            quitarDespues = true,
                        )
                        "reto_invalido" -> ResultadoEntrarHuella.Fallo(
                            "Pasó demasiado tiempo. Vuelve a tocar «Entrar con huella».",
                        )
                        "huella_revocada" -> olvidar(
                            c, "La huella ya no está activa en este teléfono (se quitó desde el panel o cambiaste tu contraseña). Escribe tu contraseña; después puedes volver a activarla en Mi cuenta.",
                            quitarDespues = false,
                        )
                        else -> throw e
                    }
                }
            }
            ResultadoHuella.Cancelada -> ResultadoEntrarHuella.Cancelada
            // The device key can no longer sign, so the record is forgotten and queued for removal
            // on the server.
            ResultadoHuella.LlaveInvalidada -> olvidar(
                c, "Se registró una huella nueva en este teléfono y, por seguridad, la huella dejó de servir para entrar. Escribe tu contraseña; después puedes volver a activarla en Mi cuenta.",
                quitarDespues = true,
            )
            // A lockout keeps the credential; the user may retry later.
            ResultadoHuella.Bloqueada -> ResultadoEntrarHuella.Fallo(
                "Demasiados intentos con la huella. Espera un momento o entra con tu contraseña.",
            )
            is ResultadoHuella.Fallo -> ResultadoEntrarHuella.Fallo(firmado.mensaje)
        }
    }

    // --- Desactivar / cola de quitados ----------------------------------------

    /**
     * Olvida la huella en este dispositivo e intenta revocarla en el
     * servidor. false = quedó pendiente de quitar.
     */
    suspend fun desactivar(): Boolean {
        // No credential counts as success, since there is nothing to remove.
        val c = _credencial.value ?: return true
        // Local state is cleared and queued first, so the device stops offering fingerprint even
        // if the server call below fails. The queued entry is then the one quitarPendiente tries.
        olvidarLocal(c, quitarDespues = true)
        return quitarPendiente()
    }

    /**
     * Al entrar a una cuenta: si la huella local es de ella, adopta la
     * empresa nueva; si hay un quitado pendiente de esa misma cuenta, lo
     * intenta quitar ya.
     */
    suspend fun alIniciarSesion(email: String, empresa: MembresiaEmpresa?) {
        // Updates the record only when it belongs to the same email and the company id or name
        // differ. A storage failure is ignored and keeps the old values.
        candado.withLock {
            withContext(io) {
                val c = _credencial.value
                if (c != null && c.email == email &&
                    (c.empresaId != empresa?.empresaId || c.negocio != empresa?.nombre)
                ) {
                    runCatching {
                        guardar(c.copy(empresaId = empresa?.empresaId, negocio = empresa?.nombre))
                    }
                }
            }
        }
        // Retries the pending removal only when it belongs to the email that is signing in.
        val p = leer(CLAVE_PENDIENTE, PendienteQuitar.serializer())
        if (p?.email == email) quitarPendiente()
    }

    /**
     * Olvida la huella en este dispositivo y la deja en la cola de quitados.
     * Se quita al entrar otra vez a la misma cuenta.
     */
    suspend fun olvidarEnEsteTelefono() {
        // Unlike desactivar, this makes no server call; the entry waits in the pending slot.
        val c = _credencial.value ?: return
        olvidarLocal(c, quitarDespues = true)
    }

    private suspend fun quitarPendiente(): Boolean {
        // No pending entry returns true. Success clears the slot and returns true, a 404 also
        // clears it and returns true, and any other failure keeps it and returns false.
        val p = leer(CLAVE_PENDIENTE, PendienteQuitar.serializer()) ?: return true
        return try {
            api.quitarHuella(p.credencialId)
            candado.withLock {
                // A failure while clearing the slot is ignored, so the same entry may be retried
                // later.
                withContext(io) { runCatching { almacen.guardar(CLAVE_PENDIENTE, null) } }
            }
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: ErrorNucleo.Api) {
            // 404 = ya no existe en el servidor: no hay nada que reintentar.
            if (e.status == 404) {
                candado.withLock {
                    withContext(io) { runCatching { almacen.guardar(CLAVE_PENDIENTE, null) } }
                }
            }
            e.status == 404
        } catch (e: Exception) {
            false
        }
    }

    // --- Olvido local ------------------------------------------------------------

    private suspend fun olvidar(
        c: CredencialHuellaLocal,
        mensaje: String,
        quitarDespues: Boolean,
    ): ResultadoEntrarHuella {
        // Returns the message together with the forgotten account's email.
        olvidarLocal(c, quitarDespues)
        return ResultadoEntrarHuella.Olvidada(mensaje, c.email)
    }

    // The pending entry is written before the record is cleared, so a failure while clearing still
    // leaves the removal queued.
    private suspend fun olvidarLocal(c: CredencialHuellaLocal, quitarDespues: Boolean) {
        proveedor.borrarLlave(c.alias)
        candado.withLock {
            withContext(io) {
                if (quitarDespues) {
                    runCatching {
                        almacen.guardar(
                            CLAVE_PENDIENTE, jsonNucleo.encodeToString(
                                PendienteQuitar.serializer(), PendienteQuitar(c.credencialId, c.email),
                            ),
                        )
                    }
                }
                // guardar updates the flow only after a successful write, so the next line clears
                // memory even if storage still holds the old record.
                runCatching { guardar(null) }
                _credencial.value = null
            }
        }
    }

    // Writes storage before the flow; if the write throws, the flow keeps its previous value. A
    // null credential is passed to storage as a null value.
    private fun guardar(c: CredencialHuellaLocal?) {
        almacen.guardar(
            CLAVE,
            c?.let { jsonNucleo.encodeToString(CredencialHuellaLocal.serializer(), it) },
        )
        _credencial.value = c
    }

    // A missing key and undecodable JSON both give null, so corrupt data reads as no data.
    private fun <T> leer(clave: String, s: KSerializer<T>): T? {
        val l = almacen.leerOpcional(clave) ?: return null
        return runCatching { jsonNucleo.decodeFromString(s, l) }.getOrNull()
    }

    // The pending-removal entry, stored as JSON with the credential id under the name
    // credential_id.
    @Serializable
    private data class PendienteQuitar(
        @SerialName("credencial_id") val credencialId: String,
        val email: String,
    )
}
