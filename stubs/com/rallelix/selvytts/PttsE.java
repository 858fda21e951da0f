/*
 * Stand-in for PttsE, the Selvy TTS engine (com.rallelix.selvytts), a proprietary native engine that
 * is not available here. Plain Java with the members SelvyTTSManager calls. It makes no sound: an
 * utterance "plays" for a time that grows with the length of its text, PTTS_GetPlaybackStatus reports
 * 1 meanwhile, and at its end the listener's onFinish is called once (on the engine's own thread).
 * PTTS_StopTTS ends it without onFinish. A language can be loaded only from an existing folder, and
 * nothing works before an OEM key is set and the engine initialised.
 */
package com.rallelix.selvytts;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PttsE {
    /** Playing time of an utterance: a fixed part plus a part per character. */
    private static final long BASE_MS = 150;
    private static final long PER_CHAR_MS = 80;

    private String oemKey;
    private boolean initialized;
    private final Map<Integer, String> loaded = new HashMap<>();
    private OnPttsStatusListener listener;
    private volatile int playbackStatus;
    private Thread player;
    private int utterance;

    /** 1 when a key is given, 0 otherwise. */
    public int PTTS_SetOemKey(String key) {
        if (key == null || key.isEmpty()) return 0;
        oemKey = key;
        return 1;
    }

    public int PTTS_Initialize() {
        if (oemKey == null) return -1;
        initialized = true;
        return 0;
    }

    public void setOnPttsStatusListener(OnPttsStatusListener listener) {
        this.listener = listener;
    }

    /** lang: 0 Korean, 1 English, 2 Chinese, 3 Japanese; path: that language's voice folder. */
    public synchronized int PTTS_LoadEngine(int lang, String path, int flag) {
        if (!initialized) return -1;
        if (lang < 0 || lang > 3) return -2;
        if (path == null || !new File(path).isDirectory()) return -3;
        loaded.put(lang, path);
        return 0;
    }

    public synchronized int PTTS_UnLoadEngine(int lang) {
        return loaded.remove(lang) != null ? 0 : -1;
    }

    /** Starts an utterance, ending one still playing (without its onFinish). */
    public synchronized int PTTS_PlayTTS(String text, String pron, int lang, int speaker) {
        if (!initialized) return -1;
        if (!loaded.containsKey(lang)) return -2;
        if (text == null || text.trim().isEmpty()) return -3;
        PTTS_StopTTS();
        final int id = ++utterance;
        final long duration = BASE_MS + PER_CHAR_MS * text.trim().codePointCount(0, text.trim().length());
        playbackStatus = 1;
        player = new Thread(() -> {
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                return;
            }
            OnPttsStatusListener l;
            synchronized (PttsE.this) {
                if (id != utterance || playbackStatus != 1) return;
                playbackStatus = 0;
                player = null;
                l = listener;
            }
            if (l != null) l.onFinish();
        }, "PttsE-play");
        player.setDaemon(true);
        player.start();
        return 0;
    }

    /** 1 while an utterance plays, else 0. */
    public int PTTS_GetPlaybackStatus() {
        return playbackStatus;
    }

    public synchronized int PTTS_StopTTS() {
        playbackStatus = 0;
        utterance++;
        if (player != null) {
            player.interrupt();
            player = null;
        }
        return 0;
    }

    public synchronized int PTTS_UnInitialize() {
        PTTS_StopTTS();
        loaded.clear();
        initialized = false;
        return 0;
    }
}
