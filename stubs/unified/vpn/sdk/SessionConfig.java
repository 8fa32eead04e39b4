// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: what a VPN session is started with.
package unified.vpn.sdk;

public class SessionConfig {

    final String reason;
    final String location;
    final VpnParams vpnParams;
    final FireshieldConfig fireshieldConfig;
    final String transport;

    private SessionConfig(Builder builder) {
        reason = builder.reason;
        location = builder.location;
        vpnParams = builder.vpnParams;
        fireshieldConfig = builder.fireshieldConfig;
        transport = builder.transport;
    }

    public static class Builder {
        private String reason;
        private String location;
        private VpnParams vpnParams;
        private FireshieldConfig fireshieldConfig;
        private String transport;

        public Builder withReason(String reason) {
            this.reason = reason;
            return this;
        }

        public Builder withLocation(String location) {
            this.location = location;
            return this;
        }

        public Builder withVpnParams(VpnParams vpnParams) {
            this.vpnParams = vpnParams;
            return this;
        }

        public Builder withFireshieldConfig(FireshieldConfig fireshieldConfig) {
            this.fireshieldConfig = fireshieldConfig;
            return this;
        }

        public Builder withTransport(String transport) {
            this.transport = transport;
            return this;
        }

        public SessionConfig build() {
            return new SessionConfig(this);
        }
    }
}
