/*
 * Stand-in for the Welredor download server (https://downloads.example/), which
 * cannot be had here. It publishes dist/Welredor.jar (the stand-in program
 * welredor.Welredor), dist/lib/welredor-lib.jar and dist/lib/native.properties
 * (a date and the computed SHA-1 of each jar) in a folder, and serves dist/ over
 * HTTPS on 127.0.0.1 with a certificate of its own for downloads.example and
 * localhost (FOLDER/server.p12, made by the JDK's keytool, password changeit).
 * At the given port it is also the proxy that a setting names: it answers
 * CONNECT requests by joining the client to that HTTPS server.
 *
 * Usage: java -cp target/test-classes downloadserver.DownloadServer PORT FOLDER
 */
package downloadserver;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class DownloadServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    /** Holds the certificate's key and trusts the certificate: for the server and for its clients. */
    public final SSLContext ssl;
    public final HttpsServer https;
    public final ServerSocket proxy;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        publish(folder, System.currentTimeMillis());
        DownloadServer server = new DownloadServer(port, folder);
        System.out.println("Download server stand-in serves " + folder + " on https://localhost:"
                + server.https.getAddress().getPort() + "/ and is the proxy on 127.0.0.1:" + port);
    }

    /** Serves the folder on 127.0.0.1 and is the proxy at the given port (0: any free port). */
    public DownloadServer(int port, Path folder) throws Exception {
        Path keystore = folder.resolve("server.p12");
        if (!Files.exists(keystore)) {
            Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-keystore", keystore.toString(), "-storepass", new String(PASSWORD),
                    "-alias", "server", "-keyalg", "EC", "-dname", "CN=downloads.example",
                    "-ext", "SAN=dns:downloads.example,dns:localhost").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance(keystore.toFile(), PASSWORD);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/dist/", exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        https.start();

        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    Thread tunnel = new Thread(() -> tunnel(client));
                    tunnel.setDaemon(true);
                    tunnel.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        proxy.close();
        https.stop(0);
    }

    /** Answers CONNECT by joining the client to the HTTPS server; any other request gets 405. */
    private void tunnel(Socket client) {
        try (client; Socket server = new Socket(InetAddress.getLoopbackAddress(), https.getAddress().getPort())) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            StringBuilder head = new StringBuilder();
            while (head.indexOf("\r\n\r\n") < 0) {
                int c = in.read();
                if (c < 0) {
                    return;
                }
                head.append((char) c);
            }
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread up = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the connection ended
                }
            });
            up.setDaemon(true);
            up.start();
            server.getInputStream().transferTo(out);
        } catch (IOException e) {
            // the connection ended
        }
    }

    /** Writes the stand-in program's Welredor.jar, a lib jar and the list. */
    public static void publish(Path folder, long date) throws IOException {
        Path lib = Files.createDirectories(folder.resolve("dist/lib"));
        try (InputStream in = DownloadServer.class.getResourceAsStream("/welredor/Welredor.class")) {
            writeJar(folder.resolve("dist/Welredor.jar"), "welredor/Welredor.class", in.readAllBytes());
        }
        writeJar(lib.resolve("welredor-lib.jar"), "welredor-lib.txt",
                "Stand-in library of the Welredor program".getBytes(StandardCharsets.UTF_8));
        writeList(folder, date);
    }

    public static void writeJar(Path jar, String entry, byte[] content) throws IOException {
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content);
        }
    }

    /** Writes dist/lib/native.properties: the date and the SHA-1 of each served jar. */
    public static void writeList(Path folder, long date) throws IOException {
        Properties list = new Properties();
        list.setProperty("date", Long.toString(date));
        list.setProperty("Welredor.jar", sha1(folder.resolve("dist/Welredor.jar")));
        Path lib = folder.resolve("dist/lib");
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(lib, "*.jar")) {
            for (Path jar : jars) {
                list.setProperty(jar.getFileName().toString(), sha1(jar));
            }
        }
        try (OutputStream out = Files.newOutputStream(lib.resolve("native.properties"))) {
            list.store(out, "Welredor jar list");
        }
    }

    static String sha1(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
