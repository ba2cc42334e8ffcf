/*
 * Stand-in for the User Messaging Platform (not served by the registries here): the geography a debug build pretends to be in.
 */
package com.google.android.ump;

import android.content.Context;

public final class ConsentDebugSettings {
    public interface DebugGeography { int DEBUG_GEOGRAPHY_DISABLED = 0; int DEBUG_GEOGRAPHY_EEA = 1; }

    final int geography;

    private ConsentDebugSettings(int geography) { this.geography = geography; }

    public static final class Builder {
        private int geography;

        public Builder(Context context) {}

        public Builder setDebugGeography(int value) { geography = value; return this; }
        public ConsentDebugSettings build() { return new ConsentDebugSettings(geography); }
    }
}
