/*
 * Checks how ProxyAndDownLoadHelper installs the served jars under user.home: the first install,
 * which later calls download again, the fallback to a browser's proxy setting when the direct try
 * fails, and the MyException when both tries fail.
 */
package welredor.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import downloadserver.DownloadServer;

import java.net.ProxySelector;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;

import org.junit.jupiter.api.Test;

class ProxyAndDownLoadHelperTest extends DownloadServerTest {

    private final ProxyAndDownLoadHelper helper = new ProxyAndDownLoadHelper(new WelredorNet());

    @Test
    void firstInstallBringsTheServedJars() throws Exception {
        helper.downloadFromMachineUrl = serverUrl();
        helper.downLoadWelredorNetJars();

        // The direct try was enough: no proxy fix was needed
        assertSame(oldSelector, ProxySelector.getDefault());
        assertArrayEquals(served("dist/Welredor.jar"), Files.readAllBytes(installed(helper, "Welredor.jar")));
        // Names go through addUserHomePatch exactly as given, backslash included, so the test
        // reads the files where the helper put them.
        assertArrayEquals(served("dist/lib/welredor-lib.jar"),
                Files.readAllBytes(installed(helper, "lib\\welredor-lib.jar")));
    }

    @Test
    void laterInstallsBringOnlyANewerListOrACorruptOrMissingJar() throws Exception {
        helper.downloadFromMachineUrl = serverUrl();
        helper.downLoadWelredorNetJars();
        Path program = installed(helper, "Welredor.jar");
        Path lib = installed(helper, "lib\\welredor-lib.jar");
        // Epoch time marks the program jar: any rewrite gives it a new modification time, so an
        // unchanged time proves nothing was downloaded.
        FileTime old = FileTime.fromMillis(0);
        Files.setLastModifiedTime(program, old);

        // Same date, intact jars: nothing is downloaded
        helper.downLoadWelredorNetJars();
        assertEquals(old, Files.getLastModifiedTime(program));

        // These bytes no longer match the lib jar's SHA-1 in the list, so the next call must fetch
        // that jar again.
        Files.write(lib, new byte[] {1, 2, 3});
        helper.downLoadWelredorNetJars();
        assertArrayEquals(served("dist/lib/welredor-lib.jar"), Files.readAllBytes(lib));

        Files.delete(program);
        helper.downLoadWelredorNetJars();
        assertArrayEquals(served("dist/Welredor.jar"), Files.readAllBytes(program));

        Files.setLastModifiedTime(program, old);
        // A list dated 2 is newer than the installed one dated 1, so even the intact program jar
        // is rewritten.
        DownloadServer.writeList(served, 2);
        helper.downLoadWelredorNetJars();
        assertNotEquals(old, Files.getLastModifiedTime(program));
    }

    @Test
    void whenTheDirectTryFailsTheBrowserProxyIsFoundAndUsed() throws Exception {
        // downloadFromMachineUrl stays https://downloads.example/, a Firefox profile points at the stand-in
        Path profile = Files.createDirectories(dir.resolve("home/.mozilla/firefox/test.default"));
        // The profile index names the profile folder relative to itself; prefs.js sets proxy type
        // 1 and an HTTPS proxy at this test's CONNECT proxy, which tunnels to the local server.
        Files.writeString(profile.resolveSibling("profiles.ini"),
                "[Profile0]\nName=default\nIsRelative=1\nPath=test.default\n");
        Files.writeString(profile.resolve("prefs.js"), "user_pref(\"network.proxy.type\", 1);\n"
                + "user_pref(\"network.proxy.ssl\", \"127.0.0.1\");\n"
                + "user_pref(\"network.proxy.ssl_port\", " + port() + ");\n");

        helper.downLoadWelredorNetJars();

        assertArrayEquals(served("dist/Welredor.jar"), Files.readAllBytes(installed(helper, "Welredor.jar")));
    }

    /**
     * Nothing sets the URL and the fresh user.home holds no profile, so the direct try and the
     * proxy fallback both fail.
     */
    @Test
    void withNoProxyAnywhereTheSecondFailureIsAMyException() {
        assertThrows(MyException.class, helper::downLoadWelredorNetJars);
    }
}
