/*
 * Stores plain strings in a private preferences file, unencrypted.
 */
package mx.com.cyvelio.nucleo.almacen

import android.content.Context

/** [AlmacenPreferencias] sobre SharedPreferences del contexto de la app. */
class PreferenciasAndroid(contexto: Context) : AlmacenPreferencias {
    private val prefs = contexto.getSharedPreferences("cyvelio.preferencias", Context.MODE_PRIVATE)

    override fun leer(clave: String): String? = prefs.getString(clave, null)

    override fun guardar(clave: String, valor: String?) {
        val editor = prefs.edit()
        if (valor == null) editor.remove(clave) else editor.putString(clave, valor)
        // apply updates memory at once and writes to disk in the background, so guardar returns
        // before the disk write and reports no failure.
        editor.apply()
    }
}
