package welredor.net;

import com.sun.net.httpserver.HttpServer;

import downloadserver.DownloadServer;

import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs with a user.home of its own and the download server
 * stand-in serving its own folder on a free port.
 */
abstract class DownloadServerTest {

    @TempDir Path dir;
    Path served;
    HttpServer server;
    private String oldHome;
    ProxySelector oldSelector;

    @BeforeEach
    void startServer() throws IOException {
        oldHome = System.getProperty("user.home");
        oldSelector = ProxySelector.getDefault();
        System.setProperty("user.home", dir.resolve("home").toString());
        served = dir.resolve("server");
        DownloadServer.publish(served, 1);
        server = DownloadServer.start(0, served);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.setProperty("user.home", oldHome);
        ProxySelector.setDefault(oldSelector);
    }

    int port() {
        return server.getAddress().getPort();
    }

    String serverUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    byte[] served(String path) throws IOException {
        return Files.readAllBytes(served.resolve(path));
    }

    static Path installed(ProxyAndDownLoadHelper helper, String name) {
        return Paths.get(helper.addUserHomePatch(name));
    }
}
