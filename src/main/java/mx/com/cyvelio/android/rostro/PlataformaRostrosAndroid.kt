/*
 * Decodes JPEG bytes into bitmaps capped at a given longest side, runs ML Kit face detection on
 * them and turns each face into a RostroDetectado alongside a copy of the image's ARGB pixels.
 * Separately, it maps a 3×112×112 float input to 128 numbers through an ONNX session that is
 * created lazily, once, only after the model file's SHA-256 fingerprint matches, with a Mutex
 * serializing both loading and every run. It also cuts out a region given as fractions of the
 * image, shrinks it and re-encodes it as JPEG. All work runs on Dispatchers.Default, and the Task
 * extension at the end turns ML Kit callbacks into suspension.
 */
package mx.com.cyvelio.android.rostro

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceLandmark

import java.io.ByteArrayOutputStream
import java.nio.FloatBuffer
import java.security.MessageDigest

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.max
import kotlin.math.roundToInt

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import mx.com.cyvelio.nucleo.rostro.AlineadorRostro
import mx.com.cyvelio.nucleo.rostro.Deteccion
import mx.com.cyvelio.nucleo.rostro.ImagenRostro
import mx.com.cyvelio.nucleo.rostro.PlataformaRostros
import mx.com.cyvelio.nucleo.rostro.Punto
import mx.com.cyvelio.nucleo.rostro.PuntosRostro
import mx.com.cyvelio.nucleo.rostro.Recorte
import mx.com.cyvelio.nucleo.rostro.RostroDetectado

/**
 * Implementación de [PlataformaRostros] sobre ML Kit (detección) y
 * ONNX Runtime (SFace).
 *
 * @property contexto Para leer el modelo desde los activos.
 */
public class PlataformaRostrosAndroid(private val contexto: Context) : PlataformaRostros {

    /**
     * Built from OPCIONES on first use and then reused by every detectar call.
     */
    private val detector by lazy { FaceDetection.getClient(OPCIONES) }

    /**
     * Stays null until the first vector call and is written only while candadoModelo is held.
     */
    private var sesion: OrtSession? = null
    private val candadoModelo = Mutex()

    /**
     * Face coordinates refer to the downscaled bitmap, not the original JPEG, so they line up with
     * the returned ImagenRostro; undecodable input yields null before ML Kit is reached.
     */
    override suspend fun detectar(jpeg: ByteArray, ladoMaximo: Int): Deteccion? =
        withContext(Dispatchers.Default) {
            val bitmap = decodificar(jpeg, ladoMaximo) ?: return@withContext null
            try {
                // Rotation 0 means the bitmap is analysed exactly as decoded.
                val caras = detector.process(InputImage.fromBitmap(bitmap, 0)).esperar()
                // One Int per pixel, row-major with stride equal to width; a 640×480 bitmap gives
                // 307,200 entries, read before the finally block recycles the bitmap.
                val pixeles = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixeles, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                Deteccion(
                    ImagenRostro(bitmap.width, bitmap.height, pixeles),
                    caras.map { aRostro(it) },
                )
            } finally {
                bitmap.recycle()
            }
        }

    override suspend fun vector(entrada: FloatArray): FloatArray =
        withContext(Dispatchers.Default) {
            // 3 × 112 × 112 = 37,632 floats; any other size fails with IllegalArgumentException
            // before the lock is taken.
            require(entrada.size == 3 * AlineadorRostro.LADO * AlineadorRostro.LADO) { "Entrada de tamaño inesperado" }
            // Holding the lock across loading and running means the model is loaded at most once
            // and the session never runs concurrently; if cargarModelo throws, sesion stays null
            // and the next call tries again.
            candadoModelo.withLock {
                val sesionLocal = sesion ?: cargarModelo().also { sesion = it }
                val tensor = OnnxTensor.createTensor(
                    OrtEnvironment.getEnvironment(), FloatBuffer.wrap(entrada), FORMA_ENTRADA
                )
                // Both the input tensor and the run result are closed when their blocks end,
                // releasing native memory.
                tensor.use {
                    sesionLocal.run(mapOf(sesionLocal.inputNames.first() to it)).use { salida ->
                        @Suppress("UNCHECKED_CAST")
                        val valores = (salida[0].value as Array<FloatArray>)[0]
                        check(valores.size == 128) { "El modelo dio ${valores.size} números" }
                        // copyOf hands back an array detached from the result object that is
                        // closed right after.
                        valores.copyOf()
                    }
                }
            }
        }

