// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the logged-in user, with the
// access token that the backend issued at login.
package unified.vpn.sdk;

public class User {

    final String accessToken;

    User(String accessToken) {
        this.accessToken = accessToken;
    }
}
