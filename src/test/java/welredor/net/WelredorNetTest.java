/*
 * Checks the WelredorNet JavaFX application and its controller: startup with the server
 * unreachable shows the error screen, with it reachable shows nothing; the controller's texts and
 * button follow which exception it holds; and the Exit button, pressed in a separate JVM, ends the
 * program. The toolkit starts once for the class and, with implicit exit off, keeps running after
 * each closed stage.
 */
package welredor.net;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WelredorNetTest extends DownloadServerTest {

    @BeforeAll
    static void startJavaFx() {
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    /** init(), then start(stage) on the JavaFX thread, as the launcher joins them. */
    private static Stage launch() throws Exception {
        // init runs on the calling thread and start on the JavaFX thread, as a real launch does;
        // get waits at most 30 seconds and rethrows any failure of start.
        WelredorNet app = new WelredorNet();
        app.init();
        FutureTask<Stage> start = new FutureTask<>(() -> {
            Stage stage = new Stage();
            app.start(stage);
            return stage;
        });
        Platform.runLater(start);
        return start.get(30, SECONDS);
    }

    /**
     * Loads the FXML without a stage, so a test reads the controller's effect from the namespace,
     * which maps each fx:id to its node.
     */
    private static FXMLLoader view() throws IOException {
        FXMLLoader loader = new FXMLLoader(WelredorNet.class.getResource("WelredorNet.fxml"));
        loader.load();
        return loader;
    }

    private static String text(FXMLLoader view, String id) {
        return ((TextArea) view.getNamespace().get(id)).getText();
    }

    @Test
    void withNoServerReachableTheErrorScreenShows() throws Exception {
        // With no proxy set and the default address unreachable, the download fails and the error
        // screen must show that failure's stack trace.
        Stage stage = launch();
        try {
            assertTrue(stage.isShowing());
            assertTrue(stage.getScene().lookup("#proxyErrorButton").isVisible());
            assertTrue(((TextArea) stage.getScene().lookup("#message")).getText()
                    .startsWith("Welredor Net can not connect to the server."));
            assertTrue(((TextArea) stage.getScene().lookup("#errorMessage")).getText()
                    .contains("welredor.net.ProxyAndDownLoadHelper.downLoadWelredorNetJars"));
        } finally {
            Platform.runLater(stage::close);
        }
    }

    @Test
    void withTheServerReachableNoScreenShows() throws Exception {
        // The JDK's default proxy selector reads these properties, so the download goes through
        // the test's proxy to the local server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", Integer.toString(port()));
        try {
            assertFalse(launch().isShowing());
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
    }

    @Test
    void aStartExceptionAloneShowsItsTraceAndNoButton() throws Exception {
        FXMLLoader view = view();
        WelredorNetController controller = view.getController();
        // The exception is made here, so the trace shown names this test method.
        controller.startException = new MyException();
        controller.gooo();

        assertTrue(text(view, "errorMessage").contains("aStartExceptionAloneShowsItsTraceAndNoButton"));
        assertFalse(((Button) view.getNamespace().get("proxyErrorButton")).isVisible());
        assertEquals("", text(view, "message"));
    }

    @Test
    void withWelredorJarInTheWorkingDirectoryTheServerIsToldDown() throws Exception {
        // A Welredor.jar in the working directory makes the message name the server as down; the
        // finally block deletes it so other tests never see it.
        Path jar = Files.createFile(Path.of("Welredor.jar"));
        FXMLLoader view = view();
        WelredorNetController controller = view.getController();
        controller.proxyException = new MyException();
        try {
            controller.gooo();
        } finally {
            Files.delete(jar);
        }

        assertTrue(text(view, "message").contains("then the Welredor Net server are down"));
    }

    /** Run in a JVM of its own: presses the error screen's Exit button. */
    public static class PressExit {
        public static void main(String[] args) {
            Platform.startup(() -> {
                try {
                    ((Button) view().getNamespace().get("proxyErrorButton")).fire();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Runs only if firing returns; its 0 differs from the 255 the test expects, so the
                // test passes only if the button's handler ends the JVM itself.
                System.exit(0);
            });
        }
    }

    @Test
    void theExitButtonEndsTheProgram() throws Exception {
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), PressExit.class.getName()).inheritIO().start();
        try {
            // waitFor gives false after 60 seconds, failing the test; destroyForcibly then ends
            // any process left running.
            assertTrue(process.waitFor(60, SECONDS));
            assertEquals(255, process.exitValue());
        } finally {
            process.destroyForcibly();
        }
    }
}
