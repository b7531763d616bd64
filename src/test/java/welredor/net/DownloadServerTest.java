/*
 * Gives every test a fresh temporary folder as user.home and a local HTTPS server with a CONNECT
 * proxy, serving jars published with list date 1 and trusted through the default HTTPS socket
 * factory; stopServer stops both and restores user.home and the proxy selector, so tests that
 * change either leave no trace for the next.
 */
package welredor.net;

import downloadserver.DownloadServer;

import java.io.IOException;
import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.HttpsURLConnection;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each test runs with a user.home of its own and the download server
 * stand-in serving its own folder on a free port, its certificate trusted.
 */
abstract class DownloadServerTest {

    @TempDir Path dir;
    Path served;
    DownloadServer server;
    private String oldHome;
    ProxySelector oldSelector;

    @BeforeEach
    void startServer() throws Exception {
        oldHome = System.getProperty("user.home");
        oldSelector = ProxySelector.getDefault();
        // Installed jars and any browser profile a test writes now fall under the temporary
        // folder.
        System.setProperty("user.home", dir.resolve("home").toString());
        served = dir.resolve("server");
        // Date 1 is small so that a test can later publish a newer list with date 2.
        DownloadServer.publish(served, 1);
        // Port 0 lets the proxy take any free port; port() reads the one chosen.
        server = new DownloadServer(0, served);
        HttpsURLConnection.setDefaultSSLSocketFactory(server.ssl.getSocketFactory());
    }

    @AfterEach
    void stopServer() throws IOException {
        server.stop();
        System.setProperty("user.home", oldHome);
        ProxySelector.setDefault(oldSelector);
    }

    /** The proxy's port */
    int port() {
        return server.proxy.getLocalPort();
    }

    String serverUrl() {
        return "https://localhost:" + server.https.getAddress().getPort() + "/";
    }

    byte[] served(String path) throws IOException {
        return Files.readAllBytes(served.resolve(path));
    }

    static Path installed(ProxyAndDownLoadHelper helper, String name) {
        return Paths.get(helper.addUserHomePatch(name));
    }
}
