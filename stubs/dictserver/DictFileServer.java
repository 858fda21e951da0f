package dictserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the dictionary file server behind Define.DB_SERVER_PATH and DB_SERVER_PATH_KOR
 * (https://cdn.dict-files.example/db/DioDict/Android/ and in.cdn.dict-files.example), which can't be had
 * here. An HTTPS server (com.sun.net.httpserver) on 127.0.0.1:443, the port the code's URLs imply; runs and
 * tests reach it because app/pom.xml's argLine points both host names at 127.0.0.1 (-Djdk.net.hosts.file=
 * this folder's hosts) and names this folder (-Ddictserver.home=). start() starts it once per JVM and makes
 * HttpsURLConnection trust its self-signed certificate (dictserver.p12, for both host names); when another
 * JVM on this machine already holds the port, that one serves the same files.
 *
 * Under /db/DioDict/Android/ it answers GET with:
 *   dbFileInfo.json  the JSON array DBVersionInfo reads, one {"fileName","fileSize","dbVersion"} for each
 *                    dictionary file in root/DB/, built at each request (dbVersion: the first match of the
 *                    version pattern on the file's first line, as VerifyManager.getDBVersion reads it);
 *   a file of root/  e.g. DB/NewACEEngToKorDictionaryUCS2LESUIDDBwH.dat (dictionaries in the engine
 *                    stand-in's format, lemma files in the lemmatiser stand-in's format);
 *   a path listed in placeholders.txt (voice, lemmatiser and handwriting data that can't be had): a short
 *                    placeholder naming it;
 * and 404 for anything else. Bodies are application/octet-stream (application/json for the list) with their
 * Content-Length, which Downloader's size query and progress count. A test may hold one file's body back
 * (holdBody, release) to catch a download half-way.
 */
public final class DictFileServer {
    public static final String BASE_PATH = "/db/DioDict/Android/";
    private static final String VERSION_LIST = "dbFileInfo.json";
    private static final Pattern VERSION = Pattern.compile("[0-9]-[0-9]*-[0-9]-[0-9]*");
    private static final char[] PASSWORD = "dictserver".toCharArray();

    private static HttpsServer server;
    private static boolean started;
    private static File root;
    private static final Set<String> placeholders = new LinkedHashSet<>();
    private static volatile String heldPath;
    private static volatile CountDownLatch held = new CountDownLatch(0);

    private DictFileServer() {
    }

    /** Starts the server (once) and makes this JVM's HTTPS connections trust it. */
    public static synchronized void start() throws Exception {
        if (started) return;
        File home = new File(System.getProperty("dictserver.home", "stubs/dictserver"));
        root = new File(home, "root").getCanonicalFile();
        for (String line : Files.readAllLines(new File(home, "placeholders.txt").toPath())) {
            if (!line.isEmpty() && !line.startsWith("#")) placeholders.add(line);
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(home, "dictserver.p12"))) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("dictserver", keyStore.getCertificate("dictserver"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());

        try {
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        } catch (BindException e) {
            started = true;
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "DictFileServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(BASE_PATH, DictFileServer::handle);
        // Its dispatcher thread takes the daemon state of the thread that starts it: it must not keep the JVM up.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        started = true;
    }

    /** Serves another stand-in's paths here too (the Drive stand-in's, whose host the hosts file also maps). */
    public static synchronized void serve(String path, HttpHandler handler) throws Exception {
        start();
        if (server != null) server.createContext(path, handler);
    }

    /**
     * Until release(), a download of this path (relative to BASE_PATH) gets its headers but waits for its
     * body, as over a slow connection: a test catches a download half-way. A size query reads headers only.
     */
    public static void holdBody(String path) {
        held = new CountDownLatch(1);
        heldPath = path;
    }

    public static void release() {
        heldPath = null;
        held.countDown();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
            byte[] body = null;
            String type = "application/octet-stream";
            if (!"GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            if (VERSION_LIST.equals(path)) {
                body = versionList().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else {
                File file = new File(root, path).getCanonicalFile();
                if (file.isFile() && file.getPath().startsWith(root.getPath() + File.separator)) {
                    body = Files.readAllBytes(file.toPath());
                } else if (placeholders.contains(path)) {
                    body = ("Placeholder for " + path + " (dictionary file server stand-in)\n")
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals(heldPath)) held.await();
                out.write(body);
            } catch (IOException | InterruptedException e) {
                // A size query reads the headers only and closes the connection.
            }
        } finally {
            exchange.close();
        }
    }

    private static String versionList() throws IOException {
        List<String> items = new ArrayList<>();
        File[] files = new File(root, "DB").listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                String firstLine = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(0);
                Matcher version = VERSION.matcher(firstLine);
                items.add("{\"fileName\":\"" + file.getName() + "\",\"fileSize\":\"" + file.length()
                        + "\",\"dbVersion\":\"" + (version.find() ? version.group() : firstLine) + "\"}");
            }
        }
        return "[" + String.join(",", items) + "]";
    }
}
