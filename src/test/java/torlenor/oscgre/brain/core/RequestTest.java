/*
 * Checks Request against a local DownloadServer. It runs one Request per test as a thread, waits
 * for it, and then inspects which listener callbacks fired.
 */
package torlenor.oscgre.brain.core;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.DownloadServer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RequestTest {

    static HttpServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = DownloadServer.start(0, new File(System.getProperty("appJar")));
        // Points the shared static base URL at the local server. DownloadServer matches only on
        // the file name at the end of the path, so the /BMIQuote/ prefix is accepted.
        ConfigServer.SERVER_DOMAIN = "http://127.0.0.1:" + server.getAddress().getPort() + "/BMIQuote/";
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * Records each callback as text, in arrival order, so a test can check both which callback
     * fired and how many times.
     */
    static class Heard implements RequestEventListener {
        List<String> results = new ArrayList<String>();

        public void onValidResult(String result) {
            results.add("valid " + result);
        }

        public void onInvalidResult(String msgError) {
            results.add("invalid " + msgError);
        }
    }

    @Test
    void servedPathReachesOnValidResultWithTheBody() throws Exception {
        Heard heard = new Heard();
        Request rq = new Request("manifiestFCR2018.txt");
        rq.setRequestListener(heard);
        rq.setRequestListener(heard);
        rq.start();
        // join waits for the request thread to end, so every callback has run before the
        // assertions read the results.
        rq.join();
        assertEquals(1, heard.results.size());
        assertTrue(heard.results.get(0).matches("valid \\{\"version\":\"[0-9a-f]{32}\"}"), heard.results.get(0));
    }

    @Test
    void unservedPathReachesOnInvalidResultAndARemovedListenerHearsNothing() throws Exception {
        Heard heard = new Heard();
        Heard removed = new Heard();
        Request rq = new Request("missing.txt");
        rq.setRequestListener(heard);
        rq.setRequestListener(removed);
        rq.removeRequestListener(removed);
        rq.start();
        rq.join();
        // missing.txt gets a 404 from the server, which must reach onInvalidResult with the
        // message "error".
        assertEquals(List.of("invalid error"), heard.results);
        assertEquals(List.of(), removed.results);
    }
}
