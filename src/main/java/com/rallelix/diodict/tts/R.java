package com.rallelix.diodict.tts;

public final class R {
    private R() { }

    public static final class string {
        public static final int app_name = 0x7f12001e;
        private string() {}
    }
}
