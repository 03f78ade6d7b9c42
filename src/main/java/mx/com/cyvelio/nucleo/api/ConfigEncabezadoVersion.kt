/*
 * Holds a mutable app version that stays null until a caller assigns one.
 */
package mx.com.cyvelio.nucleo.api

/**
 * Configuración con la versión de la app.
 */
class ConfigEncabezadoVersion {
    var version: VersionApp? = null
}
