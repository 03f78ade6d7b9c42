/*
 * Binds a camera preview and one extra use case to a lifecycle owner. The binding happens once the
 * process camera provider resolves, on the main executor, and the session records what it bound so
 * cerrar can unbind exactly those. The companion builds the preview view and an analysis use case
 * for the caller to pass to abrir. The caller hands that analyzer hilo as its executor. The
 * volatile cerrada flag links the two paths: once cerrar has run, a provider future that completes
 * later binds nothing.
 */
package mx.com.cyvelio.android.camara

import android.content.Context
import android.util.Size
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.core.resolutionselector.ResolutionSelector
import androidx.camera.core.resolutionselector.ResolutionStrategy
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Ciclo de vida de la cámara, vinculado a un [LifecycleOwner]. Liga vista previa + un caso
 * de uso (análisis o captura) mediante `bindToLifecycle`.
 */
class SesionCamara(
    private val contexto: Context,
    private val ciclo: LifecycleOwner,
) {
    /** Hilo dedicado al análisis de imágenes; no es el hilo de UI. */
    val hilo: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Written only on the main executor after a successful bind, so until then it is null and
     * casos is empty.
     */
    private var proveedor: ProcessCameraProvider? = null
    private var casos: List<UseCase> = emptyList()
    /**
     * Volatile so that a write from cerrar on any thread is seen by the listener running on the
     * main executor.
     */
    @Volatile
    private var cerrada = false

    /**
     * Vincula la vista previa y el [caso] adicional al [ciclo]. No hace nada si la sesión
     * ya se cerró.
     */
    fun abrir(
        selector: CameraSelector,
        vista: PreviewView,
        caso: UseCase,
        alFallar: (Exception) -> Unit,
    ) {
        val futuro = ProcessCameraProvider.getInstance(contexto)
        futuro.addListener({
            // Stops a provider that resolves after cerrar from binding use cases to a closed
            // session whose analyzer thread is already shut down.
            if (cerrada) return@addListener
            try {
                val p = futuro.get()
                val previa = Preview.Builder().build().also {
                    it.setSurfaceProvider(vista.surfaceProvider)
                }
                // Clears every use case on the shared process provider, not only this session's,
                // so the new preview and caso start from an empty binding.
                p.unbindAll()
                p.bindToLifecycle(ciclo, selector, previa, caso)
                proveedor = p
                casos = listOf(previa, caso)
            } catch (e: Exception) {
                // Errors from get() or bindToLifecycle land here, and proveedor and casos keep
                // their previous values.
                alFallar(e)
            }
        }, ContextCompat.getMainExecutor(contexto))
    }

    /** Desvincula los casos vinculados y cierra el hilo del analizador. */
    fun cerrar() {
        cerrada = true
        // Unbinds only the recorded pair. If abrir never completed, proveedor is null and nothing
        // is unbound.
        proveedor?.unbind(*casos.toTypedArray())
        // shutdown rejects new analysis tasks but does not interrupt one already running.
        hilo.shutdown()
    }

    companion object {
        /** Vista previa con escalado FILL_CENTER y modo COMPATIBLE. */
        fun vistaPrevia(contexto: Context): PreviewView = PreviewView(contexto).apply {
            // FILL_CENTER fills the view and crops the overflow while keeping the frame's aspect
            // ratio.
            scaleType = PreviewView.ScaleType.FILL_CENTER
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }

        /**
         * `[ImageAnalysis]` configurado a la resolución pedida y `KEEP_ONLY_LATEST`.
         */
        fun analisis(ancho: Int, alto: Int): ImageAnalysis = ImageAnalysis.Builder()
            .setResolutionSelector(
                ResolutionSelector.Builder()
                    .setResolutionStrategy(
                        ResolutionStrategy(
                            Size(ancho, alto),
                            ResolutionStrategy.FALLBACK_RULE_CLOSEST_HIGHER_THEN_LOWER,
                        ),
                    )
                    .build(),
            )
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
    }
}
