/*
 * Local stand-in for the two content servers the app names (downloads.sample-vendor.example and
 * cdn.example), which can't be had here. An HTTPS server on port 443 of this machine that serves
 * stubs/www/<host>/<path> for the Host a request names, honours "Range: bytes=N-" and
 * "bytes=N-M" with 206 and Content-Range, and answers 404 for what it lacks. Its certificate is
 * target/content-server.p12, made by the build; stubs/hosts points both host names at this machine. Tests and the
 * README's start command run it in-process; main runs it alone until killed.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContentServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    /** The folder served; tests may point it at a changed copy. */
    public static volatile Path root = Paths.get("stubs/www").toAbsolutePath();
    private static HttpsServer server;

    /** Starts the server once per process; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/content-server.p12")) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        HttpsServer created = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", ContentServer::serve);
        created.start();
        server = created;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try (exchange) {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path base = root.resolve(host), file = base.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!file.startsWith(base) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long size = Files.size(file), start = 0, end = size - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            Matcher matcher = range == null ? null : RANGE.matcher(range);
            if (matcher != null && matcher.matches()) {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) end = Math.min(end, Long.parseLong(matcher.group(2)));
                if (start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + size);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
            }
            exchange.sendResponseHeaders(status, end - start + 1);
            try (RandomAccessFile input = new RandomAccessFile(file.toFile(), "r"); OutputStream output = exchange.getResponseBody()) {
                input.seek(start);
                byte[] buffer = new byte[32768];
                for (long left = end - start + 1; left > 0;) {
                    int count = input.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (count < 0) break;
                    output.write(buffer, 0, count);
                    left -= count;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Serving " + root + " on https://127.0.0.1:443");
    }
}
