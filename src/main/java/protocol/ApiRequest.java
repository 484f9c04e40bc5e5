package protocol;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One packet: its action and a JSON body. On the wire: the action (short), the body's length
 * (int), then the body in UTF-8.
 */
public class ApiRequest {
    public final short action;
    public JSONObject data;
    public byte[] body;

    public ApiRequest(ChatAction action) {
        this.action = action.value;
        this.data = new JSONObject();
    }

    public ApiRequest(short action, byte[] body) {
        this.action = action;
        this.body = body;
    }

    public void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Turns the received body into {@link #data}; a body that isn't JSON leaves it null. */
    public void parse() {
        if (data != null || body == null) {
            return;
        }
        try {
            data = new JSONObject(new String(body, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public byte[] toBytes() {
        return (data != null ? data.toString() : "{}").getBytes(StandardCharsets.UTF_8);
    }

    public int getValue(String key) {
        return data != null ? data.optInt(key) : 0;
    }

    public Integer getInteger(String key) {
        return getValue(key);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return data != null ? data.optBoolean(key, defaultValue) : defaultValue;
    }
}
