// Stand-in for the Java ME JSON package (org.json.me), which no registry serves:
// only the members the launcher calls; the parsing is handed on to org.json:json.
package org.json.me;

public class JSONObject {

    private org.json.JSONObject object;

    public JSONObject(String source) throws JSONException {
        try {
            object = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }

    public String getString(String key) throws JSONException {
        try {
            return object.getString(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e.getMessage());
        }
    }
}
