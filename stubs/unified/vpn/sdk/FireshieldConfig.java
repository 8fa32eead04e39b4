// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the firewall of the tunnel
// (Fireshield), on or off for a session.
package unified.vpn.sdk;

public class FireshieldConfig {

    final boolean enabled;

    private FireshieldConfig(boolean enabled) {
        this.enabled = enabled;
    }

    public static class Builder {
        private boolean enabled;

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public FireshieldConfig build() {
            return new FireshieldConfig(enabled);
        }
    }
}
