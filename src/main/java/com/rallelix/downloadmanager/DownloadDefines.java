/*
 * Holds only the nested result enum, and the private constructor keeps the class from being
 * instantiated. NO_ERROR is one of the codes, so success is a code too.
 */
package com.rallelix.downloadmanager;

/**
 * The downloader's result codes, reported through errorOccur.
 */
public final class DownloadDefines {
    private DownloadDefines() {}

    public enum RETURN_ERROR {
        UNKNOWN,
        NO_ERROR,
        MAL_FORMAT_FILE,
        NO_ENOUGH_MEMORY,
        USER_CANCEL,
        DEVICE_PATH_ERROR,
        NETWORK_TIMEOUT,
        NETWORK_ERROR,
        SECURITY,
        INCORRECT_FILE,
        INCORRECT_URL,
        IO_EXCEPTION
    }
}
