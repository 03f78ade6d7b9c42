package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAlertas

/** Lambdas extraídas del renderizado de pantallas/patron. */
private class DetalleAlertaCambiarNota(private val modelo: ModeloAlertas) : (String) -> Unit { override fun invoke(nota: String) = modelo.cambiarNota(nota) }
