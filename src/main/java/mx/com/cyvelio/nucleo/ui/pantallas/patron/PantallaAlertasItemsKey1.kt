package mx.com.cyvelio.nucleo.ui.pantallas.patron

/** Lambdas extraídas del renderizado de pantallas/patron. */
private class PantallaAlertasItemsKey1(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int): Any? = key.invoke(items[index]) }
