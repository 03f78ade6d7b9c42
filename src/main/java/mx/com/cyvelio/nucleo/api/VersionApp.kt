/*
 * Tracks whether this app version is outdated as an observable value: marcar stores an
 * AppDesactualizada in a private MutableStateFlow, collectors of desactualizada receive it, and
 * aceptada resets it to null.
 *
 * Tags each outgoing Ktor request with the app's version and reports back how the server judged
 * it. The plugin adds the identity header, stores the shared VersionApp on the request, and calls
 * aceptada on 2xx responses. Later, avisarSiDesactualizada reads that same attribute when a
 * Problema carries 426 and marks the version outdated.
 */
package mx.com.cyvelio.nucleo.api

import io.ktor.client.plugins.api.ClientPlugin
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.util.AttributeKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Estado **observable** de "esta versión de la app está desactualizada": [marcar] publica el
 * estado en [desactualizada] (mientras no es `null` la app está desactualizada) y [aceptada]
 * lo vuelve a `null`.
 */
public class VersionApp internal constructor(
    public val identidad: IdentidadApp?,
) {
    private val _desactualizada = MutableStateFlow<AppDesactualizada?>(null)
    public val desactualizada: StateFlow<AppDesactualizada?> = _desactualizada.asStateFlow()

    internal fun marcar(app: AppDesactualizada) {
        _desactualizada.value = app
    }

    internal fun aceptada() {
        // The null check skips the write when the state is already cleared.
        if (_desactualizada.value != null) _desactualizada.value = null
    }
}

/** Código del `Problema` cuando la app está desactualizada. */
public const val CODIGO_APP_DESACTUALIZADA: String = "app_desactualizada"

/** Estado HTTP con que el servidor rechaza una app desactualizada. */
public const val HTTP_APP_DESACTUALIZADA: Int = 426

/** Atributo de la petición donde queda la [VersionApp] que la mandó. */
internal val VERSION_APP: AttributeKey<VersionApp> = AttributeKey("cyvelio.version_app")

/**
 * Manda `X-Cyvelio-App` en cada petición (si hay identidad) y registra la versión en el [VERSION_APP]
 * de la llamada, para poder avisar al usuario si el servidor contesta `426`.
 */
public val encabezadoVersion: ClientPlugin<ConfigEncabezadoVersion> =
    createClientPlugin("EncabezadoVersion", ::ConfigEncabezadoVersion) {
        // The version is checked once at install, so a client built without it fails on creation
        // rather than on the first request.
        val version = requireNotNull(pluginConfig.version) { "Falta la versión del plugin EncabezadoVersion" }
        onRequest { request, _ ->
            version.identidad?.let { request.headers.append("X-Cyvelio-App", it.encabezado) }
            // The attribute is stored even when there is no identity, so a 426 can still be
            // reported.
            request.attributes.put(VERSION_APP, version)
        }
        onResponse { response ->
            // 2xx: la versión que mandamos quedó aceptada.
            if (response.status.isSuccess()) version.aceptada()
        }
    }

/**
 * Si el `Problema` es un `426`, marca la [VersionApp] de la llamada como desactualizada, para que
 * la UI avise al usuario que debe actualizar. No relanza.
 */
public fun avisarSiDesactualizada(r: HttpResponse, p: Problema) {
    if (p.status != HTTP_APP_DESACTUALIZADA) return
    // With no attribute, for example when the plugin was never installed, the Problema is ignored
    // without error.
    val version = r.call.request.attributes.getOrNull(VERSION_APP) ?: return
    version.marcar(AppDesactualizada.de(p))
}
