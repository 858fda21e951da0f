package com.rallelix.downloadmanager;

/**
 * Where one downloaded file goes: a base folder (ending with a separator) and the file's path under it.
 */
public class DownloadFilePathInfo {
    private final String downloadBasePath;
    private final String filePath;

    /**
     * Nothing is checked or changed here, so a caller must pass a base path that already ends with
     * its separator.
     */
    public DownloadFilePathInfo(String downloadBasePath, String filePath) {
        this.downloadBasePath = downloadBasePath;
        this.filePath = filePath;
    }

    public String getDownloadBasePath() {
        return downloadBasePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
