/*
 * Fetches text from the configured server on its own thread and passes it to registered listeners.
 * The URL is fixed at construction as SERVER_DOMAIN plus the path, so listeners must be added
 * before start(). On success each listener gets onValidResult with the body, and on failure each
 * gets onInvalidResult.
 */
package torlenor.oscgre.brain.core;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.json.me.JSONObject;

public class Request extends Thread {

    private JSONObject response;
    private StringBuilder urlBuilder = new StringBuilder();
    private String error;
    private Vector<RequestEventListener> event = new Vector<RequestEventListener>();
    private String method;

    public Request(String path) {
        method = path;

        urlBuilder.append(ConfigServer.SERVER_DOMAIN);
        urlBuilder.append(path);
    }

    @Override
    public void run() {
        StringBuilder builder = new StringBuilder();

        try {
            URL url = new URL(urlBuilder.toString());
            // Reads one character at a time until -1, so dispatch happens only after the whole
            // body is read and the stream is closed.
            try (InputStreamReader read = new InputStreamReader(url.openConnection().getInputStream(), "UTF-8")) {
                int bt = 0;
                while ((bt = read.read()) != -1) {
                    builder.append((char) bt);
                }
            }

            EventDispached(builder.toString());
        } catch (MalformedURLException e) {
            error = e.getMessage();
            EventDispached();
        } catch (IOException e) {
            error = e.getMessage();
            EventDispached();
        }

    }

    public void setRequestListener(RequestEventListener obj) {
        // Duplicates are ignored, so a listener added twice is called once.
        if (!event.contains(obj)) {
            event.add(obj);
        }

    }

    public void removeRequestListener(RequestEventListener obj) {
        if (event.contains(obj)) {
            event.remove(obj);
        }

    }

    private void EventDispached(String object) {
        for (int i = 0; i < event.size(); i++) {
            RequestEventListener ev = event.elementAt(i);
            ev.onValidResult(object);
        }
    }

    private void EventDispached() {
        for (int i = 0; i < event.size(); i++) {
            RequestEventListener ev = event.elementAt(i);
            // Listeners receive the fixed text "error"; the exception message is kept in the error
            // field.
            ev.onInvalidResult("error");
        }
    }

}
