/*
 * Builds Cyvelio's push notifications on the single channel and reads their destination back.
 * crearCanal registers the channel that mostrar posts to. mostrar copies the CLAVES fields of a
 * message into the tap intent, and destino rebuilds the same key map from the intent that opened
 * MainActivity, so DestinoAviso.de parses identical data on both ends.
 */
package mx.com.cyvelio.android.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import mx.com.cyvelio.android.MainActivity
import mx.com.cyvelio.android.R
import mx.com.cyvelio.nucleo.push.DestinoAviso

/**
 * Canal y creación de los avisos push de Cyvelio.
 */
object Avisos {

    /**
     * Channel id shared by crearCanal and the builder in mostrar, so both must use the same value.
     */
    const val CANAL = "avisos"

    // Los campos del mensaje que se copian al intent; destino() reconstruye
    // el mismo mapa para leer ese intent.
    val CLAVES = listOf(
        "tipo", "semana_inicio", "ajuste_id", "aclaracion_id",
        "notificacion_id", "clase", "solicitud_id", "estado", "nivel",
        "ausencia_id",
    )

    fun crearCanal(contexto: Context) {
        val canal = NotificationChannel(
            CANAL,
            "Avisos de tu semana, ajustes y solicitudes",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description =
                "Resumen semanal para confirmar, ajustes propuestos, " +
                    "respuestas a tus aclaraciones y solicitudes de " +
                    "vacaciones, permisos e incapacidades."
        }
        // If the system service is missing, the safe call skips registration. Re-registering an
        // existing id updates the name and description but keeps the importance the user chose.
        contexto.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(canal)
    }

    /**
     * Muestra la notificación de un mensaje recibido en el canal "avisos".
     * Solo se muestra si el mensaje lleva destino de app y, en Android 13+,
     * si el permiso POST_NOTIFICATIONS está concedido; tocarla abre Cyvelio
     * con los datos del destino.
     */
    fun mostrar(
        contexto: Context,
        titulo: String?,
        cuerpo: String?,
        datos: Map<String, String>,
        etiqueta: String?,
    ) {
        // Messages that DestinoAviso.de rejects are dropped before any permission check or intent
        // is built.
        if (DestinoAviso.de(datos) == null) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                contexto, Manifest.permission.POST_NOTIFICATIONS,
            ) != PackageManager.PERMISSION_GRANTED
        ) return

        val intent = Intent(contexto, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            )
            // Only keys present in the message become extras, so the intent carries at most the
            // CLAVES fields.
            CLAVES.forEach { clave -> datos[clave]?.let { putExtra(clave, it) } }
        }
        // The tag wins, then notificacion_id, then the title, then an empty string. For example, a
        // null tag and notificacion_id "n7" give "n7". Its hashCode is both the PendingIntent
        // request code and the notification id, so a later message with the same key replaces this
        // notification and its extras.
        val idNotificacion = etiqueta ?: datos["notificacion_id"] ?: (titulo ?: "")
        val pendiente = PendingIntent.getActivity(
            contexto,
            idNotificacion.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notificacion = NotificationCompat.Builder(contexto, CANAL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setColor(ContextCompat.getColor(contexto, R.color.azul_marca))
            .setContentTitle(titulo ?: "Cyvelio")
            .setContentText(cuerpo)
            .setStyle(NotificationCompat.BigTextStyle().bigText(cuerpo))
            .setAutoCancel(true)
            .setContentIntent(pendiente)
            .build()
        // Si el permiso falta al notificar, el aviso se descarta sin fallar.
        try {
            NotificationManagerCompat.from(contexto)
                .notify(etiqueta, idNotificacion.hashCode(), notificacion)
        } catch (_: SecurityException) {
        }
    }

    /** El destino empaquetado en el intent que abrió Cyvelio, o nulo. */
    fun destino(intent: Intent?): DestinoAviso? {
        val extras = intent?.extras ?: return null
        // Keys missing from the extras are left out, which DestinoAviso.de reads as absent.
        val datos = CLAVES.mapNotNull { clave -> extras.getString(clave)?.let { clave to it } }.toMap()
        return DestinoAviso.de(datos)
    }
}
