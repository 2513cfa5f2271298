// Stand-in for the Facebook SDK's com.facebook.CallbackManager: routes the activity result of a
// sign-in or share screen (by request code) to the registered callback. A result carrying an
// "error" extra is an error, RESULT_OK with data a success, anything else a cancel.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private final Map<Integer, Function<Intent, ?>> successes = new HashMap<>();
    private final Map<Integer, FacebookCallback<?>> callbacks = new HashMap<>();

    /** Used by LoginManager and ShareDialog: success turns the result data into the callback's result. */
    public <T> void registerCallback(int requestCode, FacebookCallback<T> callback, Function<Intent, T> success) {
        callbacks.put(requestCode, callback);
        successes.put(requestCode, success);
    }

    @SuppressWarnings("unchecked")
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        FacebookCallback<Object> callback = (FacebookCallback<Object>) callbacks.get(requestCode);
        if (callback == null) {
            return false;
        }
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null) {
            callback.onError(new FacebookException(error));
        } else if (resultCode == Activity.RESULT_OK && data != null) {
            callback.onSuccess(successes.get(requestCode).apply(data));
        } else {
            callback.onCancel();
        }
        return true;
    }
}
