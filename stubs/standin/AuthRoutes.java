// Stand-in for the app's backend, sign-in area on the login URL: the sign-in page
// (oauth/v2/authorize: a username/password form whose submit issues a one-time code and redirects
// to redirect_uri?code=..), the token exchange (oauth/v2/token), logout, the refusal (401) of any
// request with a token it did not issue or that has expired, or without a token where a route needs
// the signed-in user, and the pages that change
// the password or the username (sso/change-password, sso/change-username), which end by
// redirecting to their redirect_uri. State: seed/auth.json ("auth": clients, users, issued codes,
// tokens and form tickets).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import standin.BackendServer.Reply;
import standin.BackendServer.Request;

final class AuthRoutes {

    /** Where a refused sign-in is sent, below redirect_uri (the app's TelenorConstants.URL_WEB_ERROR). */
    static final String ERROR_PATH = "sso/error/";

    private AuthRoutes() {
    }

    static void register(BackendServer server) {
        server.get("oauth/v2/authorize", request -> signInPage(server, request, null));
        server.post("oauth/v2/authorize", request -> signIn(server, request));
        server.post("oauth/v2/token", request -> token(server, request));
        server.get("oauth/v2/logout", request -> logout(server, request));
        server.get("sso/change-password", request -> changePage(server, request, true, null, null));
        server.post("sso/change-password", request -> change(server, request, true));
        server.get("sso/change-username", request -> changePage(server, request, false, null, null));
        server.post("sso/change-username", request -> change(server, request, false));
    }

    /** Thrown where a route needs the signed-in user and the request has no token; answered with a 401. */
    static final class Unauthorized extends RuntimeException {
    }

    /** The token this server issued that the request's bearer header names, or null. */
    private static JsonObject issued(BackendServer server, Request request) {
        String header = request.headers.getOrDefault("authorization", "");
        return header.startsWith("Bearer ") ? server.area("auth").getAsJsonObject("tokens").getAsJsonObject(header.substring(7)) : null;
    }

    /** The signed-in user of a request: the one its bearer token was issued to. */
    static JsonObject user(BackendServer server, Request request) {
        JsonObject token = issued(server, request);
        if (token == null) {
            throw new Unauthorized();
        }
        return userById(server.area("auth"), token.get("user").getAsString());
    }

    /**
     * The refusal (a 401, as for an ended session) of a request with a bearer token that this
     * server did not issue or that has expired; null for every other request.
     */
    static Reply refused(BackendServer server, Request request) {
        boolean bearer = request.headers.getOrDefault("authorization", "").startsWith("Bearer ");
        JsonObject token = issued(server, request);
        return bearer && (token == null || token.get("expires").getAsLong() < System.currentTimeMillis()) ? Reply.error(401, 1401, "oauth-1") : null;
    }

    /** The customer (party id) of the signed-in user. */
    static String customerId(BackendServer server, Request request) {
        return user(server, request).get("customerId").getAsString();
    }

