/*
 * Checks the launcher end to end: each test runs torlenor.SplashView in a separate JVM whose home
 * folder is a fresh temporary directory and whose HTTP traffic goes through a proxy port, normally
 * a local DownloadServer. The tests cover no install, an install that is up to date, a download
 * that does not match the manifest, and no network. Each test then checks which files the launcher
 * left in home/BMI.
 */
package torlenor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DownloadServer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** Each test starts the launcher in a JVM of its own, as a user does, and checks what it left in home/BMI/. */
class SplashViewTest {

    /**
     * Read when the class loads, so the build must pass -DappJar; this jar is both what the server
     * serves and what install() copies in.
     */
    static Path appJar = Path.of(System.getProperty("appJar"));
    static HttpServer server;

    /**
     * JUnit gives each test a new empty folder, so no test sees files that another test's launcher
     * wrote.
     */
    @TempDir
    Path home;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port; tests read the chosen one back through
        // getAddress().getPort().
        server = DownloadServer.start(0, appJar.toFile());
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /** Runs the launcher until it exits and returns its install folder, once the app it started has logged. */
    Path launch(int proxyPort) throws Exception {
        Process launcher = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + home, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + proxyPort,
                "-cp", System.getProperty("java.class.path"), "torlenor.SplashView").inheritIO().start();
        if (!launcher.waitFor(60, TimeUnit.SECONDS)) {
            launcher.destroyForcibly();
            fail("the launcher did not exit");
        }
        Path bmi = home.resolve("BMI");
        Path log = bmi.resolve("started.log");
        // The app may finish after the launcher exits, so this waits up to 100 × 100 ms = 10 s for
        // its log. The log is expected in BMI because App writes started.log in its working
        // folder.
        for (int i = 0; i < 100 && !Files.exists(log); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(log), "the app was not started");
        return bmi;
    }

    void install() throws Exception {
        Files.createDirectories(home.resolve("BMI"));
        Files.copy(appJar, home.resolve("BMI/BMIQuoteFCR2018.jar"));
    }

    @Test
    void nothingInstalledDownloadsSavesTheManifestAndStartsTheApp() throws Exception {
        Path bmi = launch(server.getAddress().getPort());
        byte[] served = Files.readAllBytes(appJar);
        assertArrayEquals(served, Files.readAllBytes(bmi.resolve("BMIQuoteFCR2018.jar")));
        String md5 = DigestUtils.md5Hex(served);
        // The saved manifest must match, after trimming, the text the server builds for the served
        // jar.
        assertEquals("{\"version\":\"" + md5 + "\"}", Files.readString(bmi.resolve("manifiestFCR2018.txt")).trim());
    }

    @Test
    void upToDateStartsTheAppWithoutDownloading() throws Exception {
        install();
        Path bmi = launch(server.getAddress().getPort());
        // A saved manifest is taken as the sign of a download, so its absence shows none was
        // taken.
        assertFalse(Files.exists(bmi.resolve("manifiestFCR2018.txt")), "the download was taken");
    }

    @Test
    void aDownloadThatDoesNotMatchTheManifestIsNotInstalled() throws Exception {
        install();
        HttpServer stale = DownloadServer.start(0, appJar.toFile());
        // HttpServer sends each request to the context with the longest matching path, so this
        // handler answers only the manifest. The jar is still served by the "/" context, and its
        // MD5 no longer matches the manifest.
        stale.createContext("/BMIQuote/manifiestFCR2018.txt", exchange -> {
            byte[] body = ("{\"version\":\"" + DigestUtils.md5Hex("an older build") + "\"}").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        try {
            Path bmi = launch(stale.getAddress().getPort());
            assertFalse(Files.exists(bmi.resolve("manifiestFCR2018.txt")), "the download was installed");
        } finally {
            stale.stop(0);
        }
    }

    @Test
    void offlineStartsTheInstalledApp() throws Exception {
        install();
        int closedPort;
        // Binding port 0 and then closing the socket leaves a port with no listener, so the
        // launcher's requests fail as if it were offline.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        launch(closedPort);
    }
}
