package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAlertas

/** Lambdas extraídas del renderizado de pantallas/patron. */
private class PantallaAlertasRecargar(private val modelo: ModeloAlertas) : () -> Unit { override fun invoke() = modelo.recargar() }
