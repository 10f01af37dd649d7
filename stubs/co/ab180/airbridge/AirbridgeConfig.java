/*
 * Stand-in for the Airbridge SDK's AirbridgeConfig, which no registry here serves: it keeps what
 * its Builder is given.
 */
package co.ab180.airbridge;

public class AirbridgeConfig {
    final String appName;
    final String appToken;
    final int sessionTimeoutSeconds;
    final int logLevel;

    AirbridgeConfig(Builder builder) {
        appName = builder.appName;
        appToken = builder.appToken;
        sessionTimeoutSeconds = builder.sessionTimeoutSeconds;
        logLevel = builder.logLevel;
    }

    @Override
    public String toString() {
        return "app=" + appName + " sessionTimeout=" + sessionTimeoutSeconds + "s logLevel=" + logLevel;
    }

    public static class Builder {
        final String appName;
        final String appToken;
        int sessionTimeoutSeconds;
        int logLevel;

        public Builder(String appName, String appToken) {
            this.appName = appName;
            this.appToken = appToken;
        }

        public Builder setSessionTimeoutSeconds(int seconds) {
            sessionTimeoutSeconds = seconds;
            return this;
        }

        public Builder setLogLevel(int level) {
            logLevel = level;
            return this;
        }

        public AirbridgeConfig build() {
            return new AirbridgeConfig(this);
        }
    }
}
