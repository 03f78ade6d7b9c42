package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHoy

/** Referencia a [ModeloHoy.actualizar] como lambda sin receptor. */
private fun actualizarModeloRef(modelo: ModeloHoy): () -> Unit = modelo::actualizar
