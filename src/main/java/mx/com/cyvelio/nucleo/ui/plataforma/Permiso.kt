/*
 * The device permissions that GestorPermisos can check and request.
 */
package mx.com.cyvelio.nucleo.ui.plataforma

/**
 * Permisos contextuales del dispositivo que la app puede pedir.
 */
enum class Permiso {
    UBICACION,
    CAMARA,
    NOTIFICACIONES,
}
