package mx.com.cyvelio.nucleo.ui.pantallas.patron

/** Lambdas extraídas del renderizado de pantallas/patron. */
private object PantallaAlertasItemsNull1 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
