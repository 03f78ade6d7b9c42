package mx.com.cyvelio.nucleo.rostro

/** Referencias faciales de un empleado */
class CandidatoRostro(val empleadoId: String, val referencia: VectoresReferencia)
