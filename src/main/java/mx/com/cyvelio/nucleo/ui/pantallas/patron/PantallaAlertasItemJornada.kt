package mx.com.cyvelio.nucleo.ui.pantallas.patron

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import mx.com.cyvelio.nucleo.patron.AlertaJornada

/** Lambdas extraídas del renderizado de pantallas/patron. */
private class PantallaAlertasItemJornada(private val items: List<AlertaJornada>) { @Composable fun LazyItemScope.Item(i: Int) { val q = items[i]; TarjetaJornada(q) } }
