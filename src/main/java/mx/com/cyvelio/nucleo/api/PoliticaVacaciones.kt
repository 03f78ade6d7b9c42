package mx.com.cyvelio.nucleo.api

import kotlinx.serialization.Serializable

/** Política de vacaciones del negocio; la app no usa su contenido. */
@Serializable
class PoliticaVacaciones
