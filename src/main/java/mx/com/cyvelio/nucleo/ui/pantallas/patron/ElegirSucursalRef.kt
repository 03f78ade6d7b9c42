package mx.com.cyvelio.nucleo.ui.pantallas.patron

import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloHoy

/** Referencia a [ModeloHoy.elegirSucursal] como lambda sin receptor. */
private fun elegirSucursalRef(modelo: ModeloHoy): (String) -> Unit = modelo::elegirSucursal
