// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the tunnel's parameters (here the
// two DNS servers).
package unified.vpn.sdk;

public class VpnParams {

    final String dns1;
    final String dns2;

    private VpnParams(Builder builder) {
        dns1 = builder.dns1;
        dns2 = builder.dns2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String dns1;
        private String dns2;

        public Builder dns1(String dns1) {
            this.dns1 = dns1;
            return this;
        }

        public Builder dns2(String dns2) {
            this.dns2 = dns2;
            return this;
        }

        public VpnParams build() {
            return new VpnParams(this);
        }
    }
}
