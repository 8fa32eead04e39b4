// Stand-in for the VPN SDK (unified.vpn.sdk), which no registry serves: the client of the carrier's VPN
// backend (login, logout). There is no backend here: the stand-in keeps the login itself. It
// issues a fresh access token for an anonymous login or a login with a token, and refuses a login
// with an empty token as the backend does (401).
package unified.vpn.sdk;

import java.util.UUID;

public class Backend {

    private User user;

    Backend() {
    }

    public void login(AuthMethod method, Callback<User> callback) {
        if (!AuthMethod.ANONYMOUS.equals(method.type) && (method.token == null || method.token.isEmpty())) {
            callback.failure(new PartnerApiException(401, "UNAUTHORIZED", "No token for " + method.type));
            return;
        }
        user = new User(UUID.randomUUID().toString());
        callback.success(user);
    }

    public void logout(CompletableCallback callback) {
        user = null;
        callback.complete();
    }

    public boolean isLoggedIn() {
        return user != null;
    }
}