    override suspend fun recortar(jpeg: ByteArray, recorte: Recorte, ladoMaximo: Int): ByteArray? =
        withContext(Dispatchers.Default) {
            // Always decoded at up to 2048 on the longer side, whatever ladoMaximo is, so the
            // fractions are applied at that resolution.
            val original = decodificar(jpeg, LADO_DECODIFICAR_RECORTE) ?: return@withContext null
            // Fractions become pixels and are clamped so the rectangle stays inside the bitmap
            // with at least one pixel per side; at width 2000, x 0.25 gives 500 and ancho 0.9
            // gives 1800, cut to 2000 − 500 = 1500.
            val x = (recorte.x * original.width).roundToInt().coerceIn(0, original.width - 1)
            val y = (recorte.y * original.height).roundToInt().coerceIn(0, original.height - 1)
            val ancho = (recorte.ancho * original.width).roundToInt().coerceIn(1, original.width - x)
            val alto = (recorte.alto * original.height).roundToInt().coerceIn(1, original.height - y)
            val recortado = Bitmap.createBitmap(original, x, y, ancho, alto)
            val mayor = max(ancho, alto)
            // Shrinks the longer side to ladoMaximo keeping proportions with integer division;
            // 1000×600 with ladoMaximo 400 becomes 400×240.
            val final = if (mayor <= ladoMaximo) recortado else {
                Bitmap.createScaledBitmap(
                    recortado, ancho * ladoMaximo / mayor, alto * ladoMaximo / mayor, true
                )
            }
            try {
                ByteArrayOutputStream().use { salida ->
                    val ok = final.compress(Bitmap.CompressFormat.JPEG, CALIDAD_REFERENCIA, salida)
                    check(ok) { "No se pudo codificar el JPEG" }
                    salida.toByteArray()
                }
            } finally {
                // distinct avoids recycling one instance twice, since final is recortado when no
                // scaling happens and createBitmap can return original itself when the crop covers
                // it whole.
                listOf(original, recortado, final).distinct().forEach { it.recycle() }
            }
        }

    /** Carga el modelo, verificando primero su huella SHA-256. */
    private fun cargarModelo(): OrtSession {
        // The same bytes are hashed and handed to the session, so what is checked is exactly what
        // gets loaded.
        val bytes = contexto.assets.open(RUTA_MODELO).use { it.readBytes() }
        val firma = MessageDigest.getInstance("SHA-256").digest(bytes)
            .joinToString("") { "%02x".format(it) }
        check(firma == SHA256_MODELO) { "El modelo de comparación no es el esperado" }
        val opciones = OrtSession.SessionOptions().apply { setIntraOpNumThreads(2) }
        return OrtEnvironment.getEnvironment().createSession(bytes, opciones)
    }

