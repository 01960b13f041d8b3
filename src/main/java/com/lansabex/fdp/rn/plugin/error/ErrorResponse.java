package com.lansabex.fdp.rn.plugin.error;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a module call as the JSON string the JavaScript side reads: {"code", "message"} and,
 * where given, "extra". Code 0 means success.
 */
public class ErrorResponse {
    private final int code;
    private final String message;
    private final String extra;

    public ErrorResponse(int code, String message) {
        this(code, message, null);
    }

    public ErrorResponse(int code, String message, String extra) {
        this.code = code;
        this.message = message;
        this.extra = extra;
    }

    public String toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);
            json.put("extra", extra);
        } catch (JSONException e) {
            // keys are never null, so put does not throw
        }
        return json.toString();
    }
}
