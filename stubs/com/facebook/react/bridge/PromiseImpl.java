// Stand-in for React Native's PromiseImpl: keeps the outcome, resolved value or code and message,
// where the bridge would hand it to JavaScript; the first outcome stands.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    private boolean mSettled;
    private Object mValue;
    private String mCode;
    private String mMessage;

    @Override
    public void resolve(Object value) {
        if (!mSettled) {
            mSettled = true;
            mValue = value;
        }
    }

    @Override
    public void reject(String code, String message) {
        if (!mSettled) {
            mSettled = true;
            mCode = code;
            mMessage = message;
        }
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        reject(code, message);
    }

    @Override
    public void reject(String message) {
        reject(null, message);
    }

    public Object getValue() {
        return mValue;
    }

    public String getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMessage;
    }
}
