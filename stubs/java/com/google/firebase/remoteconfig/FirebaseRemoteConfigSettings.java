/*
 * Stand-in for Firebase Remote Config's settings (see FirebaseRemoteConfig): developer mode only
 * changes how often the real service may be fetched from, so nothing here keeps it.
 */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    public static class Builder {
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
