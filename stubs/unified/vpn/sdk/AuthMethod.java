// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: how Backend.login authenticates:
// anonymously, or with a token that the named provider issued.
package unified.vpn.sdk;

public class AuthMethod {

    static final String ANONYMOUS = "anonymous";

    final String type;
    final String token;

    private AuthMethod(String type, String token) {
        this.type = type;
        this.token = token;
    }

    public static AuthMethod anonymous() {
        return new AuthMethod(ANONYMOUS, null);
    }

    public static AuthMethod custom(String token, String type) {
        return new AuthMethod(type, token);
    }
}
