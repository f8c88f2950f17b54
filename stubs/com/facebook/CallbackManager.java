/*
 * STAND-IN: the Facebook SDK's callback manager: the host forwards onActivityResult to it, and it
 * hands the result to the callback registered for the request code.
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