    private static JsonObject userById(JsonObject auth, String id) {
        for (JsonElement user : auth.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("id").getAsString().equals(id)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userByName(JsonObject auth, String username) {
        for (JsonElement user : auth.getAsJsonArray("users")) {
            if (user.getAsJsonObject().get("username").getAsString().equalsIgnoreCase(username.trim())) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject client(JsonObject auth, String clientId) {
        for (JsonElement client : auth.getAsJsonArray("clients")) {
            if (client.getAsJsonObject().get("clientId").getAsString().equals(clientId)) {
                return client.getAsJsonObject();
            }
        }
        return null;
    }

    private static Reply signInPage(BackendServer server, Request request, String message) {
        Map<String, String> params = request.method.equals("GET") ? request.query : request.form();
        String clientId = params.getOrDefault("client_id", "");
        String redirectUri = params.getOrDefault("redirect_uri", "");
        if (client(server.area("auth"), clientId) == null || redirectUri.isEmpty()
                || (request.method.equals("GET") && !"code".equals(request.query.get("response_type")))) {
            return page(400, "Sign-in", "<p>Unknown client or bad sign-in request.</p>");
        }
        return page(200, "Sign-in", (message == null ? "" : "<p class=\"error\">" + BackendServer.escape(message) + "</p>")
                + "<form method=\"post\" action=\"authorize\">"
                + hidden("client_id", clientId) + hidden("redirect_uri", redirectUri)
                + "<label>Username <input name=\"username\" autocomplete=\"username\"></label>"
                + "<label>Password <input name=\"password\" type=\"password\"></label>"
                + "<button type=\"submit\">Sign in</button></form>");
    }

    /** The form's submit: a one-time code for a known user, else the error address. */
    private static Reply signIn(BackendServer server, Request request) {
        JsonObject auth = server.area("auth");
        Map<String, String> form = request.form();
        String clientId = form.getOrDefault("client_id", "");
        String redirectUri = form.getOrDefault("redirect_uri", "");
        if (client(auth, clientId) == null || redirectUri.isEmpty()) {
            return signInPage(server, request, null);
        }
        JsonObject user = userByName(auth, form.getOrDefault("username", ""));
        if (user == null || !user.get("password").getAsString().equals(form.getOrDefault("password", ""))) {
            return Reply.redirect(redirectUri + (redirectUri.endsWith("/") ? "" : "/") + ERROR_PATH);
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        JsonObject issued = new JsonObject();
        issued.addProperty("user", user.get("id").getAsString());
        issued.addProperty("clientId", clientId);
        issued.addProperty("redirectUri", redirectUri);
        auth.getAsJsonObject("codes").add(code, issued);
        // No state parameter is passed back with the code, unlike the OAuth 2.0 authorization-code
        // flow, which returns the client's state unchanged. The sign-in form keeps no state
        // either.
        return Reply.redirect(redirectUri + (redirectUri.contains("?") ? "&" : "?") + "code=" + code);
    }

    /** The code (once) for a token: {"access_token","token_type","expires_in"} (seconds). */
    private static Reply token(BackendServer server, Request request) {
        JsonObject auth = server.area("auth");
        String header = request.headers.getOrDefault("authorization", "");
        String[] credentials = header.startsWith("Basic ")
                ? new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2)
                : new String[0];
        JsonObject client = credentials.length == 2 ? client(auth, credentials[0]) : null;
        if (client == null || !client.get("secret").getAsString().equals(credentials[1])) {
            return Reply.error(401, 1401, "oauth-1");
        }
        Map<String, String> form = request.form();
        JsonObject codes = auth.getAsJsonObject("codes");
        String code = form.getOrDefault("code", "");
        JsonObject issued = codes.has(code) ? codes.getAsJsonObject(code) : null;
        if (!"authorization_code".equals(form.get("grant_type")) || issued == null
                || !issued.get("clientId").getAsString().equals(credentials[0])
                || !issued.get("redirectUri").getAsString().equals(form.get("redirect_uri"))) {
            return Reply.error(400, 1400, "oauth-1");
        }
        codes.remove(code);
        long lifetime = auth.get("tokenLifetimeSeconds").getAsLong();
        String accessToken = UUID.randomUUID().toString().replace("-", "");
        JsonObject token = new JsonObject();
        token.addProperty("user", issued.get("user").getAsString());
        token.addProperty("expires", System.currentTimeMillis() + lifetime * 1000);
        auth.getAsJsonObject("tokens").add(accessToken, token);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", accessToken);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", lifetime);
        return Reply.json(reply);
    }

    /** Ends the bearer token's session. */
    private static Reply logout(BackendServer server, Request request) {
        String header = request.headers.getOrDefault("authorization", "");
        boolean known = header.startsWith("Bearer ")
                && server.area("auth").getAsJsonObject("tokens").remove(header.substring(7)) != null;
        JsonObject reply = new JsonObject();
        reply.addProperty("loggedOut", known);
        return Reply.json(reply);
    }

    /**
     * The change page of the signed-in user. Its form carries a one-time ticket for that user,
     * since the page's own submit goes without the bearer header.
     */
    private static Reply changePage(BackendServer server, Request request, boolean password, JsonObject user, String message) {
        Map<String, String> params = request.method.equals("GET") ? request.query : request.form();
        String redirectUri = params.getOrDefault("redirect_uri", "");
        if (redirectUri.isEmpty()) {
            return page(400, "Change", "<p>redirect_uri is missing.</p>");
        }
        if (user == null) {
            user = user(server, request);
        }
        String ticket = UUID.randomUUID().toString().replace("-", "");
        server.area("auth").getAsJsonObject("tickets").addProperty(ticket, user.get("id").getAsString());
        String fields = password
                ? "<label>Current password <input name=\"password\" type=\"password\"></label>"
                + "<label>New password <input name=\"newPassword\" type=\"password\"></label>"
                + "<label>Repeat new password <input name=\"repeatPassword\" type=\"password\"></label>"
                : "<p>Username: " + BackendServer.escape(user.get("username").getAsString()) + "</p>"
                + "<label>New username <input name=\"newUsername\"></label>"
                + "<label>Password <input name=\"password\" type=\"password\"></label>";
        String title = password ? "Change password" : "Change username";
        return page(200, title, (message == null ? "" : "<p class=\"error\">" + BackendServer.escape(message) + "</p>")
                + "<form method=\"post\" action=\"" + (password ? "change-password" : "change-username") + "\">"
                + hidden("redirect_uri", redirectUri) + hidden("ticket", ticket) + fields
                + "<button type=\"submit\">Save</button></form>");
    }

    private static Reply change(BackendServer server, Request request, boolean password) {
        JsonObject auth = server.area("auth");
        Map<String, String> form = request.form();
        JsonElement userId = auth.getAsJsonObject("tickets").remove(form.getOrDefault("ticket", ""));
        if (userId == null || form.getOrDefault("redirect_uri", "").isEmpty()) {
            return page(400, "Change", "<p>The form has expired; open the page again.</p>");
        }
        JsonObject user = userById(auth, userId.getAsString());
        if (!user.get("password").getAsString().equals(form.getOrDefault("password", ""))) {
            return changePage(server, request, password, user, "Wrong password.");
        }
        if (password) {
            String newPassword = form.getOrDefault("newPassword", "");
            if (newPassword.length() < 6 || !newPassword.equals(form.get("repeatPassword"))) {
                return changePage(server, request, true, user, "The new password must have at least 6 characters and be repeated exactly.");
            }
            user.addProperty("password", newPassword);
        } else {
            String newUsername = form.getOrDefault("newUsername", "").trim();
            JsonObject holder = userByName(auth, newUsername);
            if (newUsername.isEmpty() || (holder != null && holder != user)) {
                return changePage(server, request, false, user, "That username cannot be used.");
            }
            user.addProperty("username", newUsername);
        }
        return Reply.redirect(form.get("redirect_uri"));
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + BackendServer.escape(value) + "\">";
    }

    private static Reply page(int status, String title, String body) {
        return new Reply(status, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>", "text/html; charset=utf-8");
    }
}
