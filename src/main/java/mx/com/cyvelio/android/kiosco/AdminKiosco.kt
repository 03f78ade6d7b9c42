package mx.com.cyvelio.android.kiosco

import android.app.admin.DeviceAdminReceiver

/**
 * Receptor de administración de dispositivo.
 *
 * Identifica a la app como administradora cuando es *propietaria del
 * dispositivo* (Device Owner), para poder permitirle el modo de bloqueo de
 * tareas.
 */
class AdminKiosco : DeviceAdminReceiver()