    /**
     * Decodifica el JPEG usando muestreo del decodificador y lo reduce
     * para que su lado mayor no pase de [ladoMaximo].
     */
    private fun decodificar(jpeg: ByteArray, ladoMaximo: Int): Bitmap? {
        // This first pass only reads the dimensions without allocating pixels; if the data can't
        // be parsed the sizes stay non-positive and null is returned.
        val sondeo = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, sondeo)
        if (sondeo.outWidth <= 0 || sondeo.outHeight <= 0) return null
        var muestreo = 1
        // Doubles the sample size while one more halving still reaches ladoMaximo, so the decode
        // is not smaller than needed; for 4000 px and ladoMaximo 1000, 2000 ≥ 1000 gives 2, 1000 ≥
        // 1000 gives 4, 500 stops, so about 1000 px is decoded.
        while (max(sondeo.outWidth, sondeo.outHeight) / (muestreo * 2) >= ladoMaximo) {
            muestreo *= 2
        }
        val opciones = BitmapFactory.Options().apply {
            inSampleSize = muestreo
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        val decodificado = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size, opciones)
            ?: return null
        val mayor = max(decodificado.width, decodificado.height)
        // Otherwise the longer side is scaled exactly to ladoMaximo; 1500×1000 with 1000 becomes
        // 1000×666.
        if (mayor <= ladoMaximo) return decodificado
        val reducido = Bitmap.createScaledBitmap(
            decodificado, decodificado.width * ladoMaximo / mayor,
            decodificado.height * ladoMaximo / mayor, true
        )
        // The sampled bitmap is freed only after the scaled copy exists.
        decodificado.recycle()
        return reducido
    }

    private fun aRostro(face: Face): RostroDetectado {
        val cuadro = face.boundingBox
        val ojoIzquierdo = puntoLandmark(face, FaceLandmark.LEFT_EYE)
        val ojoDerecho = puntoLandmark(face, FaceLandmark.RIGHT_EYE)
        val baseNariz = puntoLandmark(face, FaceLandmark.NOSE_BASE)
        val comisuraIzquierda = puntoLandmark(face, FaceLandmark.MOUTH_LEFT)
        val comisuraDerecha = puntoLandmark(face, FaceLandmark.MOUTH_RIGHT)
        // Solo hay puntos si el detector dio los cinco.
        val puntos = if (ojoIzquierdo != null && ojoDerecho != null && baseNariz != null &&
            comisuraIzquierda != null && comisuraDerecha != null
        ) {
            PuntosRostro(ojoIzquierdo, ojoDerecho, baseNariz, comisuraIzquierda, comisuraDerecha)
        } else {
            null
        }
        // The box is stored as position plus size; the eye probabilities are passed through as ML
        // Kit gives them and may be null when it could not classify them.
        return RostroDetectado(
            cuadro.left.toFloat(), cuadro.top.toFloat(),
            cuadro.width().toFloat(), cuadro.height().toFloat(),
            face.headEulerAngleX,
            face.headEulerAngleY,
            face.headEulerAngleZ,
            face.leftEyeOpenProbability,
            face.rightEyeOpenProbability,
            puntos,
        )
    }

    public companion object {
        /** Ruta del modelo en los activos. */
        public const val RUTA_MODELO: String = "rostro/face_recognition_sface_2021dec.onnx"

        /** Huella SHA-256 esperada del modelo. */
        public const val SHA256_MODELO: String =
            "0ba9fbfa01b5270c96627c4ef784da859931e02f04419c829e83484087c34e79"

        /**
         * Forma del tensor de entrada: un recorte de 112 píxeles con tres canales.
         */
        private val FORMA_ENTRADA = longArrayOf(1, 3, AlineadorRostro.LADO.toLong(), AlineadorRostro.LADO.toLong())

        /** Lado máximo con que se decodifica la imagen antes de recortarla. */
        private const val LADO_DECODIFICAR_RECORTE = 2048

        /** Calidad JPEG de los recortes. */
        private const val CALIDAD_REFERENCIA = 90

        // Detección precisa, con puntos del rostro y clasificación de ojos, sin contornos.
        private val OPCIONES = FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
            .setContourMode(FaceDetectorOptions.CONTOUR_MODE_NONE)
            .setMinFaceSize(0.1f)
            .build()

        /**
         * Yields null when ML Kit did not locate that landmark, which makes aRostro drop all
         * points.
         */
        private fun puntoLandmark(face: Face, tipo: Int): Punto? =
            face.getLandmark(tipo)?.position?.let { Punto(it.x, it.y) }
    }
}

/**
 * Suspende hasta que la tarea termine, con su resultado o su error.
 */
internal suspend fun <T> Task<T>.esperar(): T =
    suspendCancellableCoroutine { emitir ->
        addOnSuccessListener { resultado -> emitir.resume(resultado) }
        // A failed task resumes the caller by throwing its exception.
        addOnFailureListener { emitir.resumeWithException(it) }
        // A task that is cancelled cancels the waiting coroutine instead of resuming it with a
        // value.
        addOnCanceledListener {
            emitir.cancel(CancellationException("La tarea fue cancelada"))
        }
    }
