// Stand-in for Smaato's SDK settings (the Smaato SDK can't be had here).
package com.smaato.sdk.core;

import com.smaato.sdk.core.log.LogLevel;

public class Config {
    final boolean loggingEnabled;

    private Config(boolean loggingEnabled) { this.loggingEnabled = loggingEnabled; }

    public static ConfigBuilder builder() { return new ConfigBuilder(); }

    public static class ConfigBuilder {
        private boolean loggingEnabled;

        public ConfigBuilder enableLogging(boolean enabled) {
            loggingEnabled = enabled;
            return this;
        }

        /**
         * The level is ignored here, unlike Smaato's builder.
         */
        public ConfigBuilder setLogLevel(LogLevel level) { return this; }

        public Config build() { return new Config(loggingEnabled); }
    }
}
