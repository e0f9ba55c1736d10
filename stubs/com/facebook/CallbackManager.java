// Stand-in for the Facebook SDK's sharing (see README): a sign-in social service, not rebuilt here.
package com.facebook;

/** Routes activity results to registered callbacks; nothing comes back here. */
public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            // There is no onActivityResult here, unlike the SDK's interface.
            return new CallbackManager() {
            };
        }
    }
}
