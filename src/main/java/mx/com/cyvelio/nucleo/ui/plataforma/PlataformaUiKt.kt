@file:JvmName("PlataformaUiKt")

package mx.com.cyvelio.nucleo.ui.plataforma

import mx.com.cyvelio.nucleo.api.AppDesactualizada

/**
 * Destino del botón de actualizar: la [PlataformaUi.urlTienda] del host si
 * la define; si no, la `urlDescarga` del aviso; y si tampoco, una URL por
 * defecto.
 */
fun urlActualizacion(urlTienda: String?, aviso: AppDesactualizada): String =
    urlTienda
        ?: aviso.urlDescarga
        ?: "https://tienda.example/descargas/app.apk"
