/*
 * Downloads HTTPS files to local paths and totals their sizes on one background worker thread,
 * reporting results through callbacks. Each public request becomes a task that is recorded in
 * tasks, and its runnable goes to a single-thread executor, so tasks run one at a time in
 * submission order. A file task opens each connection, follows redirects, then streams the body
 * into the local file while reporting byte progress; a size task sums Content-Length values and
 * checks free storage. Pausing sets a static flag, marks recorded tasks cancelled and interrupts
 * the worker. Every callback runs on the worker thread.
 */
package com.rallelix.downloadmanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.webkit.URLUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Downloader {
    /**
     * Static, so one pause affects tasks of every Downloader instance; only getTotalContentSize
     * clears it, so a download started after pauseDownload reports USER_CANCEL until
     * getTotalContentSize is called.
     */
    private static boolean paused = false;
    private Context context = null;
    private ThreadPoolExecutor executor = null;
    /**
     * Every submitted task is kept here so pauseDownload can mark each one cancelled; entries are
     * removed only by cancelAllTasks.
     */
    private final ArrayList<DownloadTask> tasks = new ArrayList<>();


    /**
     * Returns -1 when there is nothing to query and 0 once a query is queued; the real total
     * arrives later through callback.notifyTotalSize.
     */
    public long getTotalContentSize(ArrayList<String> url, DownloadSizeCallback callback){
        long size = -1;
        resume();
        if (url != null && !url.isEmpty()) {
            submitTask(new SizeQueryTask(url, callback));
            size = 0;
        }
        return size;
    }

    /**
     * Sets paused first, so a running task stops at its next check, then cancels recorded tasks
     * and interrupts the worker; queued tasks that never started get no callback at all.
     */
    public void pauseDownload() {
        pause();
        shutdownExecutor();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * A null callback or an empty map is ignored silently, with no error reported.
     */
    public void startDownload(HashMap<String, DownloadFilePathInfo> filePaths, DownloadDataCallback callback) {
        if (callback == null || filePaths == null || filePaths.isEmpty()) {
            return;
        }
        submitTask(new FileDownloadTask(filePaths, callback));
    }


    private void resume() {
        paused = false;
    }

    /**
     * False both when the file is missing and when deletion fails; callers ignore the result.
     */
    private boolean deleteFile(String filePath) {
        File file = new File(filePath);
        return file.exists() && file.delete();
    }

    /**
     * Nulling executor lets ensureExecutor build a fresh pool on the next submission, since a
     * shut-down ThreadPoolExecutor rejects new work.
     */
    private void shutdownExecutor() {
        if (executor != null && !executor.isShutdown()) {
            cancelAllTasks();
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * ensureExecutor must run first because pauseDownload leaves executor null.
     */
    private void submitTask(DownloadTask task) {
        if (task != null) {
            ensureExecutor();
            tasks.add(task);
            executor.execute(task.getRunnable());
        }
    }

    // Opens a connection with connect and read timeouts set; null on failure
    private HttpURLConnection openConnection(String urlString) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Set timeouts
            if (conn != null) {
                // Values are milliseconds: 7 seconds to connect and 15 seconds of read silence; a
                // stalled read throws SocketTimeoutException, which file downloads map to
                // NETWORK_TIMEOUT.
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(15000);
            }
        } catch (IOException e) {
        }
        // A malformed URL is also an IOException, so it yields null here; no request is sent until
        // a caller reads the response.
        return conn;
    }

    /**
     * Returns -1 without a context, so with no context set, the free-space checks in both tasks
     * fail for any size of zero or more.
     */
    private long getAvailableStorage(Context context) {
        if (context == null) {
            return -1;
        }
        File internalFilesDir = context.getExternalFilesDir(null);
        StatFs statFs = new StatFs(internalFilesDir.getPath());
        return statFs.getAvailableBytes();
    }

    private void ensureExecutor() {
        if (executor == null) {
            BlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
            // Core and maximum size are both one with an unbounded queue, so tasks run strictly
            // one after another and submission never blocks; the one-second keep-alive does not
            // apply to the core thread.
            executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, queue);
        }
    }

    /**
     * Returns true only when it created missing directories; an existing or absent parent gives
     * false, and callers ignore the result.
     */
    private boolean createParentDirs(String file) {
        File parent = new File(file).getParentFile();
        if (parent != null && !parent.exists()) return parent.mkdirs();
        return false;
    }

    private HttpURLConnection followRedirects(HttpURLConnection conn) throws IOException {
        boolean redirect;
        final int MAX_REDIRECTS = 5;
        int redirects = 0;
        do {
            // HttpURLConnection follows same-protocol redirects by itself; this loop handles the
            // ones it leaves, such as a switch between http and https.
            conn.setInstanceFollowRedirects(true);
            // getResponseCode sends the request, so any Range header must already be set before
            // this method is called.
            int status = conn.getResponseCode();
            redirect = false;

            // 3xx redirects up to 307, except 304 (not modified) and 306 (unused)
            if (status >= HttpURLConnection.HTTP_MULT_CHOICE &&
                    status <= 307 &&
                    status != HttpURLConnection.HTTP_NOT_MODIFIED && status != 306) {

                URL originalUrl = conn.getURL();
                String location = conn.getHeaderField("Location");

                URL target = null;
                if (location != null) {
                    // A relative Location such as a bare path is resolved against the scheme and
                    // host of the URL that answered.
                    target = new URL(originalUrl, location);
                }
                conn.disconnect();
                // Redirect counts 0 through 4 pass, so at most five hops are followed; a sixth
                // redirect, a missing Location or a non-HTTP(S) target all raise
                // SecurityException.
                if (target == null ||
                        (!target.getProtocol().equals("http") && !target.getProtocol().equals("https")) ||
                        redirects >= MAX_REDIRECTS) {
                    throw new SecurityException("illegal URL redirect");
                }

                // The new connection is opened but not connected; getResponseCode on the next loop
                // pass sends it.
                conn = (HttpURLConnection) target.openConnection();
                redirects++;
                redirect = true;
            }
        } while (redirect);
        return conn;
    }

    private void cancelAllTasks() {
        // Tasks are marked cancelled only when an executor exists, but the list is cleared either
        // way.
        if (executor != null) {
            for (DownloadTask task : tasks) {
                if (task != null) {
                    task.cancel();
                }
            }
        }
        tasks.clear();
    }

    private void pause() {
        paused = true;
    }

    public interface DownloadDataCallback {
        void notifyDownloadProgress(long current, long total);
        void completeDownload(DownloadFileInfo CompletedFileInfo);
        void errorOccur(DownloadDefines.RETURN_ERROR errorCode);
    }

    public interface DownloadSizeCallback {
        void notifyTotalSize(long totalSize);
        void errorOccur(DownloadDefines.RETURN_ERROR errorCode);
    }

    /**
     * Result of one file download, filled by downloadRange and downloadFile; the private setters
     * are reachable only from the enclosing Downloader.
     */
    public static class DownloadFileInfo {
        private String fileName = null;
        /**
         * Stays UNKNOWN when no step sets it, e.g. when openConnection returns null, so execute
         * then reports UNKNOWN as the error.
         */
        private DownloadDefines.RETURN_ERROR errorCode = DownloadDefines.RETURN_ERROR.UNKNOWN;
        private DownloadFilePathInfo downloadUrlInfo;
        /**
         * Holds startOffset plus the response's Content-Length, so a fresh download with an
         * unknown length of -1 records -1.
         */
        private int contentSize = 0;
        private int currentOffset = 0;
        private boolean success = false;

        private DownloadDefines.RETURN_ERROR getErrorCode() {return errorCode;}
        private void setContentSize(int size) {contentSize = size;}
        private void setCurrentOffset(int offset) {currentOffset = offset;}
        private void setDownloadUrlInfo(DownloadFilePathInfo info) {downloadUrlInfo = info;}
        private void setErrorCode(DownloadDefines.RETURN_ERROR errorCode) {this.errorCode = errorCode;}
        private void setFileName(String fileName) {
            this.fileName = fileName;
        }
        private void setSuccess(boolean flag) {success = flag;}

        public int getContentSize() {return contentSize;}
        public int getCurrentOffSet() {return currentOffset;}
        public DownloadFilePathInfo getDownloadUrlInfo() {return downloadUrlInfo;}
        public String getFileName() {return fileName;}
        public boolean getSUCCESS() {return success;}
    }


    abstract static class DownloadTask {
        /**
         * Tasks run on the executor thread via getRunnable; finalize removes any pending post of
         * that runnable from this main-looper handler.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                execute();
            }
        };

        public Runnable getRunnable() {
            return runnable;
        }

        protected abstract void execute();
        abstract void cancel();

        @Override
        protected void finalize() {
            handler.removeCallbacks(runnable);
        }
    }

    // File download task
    private class FileDownloadTask extends DownloadTask {
        /**
         * Maps each source URL to where its file is saved; iteration follows HashMap key order,
         * which is not insertion order.
         */
        private final HashMap<String, DownloadFilePathInfo> filePaths;
        private final DownloadDataCallback callback;
        /**
         * Checked only before each file, so a file already in progress is stopped by the worker's
         * interrupt, not by this flag.
         */
        private boolean cancelled = false;

        FileDownloadTask(HashMap<String, DownloadFilePathInfo> filePaths, DownloadDataCallback callback) {
            this.filePaths = filePaths;
            this.callback = callback;
        }
        private void notifyError(DownloadDataCallback callback, DownloadDefines.RETURN_ERROR errorCode) {
            if (callback != null) {
                callback.errorOccur(errorCode);
            }
        }
        /**
         * Streams the body into localPath starting at startOffset; errorCode becomes NO_ERROR only
         * after the stream ends without an exception, and each exit through the try closes the
         * file, the stream and the connection.
         */
        private DownloadFileInfo downloadRange(HttpURLConnection conn, String localPath, long startOffset) {
            DownloadFileInfo downloadInfo = new DownloadFileInfo();
            RandomAccessFile raf = null;
            InputStream in = null;
            BufferedOutputStream bufferedOutputStream = null;
            int bytesRead;
            int current = (int)startOffset;

            downloadInfo.setFileName(localPath);
            downloadInfo.setCurrentOffset(current);
            // Example: resuming at 1000 with a 4000-byte Content-Length records 5000 as the size.
            downloadInfo.setContentSize((int)(startOffset + conn.getContentLength()));
            downloadInfo.setSuccess(false);

            // An HTML content type is treated as a wrong file; this return happens before the try,
            // so downloadFile's finally disconnects instead.
            if (isHtmlResponse(conn)) {
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.MAL_FORMAT_FILE);
                return downloadInfo;
            }
            try {
                in = conn.getInputStream();
                // available() is the byte count readable without blocking, not the whole body, so
                // free space is compared with that smaller figure.
                int available = in.available();
                if (getAvailableStorage(context) < available) {
                    in.close();
                    downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.NO_ENOUGH_MEMORY);
                    return downloadInfo;
                }
                raf = new RandomAccessFile(localPath, "rw");
                byte[] buffer = new byte[8192];
                // The FileOutputStream below shares this descriptor and its file position, so its
                // writes start at startOffset.
                raf.seek(startOffset);
                long totalBytes = (int) (startOffset + conn.getContentLength());
                notifyProgress(current, totalBytes);
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(raf.getFD()));
                while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
                    // shutdownNow from pauseDownload interrupts this worker, and interrupted()
                    // clears the flag; closing here and again in finally is harmless because a
                    // second close does nothing.
                    if (Thread.interrupted()) {
                        bufferedOutputStream.close();
                        raf.close();
                        in.close();
                        downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.USER_CANCEL);
                        return downloadInfo;
                    }
                    bufferedOutputStream.write(buffer, 0, bytesRead);
                    current += bytesRead;
                    downloadInfo.setCurrentOffset(current);
                    // Progress is reported after each buffer of up to 8192 bytes.
                    notifyProgress(current, totalBytes);
                }
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.NO_ERROR);
                downloadInfo.setSuccess(true);
            } catch (FileNotFoundException e) {
                // The subclasses of IOException are caught before IOException itself; an
                // unwritable or missing directory surfaces here as FileNotFoundException.
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.DEVICE_PATH_ERROR);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.NETWORK_TIMEOUT);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.NETWORK_ERROR);
            } catch (SecurityException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.SECURITY);
            } catch (IOException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.INCORRECT_FILE);
            } finally{
                if(bufferedOutputStream != null){
                    try {
                        bufferedOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                conn.disconnect();
            }
            return downloadInfo;
        }
        /**
         * Case-insensitive substring match, so "text/html; charset=utf-8" also counts; a missing
         * Content-Type counts as not HTML.
         */
        private boolean isHtmlResponse(HttpURLConnection conn) {
            if(conn == null){
                return false;
            }

            String contentType = conn.getContentType();
            return contentType != null && contentType.toLowerCase().contains("text/html");
        }
        /**
         * Prepares the local file, opens and redirects the connection, then picks the write offset
         * from the status code; with supportResume false, the only value execute passes, any old
         * file is deleted first.
         */
        private DownloadFileInfo downloadFile(String urlString, String localPath, boolean supportResume) {
            DownloadFileInfo downloadInfo = new DownloadFileInfo();
            HttpURLConnection conn = null;
            RandomAccessFile raf = null;

            try {
                // Open connection for actual download
                conn = openConnection(urlString);
                if (conn != null) {
                    long downloadedSize = 0;

                    if (supportResume) {
                        File file = new File(localPath);
                        if (file.exists()) {
                            // Resume from existing file size
                            raf = new RandomAccessFile(localPath, "rw");
                            // E.g. a 3000-byte partial file sends "Range: bytes=3000-" and, on
                            // 206, writing resumes at byte 3000.
                            downloadedSize = raf.length();
                            raf.seek(downloadedSize);
                            conn.setRequestProperty("Range", "bytes=" + downloadedSize + "-");
                        } else {
                            createParentDirs(localPath);
                        }
                    } else {
                        deleteFile(localPath);
                        createParentDirs(localPath);
                    }

                    // The Range header was set above, before followRedirects sends the first
                    // request.
                    conn = followRedirects(conn);  // Handle 301, 302, etc.
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    // A 200 means the server sent the whole body, so writing restarts at 0 even
                    // when a range was asked for.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Start from beginning
                        downloadInfo = downloadRange(conn, localPath, 0L);
                        if(downloadInfo.getErrorCode() != DownloadDefines.RETURN_ERROR.NO_ERROR && raf != null){
                            raf.close();
                        }
                    } else if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                        // Partial content - resume from downloadedSize
                        downloadInfo = downloadRange(conn, localPath, downloadedSize);
                        if(downloadInfo.getErrorCode() != DownloadDefines.RETURN_ERROR.NO_ERROR && raf != null){
                            raf.close();
                        }
                    } else if (responseCode == 416) {
                        // Requested range not satisfiable: start over
                        deleteFile(localPath);
                        // After the delete, the retry finds no file and so sends no Range header.
                        return downloadFile(urlString, localPath, supportResume);
                    } else {
                        if (raf != null) {
                            raf.close();
                        }

                        // Any other status, such as 404 or 500, is reported as INCORRECT_URL.
                        downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.INCORRECT_URL);
                        return downloadInfo;
                    }
                    if(raf != null) {
                        raf.close();
                    }
                    conn.disconnect();
                }
            }  catch (FileNotFoundException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.DEVICE_PATH_ERROR);
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.NETWORK_TIMEOUT);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.NETWORK_ERROR);
            } catch (SecurityException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.SECURITY);
            }  catch (IOException e) {
                e.printStackTrace();
                downloadInfo.setErrorCode(DownloadDefines.RETURN_ERROR.INCORRECT_FILE);
            } finally {
                // Runs on every path, including the early returns above; disconnecting or closing
                // an already closed object is harmless.
                if(conn != null){
                    conn.disconnect();
                }
                if(raf != null) {
                    try {
                        raf.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return downloadInfo;
        }
        @Override
        public void cancel() {
            cancelled = true;
        }
        private void notifyProgress(long current, long total) {
            if (callback != null) {
                callback.notifyDownloadProgress(current, total);
            }
        }
        /**
         * Downloads files one at a time and stops at the first failure, reporting only that error;
         * each success calls completeDownload before the next file starts.
         */
        @Override
        protected void execute() {
            if (filePaths == null || filePaths.isEmpty()) {
                notifyError(callback, DownloadDefines.RETURN_ERROR.MAL_FORMAT_FILE);
                return;
            }

            if(cancelled || paused){
                notifyError(callback, DownloadDefines.RETURN_ERROR.USER_CANCEL);
                return;
            }

            for (String url : filePaths.keySet()) {

                if(cancelled || paused){
                    notifyError(callback, DownloadDefines.RETURN_ERROR.USER_CANCEL);
                    return;
                }

                DownloadFilePathInfo info = filePaths.get(url);
                // A null entry ends the whole task without any callback.
                if (info == null) {
                    return;
                }

                // The two strings are joined as-is, so any path separator must end the base path
                // or start the file path.
                String filePath = info.getDownloadBasePath()+info.getFilePath();

                // Only https URLs pass; an http URL stops the task with INCORRECT_URL, even after
                // earlier files completed.
                if(!URLUtil.isHttpsUrl(url)){
                    notifyError(callback, DownloadDefines.RETURN_ERROR.INCORRECT_URL);
                    return;
                }

                // Resume is never requested here, so every file is fetched from the start.
                DownloadFileInfo downloadInfo = downloadFile(url, filePath, false);
                downloadInfo.setDownloadUrlInfo(info);

                if (downloadInfo.getErrorCode() != DownloadDefines.RETURN_ERROR.NO_ERROR) {
                    notifyError(callback, downloadInfo.getErrorCode());
                    return;
                }
                else{
                    if(callback != null) {
                        callback.completeDownload(downloadInfo);
                    }
                }
            }
        }
    }

    // Size query task
    private class SizeQueryTask extends DownloadTask {
            /**
             * Each URL is sent a full request whose body is never read; only its status and
             * Content-Length are used.
             */
            private final ArrayList<String> urls;
            private final DownloadSizeCallback callback;
            private boolean cancelled = false;
            SizeQueryTask(ArrayList<String> urls, DownloadSizeCallback callback) {
                this.urls = urls;
                this.callback = callback;
            }
        private void notifyError(DownloadSizeCallback callback, DownloadDefines.RETURN_ERROR errorCode) {
            if (callback != null) {
                callback.errorOccur(errorCode);
            }
        }
        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        protected void execute() {
            if (urls == null || urls.isEmpty()) {
                notifyError(callback, DownloadDefines.RETURN_ERROR.MAL_FORMAT_FILE);
                return;
            }

            long totalSize = 0;

            // Only 200 responses add to the total; other statuses and connections that fail to
            // open add nothing. An unknown length is -1, so sizes of 100 and unknown give 99.
            for (String url : urls) {

                if(cancelled || paused){
                    notifyError(callback, DownloadDefines.RETURN_ERROR.USER_CANCEL);
                    return;
                }

                if(!URLUtil.isHttpsUrl(url)){
                    notifyError(callback, DownloadDefines.RETURN_ERROR.INCORRECT_URL);
                    return;
                }

                HttpURLConnection conn = openConnection(url);
                if(conn == null){
                    continue;
                }

                try {
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        int contentLength = conn.getContentLength();
                        totalSize = totalSize + contentLength;
                    }
                } catch (IOException e) {
                    // A read timeout here is an IOException too, so it reports IO_EXCEPTION rather
                    // than NETWORK_TIMEOUT.
                    e.printStackTrace();
                    notifyError(callback, DownloadDefines.RETURN_ERROR.IO_EXCEPTION);
                    return;
                }
                conn.disconnect();
            }
            // Requires twice the total free, e.g. 300 MB of files needs 600 MB available.
            if (getAvailableStorage(context) < 2*totalSize) {
                notifyError(callback, DownloadDefines.RETURN_ERROR.NO_ENOUGH_MEMORY);
                return;
            }
            if(callback != null) {
                // Reached only when every URL passed the checks; a null callback makes the whole
                // query silent.
                callback.notifyTotalSize(totalSize);
            }
        }
    }
}
