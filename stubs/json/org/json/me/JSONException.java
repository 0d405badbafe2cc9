// Stand-in for the Java ME JSON package (org.json.me), which no registry serves:
// the exception that JSONObject throws when the text is not JSON or a key is missing.
package org.json.me;

public class JSONException extends Exception {

    public JSONException(String message) {
        super(message);
    }
}
