package uk.ixnovel.poc.radio.watch;

/**
 * Resource identifiers referenced by the package.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f04001d;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;

        private string() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0b0000;

        private xml() {}
    }
}
