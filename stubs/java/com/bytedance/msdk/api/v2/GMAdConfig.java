// Stand-in for the GroMore ad SDK (see README): only the members this module calls.
package com.bytedance.msdk.api.v2;

public class GMAdConfig {
    /**
     * Setters here drop their values, unlike GroMore's builder, which keeps them for build.
     */
    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setAppName(String appName) {
            return this;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public GMAdConfig build() {
            return new GMAdConfig();
        }
    }
}
