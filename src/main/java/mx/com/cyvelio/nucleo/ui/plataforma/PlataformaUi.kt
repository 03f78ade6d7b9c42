/*
 * Contract each platform implements for the shared UI. It covers composable cameras and a QR
 * scanner that report through success and failure callbacks, plus services for location, network,
 * permissions and wifi, and app data. Defaults cover the optional features: the photo picker only
 * reports failure, the reference camera reuses CamaraDocumento, back handling does nothing, and
 * kiosco, limitaciones and urlTienda are null.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import mx.com.cyvelio.nucleo.ui.vida.ProcesadorPruebaVida

/**
 * Contrato UI de plataforma: cámaras, escáner QR, permisos, red, ubicación,
 * wifi y datos de la app que cada plataforma implementa.
 */
interface PlataformaUi {
    /**
     * Required. CamaraReferencia delegates here unless it is overridden, so changes here affect
     * both captures.
     */
    @Composable
    fun CamaraDocumento(
        alCapturar: (ByteArray) -> Unit,
        alFallar: (String) -> Unit,
        modificador: Modifier,
    )

    /**
     * Elige una imagen ya existente en el dispositivo. El default no tiene
     * selector: solo avisa por [alFallar] que no se puede elegir la foto.
     */
    @Composable
    fun recordarSelectorFoto(
        alElegir: (ByteArray) -> Unit,
        alFallar: (String) -> Unit,
    ): () -> Unit = remember(alFallar) {
        { alFallar("En este teléfono no se puede elegir la foto. Súbela desde el panel web.") }
    }

    /**
     * Scanned text arrives through alLeer, and errors arrive as a message through alFallar.
     */
    @Composable
    fun EscanerQr(
        alLeer: (String) -> Unit,
        alFallar: (String) -> Unit,
        modificador: Modifier,
    )

    /** Cámara para la prueba de vida. */
    @Composable
    fun CamaraPruebaVida(
        procesador: ProcesadorPruebaVida,
        modificador: Modifier,
    )

    /** Cámara para la foto de referencia. El default usa la captura de
     *  documento. */
    @Composable
    fun CamaraReferencia(alCapturar: (ByteArray) -> Unit, alFallar: (String) -> Unit, modifier: Modifier) =
        CamaraDocumento(alCapturar, alFallar, modifier)

    /** Atiende el botón de regresar del sistema; el default no hace nada. */
    @Composable
    fun AlRegresar(habilitado: Boolean, alRegresar: () -> Unit) {
    }

    /**
     * Location lookup; every wait is capped by the maximoMs the caller passes.
     */
    val ubicacion: ProveedorUbicacion
    /**
     * Connectivity, observed through its enLinea StateFlow.
     */
    val red: MonitorRed

    /** Permisos contextuales del dispositivo (ver [GestorPermisos]). */
    val permisos: GestorPermisos

    /** Lector del wifi conectado (ver [LectorWifi]). */
    val wifi: LectorWifi

    /** Control de modo kiosco, o null si la plataforma no lo tiene. */
    val kiosco: ControlKiosco?
        get() = null

    /** Texto con las limitaciones de la plataforma, o null si no hay. */
    val limitaciones: String?
        get() = null

    /** Versión de la app instalada. */
    val versionApp: String

    /** Nombre de la app de cara a las personas. */
    val nombreApp: String

    /** Si el sistema usa horario de 24 horas. */
    fun formato24h(): Boolean

    /** Abre los ajustes del sistema para esta app. */
    fun abrirAjustesDeLaApp()

    /**
     * Dónde se baja la versión más reciente de la app, o null si el host no
     * la define (ver [urlActualizacion]).
     */
    val urlTienda: String?
        get() = null
}
