package mx.com.cyvelio.nucleo.ui.pantallas.patron

/** Lambdas extraídas del renderizado de pantallas/patron. */
private class PantallaAlertasItemsType2(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = contentType.invoke(items[index]) }
