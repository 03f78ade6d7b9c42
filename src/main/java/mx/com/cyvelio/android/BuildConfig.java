package mx.com.cyvelio.android;

/** Constantes de compilación. */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "mx.com.cyvelio.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.3.7";
  public static final int VERSION_CODE = 14;

  // URL base del backend (sin /api).
  public static final String API_URL = "https://api.ejemplo.example";
  // Nombre de la app y número de proyecto de Play Integrity.
  public static final String NOMBRE_APP = "Cyvelio";
  public static final long PLAY_INTEGRITY_PROYECTO = 0L;
  // Indica si FCM está configurado.
  public static final boolean FCM_CONFIGURADO = false;
}
