/*
 * Stand-in for the Welredor download server (http://downloads.example/), which
 * cannot be had here. It publishes dist/Welredor.jar (the stand-in program
 * welredor.Welredor), dist/lib/welredor-lib.jar and dist/lib/native.properties
 * (a date and the computed SHA-1 of each jar) in a folder, and serves that
 * folder over HTTP on 127.0.0.1, both to plain requests (GET /dist/...) and to
 * the requests a proxy gets (GET http://downloads.example/dist/...), so it is
 * also the proxy that a setting names.
 *
 * Usage: java -cp target/test-classes downloadserver.DownloadServer PORT FOLDER
 */
package downloadserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public class DownloadServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]);
        publish(folder, System.currentTimeMillis());
        start(port, folder);
        System.out.println("Download server stand-in serves " + folder + " on http://127.0.0.1:" + port + "/");
    }

    /** Serves the folder on 127.0.0.1 at the given port (0: any free port). */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            // The path of both /dist/x and http://downloads.example/dist/x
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
        server.start();
        return server;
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
