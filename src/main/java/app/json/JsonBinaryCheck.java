package app.json;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains utility methods for working with {@link JSONObject} and {@link JSONArray}.
 */
public abstract class JsonBinaryCheck {

    public static final Logger LOGGER = Logger.getLogger(JsonBinaryCheck.class.getName());

    /**
     * Returns whether the value is a byte array or a {@link JSONArray} or {@link JSONObject}
     * that contains one at any depth.
     *
     * @param json The value to check.
     * @return true if binary data was found.
     */
    public static boolean hasBinary(Object json) {
        if (json == null) return false;

        // Strings, numbers and every other type fall through to false.
        if (json instanceof byte[]) return true;

        if (json instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) json;
            int jsonArrayLength = jsonArray.length();
            for (int i = 0; i < jsonArrayLength; i++) {
                try {
                    // isNull turns JSONObject.NULL entries into null before recursing, and
                    // recursion goes one level per nesting depth.
                    if (hasBinary(jsonArray.isNull(i) ? null : jsonArray.get(i))) {
                        return true;
                    }
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "An error occured while retrieving data from JSONArray", e);
                    // A read error ends the whole search with false, even if later entries hold
                    // binary data.
                    return false;
                }
            }
        } else if (json instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) json;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // A JSONObject.NULL value is not a byte array, so it counts as having no
                    // binary data.
                    if (hasBinary(jsonObject.get(key))) {
                        return true;
                    }
                } catch (JSONException e) {
                    LOGGER.log(Level.WARNING, "An error occured while retrieving data from JSONObject", e);
                    return false;
                }
            }
        }
        return false;
    }
}
