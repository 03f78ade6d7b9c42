package mx.com.cyvelio.android;

/** Tabla de recursos de la app. */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int azul_marca = 2131099677;
        public static int fondo_claro = 2131099710;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 2131230836;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689502;
    }

    public static final class style {
        private style() {}
        public static int Tema_Cyvelio = 2131755200;
    }

    public static final class xml {
        private xml() {}
        public static int admin_kiosco = 2131886080;
        public static int network_security_config = 2131886081;
        public static int reglas_extraccion = 2131886082;
        public static int reglas_respaldo = 2131886083;
    }
}
