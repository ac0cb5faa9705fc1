package lol.rproject.rvpn;

public final class R {
        public static final class drawable {
                public static final int notification_icon = 0x7f010000;
                public static final int rvpn_icon = 0x7f010001;
        }

        public static final class style {
                public static final int RvpnTheme = 0x7f020000;
        }
}
