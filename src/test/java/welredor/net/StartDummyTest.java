/*
 * Checks StartDummy.startIt, which downloads the jars and runs the served program, whose main
 * prints its arguments and the welredorType property; a failure to start after a good download
 * must land in startException alone.
 */
package welredor.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import downloadserver.DownloadServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartDummyTest extends DownloadServerTest {

    private final StartDummy sd = new StartDummy(new WelredorNet());

    @Test
    void startItRunsTheDownloadedProgramWithTheWorkingDirectorysType() throws Exception {
        // A relative path puts the file in the working directory, where startIt is expected to
        // read the type.
        Path type = Path.of("welredorType.properties");
        Files.writeString(type, "welredorType=clinic\n");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The program's line is caught here only because it runs in this JVM and writes to the
        // replaced System.out.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            sd.proxyAndDownLoadHelper.downloadFromMachineUrl = serverUrl();
            sd.startIt();
        } finally {
            System.setOut(out);
            Files.delete(type);
        }

        assertTrue(printed.toString(StandardCharsets.UTF_8)
                .contains("Welredor started with Param1 Param2, welredorType=clinic"), printed.toString());
        // Clearing the property that startIt set keeps it from reaching later tests.
        assertEquals("clinic", System.clearProperty("welredorType"));
        assertNull(sd.proxyException);
        assertNull(sd.startException);
    }

    @Test
    void aWelredorJarWithoutTheProgramSetsTheStartExceptionOnly() throws Exception {
        DownloadServer.writeJar(served.resolve("dist/Welredor.jar"), "readme.txt", new byte[] {'x'});
        // The list is rewritten so its SHA-1 matches the replaced jar that lacks the program
        // class.
        DownloadServer.writeList(served, 1);

        sd.proxyAndDownLoadHelper.downloadFromMachineUrl = serverUrl();
        sd.startIt();

        assertNull(sd.proxyException);
        assertNotNull(sd.startException);
    }
}
