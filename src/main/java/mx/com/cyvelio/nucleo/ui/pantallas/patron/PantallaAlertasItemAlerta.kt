package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mx.com.cyvelio.nucleo.patron.ItemChecada
import mx.com.cyvelio.nucleo.ui.modelos.patron.EstadoNegocio
import mx.com.cyvelio.nucleo.ui.modelos.patron.ModeloAlertas

/** Lambdas extraídas del renderizado de pantallas/patron. */
private class PantallaAlertasItemAlerta(private val items: List<ItemChecada>, private val negocio: EstadoNegocio?, private val formato24h: Boolean, private val modelo: ModeloAlertas) { @Composable fun LazyItemScope.Item(i: Int) { val a = items[i]; TarjetaAlerta(a, negocio, formato24h) { modelo.abrir(a) } } }
