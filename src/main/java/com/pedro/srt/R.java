package com.pedro.srt;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int sync_icon = 2131034219;
        public static int file_search_icon = 2131034196;
    }
}
