package mx.com.cyvelio.nucleo;

/** Tabla de recursos (vacía) del módulo núcleo. */
public final class R {
    private R() {}
}
