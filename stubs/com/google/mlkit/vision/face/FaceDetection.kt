/*
 * Stand-in for ML Kit face detection (com.google.mlkit:face-detection), which no registry here
 * serves in any version. It holds only the classes and members the app calls, under ML Kit's own
 * names and constant values, and its detector finds no face: every process call completes at once
 * with an empty list. Replace this file with the real library where it can be had.
 */
package com.google.mlkit.vision.face

import android.graphics.PointF
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

/** Punto de entrada: da un detector con las opciones pedidas. */
object FaceDetection {
    fun getClient(options: FaceDetectorOptions): FaceDetector = SinRostros
}

/** Detector de rostros de una imagen. */
interface FaceDetector : Closeable {
    fun process(image: InputImage): Task<List<Face>>
}

/** El detector del suplente: nunca encuentra un rostro. */
private object SinRostros : FaceDetector {
    override fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(emptyList())

    override fun close() {}
}

/** Opciones del detector; el suplente las guarda sin usarlas. */
class FaceDetectorOptions private constructor(
    val performanceMode: Int,
    val landmarkMode: Int,
    val classificationMode: Int,
    val contourMode: Int,
    val minFaceSize: Float,
) {
    class Builder {
        private var performanceMode = PERFORMANCE_MODE_FAST
        private var landmarkMode = LANDMARK_MODE_NONE
        private var classificationMode = CLASSIFICATION_MODE_NONE
        private var contourMode = CONTOUR_MODE_NONE
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = apply { performanceMode = mode }
        fun setLandmarkMode(mode: Int) = apply { landmarkMode = mode }
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setContourMode(mode: Int) = apply { contourMode = mode }
        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun build() = FaceDetectorOptions(performanceMode, landmarkMode, classificationMode, contourMode, minFaceSize)
    }

    companion object {
        const val LANDMARK_MODE_NONE = 1
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
        const val PERFORMANCE_MODE_FAST = 1
        const val PERFORMANCE_MODE_ACCURATE = 2
    }
}

/** Un rostro detectado: su recuadro, los giros de la cabeza, los ojos y sus puntos. */
class Face(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    private val landmarks: Map<Int, FaceLandmark> = emptyMap(),
) {
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks[landmarkType]
}

/** Un punto del rostro (ojo, base de la nariz, comisura) en coordenadas de la imagen. */
class FaceLandmark(val landmarkType: Int, val position: PointF) {
    companion object {
        const val LEFT_EYE = 4
        const val MOUTH_LEFT = 5
        const val NOSE_BASE = 6
        const val RIGHT_EYE = 10
        const val MOUTH_RIGHT = 11
    }
}
