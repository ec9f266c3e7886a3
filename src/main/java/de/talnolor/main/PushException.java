package de.talnolor.main;

import org.json.JSONObject;

/**
 * A failed push server call: -4 push off, -3 device not registered yet, -2 bad or non-OK answer,
 * -1 offline or request failed. The server's answer is kept when there was one.
 */
public class PushException extends Exception {
    private final int code;
    private final JSONObject answer;

    public PushException(int code) {
        this(code, null);
    }

    public PushException(int code, JSONObject answer) {
        // The message holds only the code. The answer is null when the one-argument constructor
        // was used.
        super("push error " + code);
        this.code = code;
        this.answer = answer;
    }

    public int getCode() {
        return code;
    }

    public JSONObject getAnswer() {
        return answer;
    }
}
