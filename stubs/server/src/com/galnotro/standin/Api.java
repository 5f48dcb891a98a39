/*
 * Part of the stand-in for the app's backend servers: the router and the answers of the sign-in
 * server, the API gateway, the portal and the content host, each computed from the Store.
 */
package com.galnotro.standin;

import com.galnotro.standin.StandInServer.Req;
import com.galnotro.standin.StandInServer.Res;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static com.galnotro.standin.StandInServer.array;
import static com.galnotro.standin.StandInServer.split;
import static com.galnotro.standin.Store.bool;
import static com.galnotro.standin.Store.copy;
import static com.galnotro.standin.Store.str;
import static com.galnotro.standin.Store.strings;

final class Api {
    interface Handler {
        Res handle(Req req) throws Exception;
    }

    private static final class Route {
        String method;
        String host;
        String[] segments;
        boolean open;
        Handler handler;
    }

    static final String FWS = "https://api.sample-org.example";
    static final String ISSUER = FWS + "/authentication/v1/sso";
    private static final long TOKEN_SECONDS = 3600;

    private final Store db;
    private final List<Route> routes = new ArrayList<>();
    /** Issued opaque tokens (access, refresh, sso, toplink, authorization codes) -> what they stand for. */
    private final Map<String, JsonObject> tokens = new HashMap<>();
    private final Set<String> revoked = new LinkedHashSet<>();
    /** Per user, when the sign-in was last revoked: id tokens issued before then are refused. */
    private final Map<String, Long> revokedAt = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Api(Store db) {
        this.db = db;
        authRoutes();
        userRoutes();
        eventRoutes();
        agendaRoutes();
        searchRoutes();
        communityRoutes();
        miscRoutes();
        contentRoutes();
    }

    // ================================================================ router

    /** pattern: "[!]host /path/{var}/**" — "!" marks a route that needs no signed-in user. */
    private void on(String method, String pattern, Handler handler) {
        Route r = new Route();
        r.open = pattern.startsWith("!");
        String p = r.open ? pattern.substring(1) : pattern;
        int space = p.indexOf(' ');
        r.host = p.substring(0, space);
        r.segments = p.substring(space + 1).replaceAll("^/+", "").split("/");
        r.method = method;
        r.handler = handler;
        routes.add(r);
    }

    private static String hostKind(String host) {
        if (host.startsWith("content")) return "ci";
        if (host.startsWith("classifier")) return "classifier";
        if (host.startsWith("portal")) return "portal";
        return "api";
    }

    Res dispatch(Req req) throws Exception {
        String kind = hostKind(req.host);
        String[] path = req.path.replaceAll("^/+", "").replaceAll("/+$", "").split("/");
        boolean pathMatched = false;
        synchronized (db) {
            for (Route r : routes) {
                if (!r.host.equals(kind)) continue;
                Map<String, String> vars = match(r.segments, path);
                if (vars == null) continue;
                pathMatched = true;
                if (!r.method.equals(req.method)) continue;
                req.vars = vars;
                if (!r.open) {
                    req.user = userFor(req, kind);
                    if (req.user == null) return Res.error(401, "Unauthorized");
                    if (req.headers.getFirst("X-Authorization") != null && !apiKeyOk(req)) return Res.error(403, "Invalid API key");
                } else {
                    req.user = userFor(req, kind);
                }
                return r.handler.handle(req);
            }
        }
        System.err.println("standin: no route " + req.method + " " + kind + " " + req.path);
        return pathMatched ? Res.error(405, "Method not allowed") : Res.error(404, "Not found: " + req.path);
    }

    private static Map<String, String> match(String[] pattern, String[] path) {
        Map<String, String> vars = new HashMap<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("**")) {
                vars.put("rest", String.join("/", java.util.Arrays.copyOfRange(path, Math.min(i, path.length), path.length)));
                return vars;
            }
            if (i >= path.length) return null;
            if (pattern[i].startsWith("{")) vars.put(pattern[i].substring(1, pattern[i].length() - 1), StandInServer.decode(path[i]));
            else if (!pattern[i].equals(path[i])) return null;
        }
        return pattern.length == path.length ? vars : null;
    }

    private boolean apiKeyOk(Req req) {
        String expected = setting("getNativePRODXApiKey");
        return expected == null || expected.equals(req.headers.getFirst("x-api-key"));
    }

    /** The setting the native "keys" stand-in answers (Base64-encoded) to the app, as the app sends it. */
    private static String setting(String name) {
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isEmpty() ? null : v;
    }

    // ================================================================ tokens and users

    private JsonObject userFor(Req req, String kind) {
        String header = kind.equals("api") ? req.headers.getFirst("Authorization") : req.headers.getFirst("X-Authorization");
        if (header == null && !kind.equals("api")) header = req.headers.getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring(7).trim();
        if (revoked.contains(token)) return null;
        JsonObject issued = tokens.get(token);
        if (issued != null) {
            String k = str(issued, "kind");
            if (!"access".equals(k) && !"toplink".equals(k)) return null;
            if (issued.get("exp").getAsLong() < now()) return null;
            return db.find("users", str(issued, "user"));
        }
        JsonObject claims = StandInServer.jwtClaims(token);
        if (claims == null || !ISSUER.equals(str(claims, "iss")) || !claims.has("exp") || claims.get("exp").getAsLong() < now()) return null;
        if (claims.has("iat") && claims.get("iat").getAsLong() < revokedAt.getOrDefault(str(claims, "sub"), 0L)) return null;
        JsonObject user = claims.getAsJsonObject("user");
        return user == null ? null : db.find("users", str(user, "id"));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private String issue(String kind, String userId, long seconds, JsonObject extra) {
        String token = kind.substring(0, 2) + "-" + UUID.randomUUID();
        JsonObject t = extra == null ? new JsonObject() : extra;
        t.addProperty("kind", kind);
        t.addProperty("user", userId);
        t.addProperty("exp", now() + seconds);
        tokens.put(token, t);
        return token;
    }

    private JsonObject take(String token, String kind) {
        JsonObject t = token == null ? null : tokens.get(token);
        if (t == null || !kind.equals(str(t, "kind")) || t.get("exp").getAsLong() < now() || revoked.contains(token)) return null;
        return t;
    }

    /** The unsigned id token: the claims AuthStateManager reads (user, picture, permissions) and those AppAuth checks. */
    private String idToken(JsonObject person, String clientId, String nonce) {
        JsonObject claims = new JsonObject();
        claims.addProperty("iss", ISSUER);
        claims.addProperty("sub", str(person, "id"));
        claims.addProperty("aud", clientId == null ? "maa" : clientId);
        claims.addProperty("iat", now());
        claims.addProperty("exp", now() + TOKEN_SECONDS);
        if (nonce != null) claims.addProperty("nonce", nonce);
        claims.add("user", userShape(person));
        claims.addProperty("picture", str(person, "photoUrl"));
        claims.add("permissions", person.has("accessPermissions") ? person.get("accessPermissions") : new JsonArray());
        return StandInServer.jwt(claims);
    }

    private Res tokenResponse(JsonObject person, String clientId, String nonce) {
        String id = str(person, "id");
        JsonObject o = new JsonObject();
        o.addProperty("access_token", issue("access", id, TOKEN_SECONDS, null));
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", TOKEN_SECONDS);
        JsonObject refresh = new JsonObject();
        refresh.addProperty("client", clientId);
        o.addProperty("refresh_token", issue("refresh", id, 30L * 24 * 3600, refresh));
        o.addProperty("id_token", idToken(person, clientId, nonce));
        o.addProperty("scope", "openid email profile api");
        return Res.json(o);
    }

    /** Keeps a message the server would send by e-mail; tests read the codes from it. */
    private void mail(JsonObject person, String text, String key, String value) {
        JsonObject m = new JsonObject();
        m.add("userId", person.get("id"));
        m.add("to", person.get("email"));
        m.addProperty("text", text);
        m.addProperty(key, value);
        m.addProperty("sentAt", db.now());
        db.add("outbox", m);
    }

    private boolean clientOk(String clientId, String secret) {
        String expected = setting("getNativeProdClientId");
        String expectedSecret = setting("getNativeProdClientSecret");
        return clientId != null && !clientId.isEmpty() && (expected == null || expected.equals(clientId))
                && (secret == null || expectedSecret == null || expectedSecret.equals(secret));
    }

    /** A person as the app's User / User.Me read it (snake_case names beside the camelCase ones). */
    JsonObject userShape(JsonObject person) {
        JsonObject u = new JsonObject();
        for (String key : new String[]{"id", "email", "username", "position", "positionTitle", "organizationId", "description", "uuid"}) {
            if (person.has(key)) u.add(key, person.get(key));
        }
        rename(person, u, "firstName", "first_name");
        rename(person, u, "lastName", "last_name");
        rename(person, u, "fullName", "full_name");
        rename(person, u, "photoUrl", "picture");
        rename(person, u, "organizationName", "organization_name");
        rename(person, u, "organizationCountry", "organization_country");
        rename(person, u, "topLevelOrganizationId", "top_level_organization_id");
        JsonObject manager = db.find("users", str(person, "engagementManagerId"));
        if (manager != null) {
            u.add("primary_engagement_manager_account_id", manager.get("id"));
            u.add("primary_engagement_manager_name", manager.get("fullName"));
        }
        if (person.has("account")) person.getAsJsonObject("account").entrySet().forEach(e -> u.add(e.getKey(), e.getValue()));
        return u;
    }

    private static void rename(JsonObject from, JsonObject to, String a, String b) {
        if (from.has(a)) to.add(b, from.get(a));
    }

    private JsonObject me(Req req) {
        JsonObject me = member(req.user);
        userShape(req.user).entrySet().forEach(e -> me.add(e.getKey(), e.getValue()));
        return me;
    }

    /** A person as Toplink.Member / the participant tables read it: the seed fields minus private ones. */
    JsonObject member(JsonObject person) {
        JsonObject m = copy(person);
        for (String hidden : new String[]{"password", "account", "accessPermissions", "eventPermissions", "delegators", "delegates", "privacy", "events",
                "logistics", "interests", "hiddenRecommendations", "met", "matchmakingDescription", "knowledgeLanguages", "location", "platforms",
                "badgeType", "engagementManagerId", "accessControl", "cochair", "expert", "relation", "matchmakingDescription"}) m.remove(hidden);
        m.addProperty("name", str(person, "fullName"));
        return m;
    }

    // ================================================================ sign-in

    private void authRoutes() {
        on("GET", "!api /authentication/v1/sso/.well-known/openid-configuration", r -> {
            JsonObject d = new JsonObject();
            d.addProperty("issuer", ISSUER);
            d.addProperty("authorization_endpoint", ISSUER + "/authorize");
            d.addProperty("token_endpoint", ISSUER + "/token");
            // The userinfo and logout endpoints named in this discovery document have no route in
            // this stub, so requests to them get 404. An OpenID Connect provider answers the
            // endpoints its discovery document names.
            d.addProperty("userinfo_endpoint", ISSUER + "/userinfo");
            d.addProperty("revocation_endpoint", ISSUER + "/revoke");
            d.addProperty("end_session_endpoint", ISSUER + "/logout");
            d.addProperty("jwks_uri", ISSUER + "/jwks");
            d.add("response_types_supported", array(List.of(StandInServer.p("code"))));
            d.add("subject_types_supported", array(List.of(StandInServer.p("public"))));
            // Only "none" is offered here, and the jwks route answers an empty key set, so id
            // tokens from this stub carry no signature. An OpenID Connect provider must list RS256
            // among its signing algorithms and publish its keys.
            d.add("id_token_signing_alg_values_supported", array(List.of(StandInServer.p("none"))));
            d.add("scopes_supported", array(List.of(StandInServer.p("openid"), StandInServer.p("email"), StandInServer.p("profile"), StandInServer.p("api"))));
            d.add("grant_types_supported", array(List.of(StandInServer.p("authorization_code"), StandInServer.p("refresh_token"))));
            d.add("code_challenge_methods_supported", array(List.of(StandInServer.p("S256"), StandInServer.p("plain"))));
            return Res.json(d);
        });
        on("GET", "!api /authentication/v1/sso/jwks", r -> Res.json(JsonParser.parseString("{\"keys\":[]}")));
        // The browser step: signs in the user named by login_hint/username (with its password when
        // one is given), else the seed's default user, and redirects back with a one-time code.
        on("GET", "!api /authentication/v1/sso/authorize", r -> {
            String redirect = r.q("redirect_uri");
            if (redirect == null || !clientOk(r.q("client_id"), null)) return Res.error(400, "invalid_request");
            String name = r.q("username") != null ? r.q("username") : r.q("login_hint");
            JsonObject person = name != null ? personByLogin(name) : db.find("users", str(db.settings, "signInAs"));
            String sep = redirect.contains("?") ? "&" : "?";
            String state = r.q("state") == null ? "" : "&state=" + StandInServer.encode(r.q("state"));
            if (person == null || (r.q("password") != null && !r.q("password").equals(str(person, "password")))) {
                return Res.redirect(redirect + sep + "error=access_denied" + state);
            }
            JsonObject code = new JsonObject();
            code.addProperty("client", r.q("client_id"));
            code.addProperty("redirect", redirect);
            if (r.q("nonce") != null) code.addProperty("nonce", r.q("nonce"));
            if (r.q("code_challenge") != null) code.addProperty("challenge", r.q("code_challenge"));
            code.addProperty("method", r.q("code_challenge_method"));
            return Res.redirect(redirect + sep + "code=" + issue("code", str(person, "id"), 600, code) + state);
        });
        on("POST", "!api /authentication/v1/sso/token", this::token);
        on("POST", "!api /authentication/v1/oauth2/token", this::token);
        on("POST", "!api /authentication/v1/sso/revoke", r -> {
            String token = r.form().get("token");
            if (token != null) {
                revoked.add(token);
                JsonObject t = tokens.get(token);
                // Revoking one token ends the sign-in: the user's other tokens go too.
                if (t != null) tokens.entrySet().removeIf(e -> str(t, "user").equals(str(e.getValue(), "user")) && !"code".equals(str(e.getValue(), "kind")));
                JsonObject claims = StandInServer.jwtClaims(token);
                String user = t != null ? str(t, "user") : claims != null ? str(claims, "sub") : null;
                if (user != null) revokedAt.put(user, now());
            }
            return Res.json(new JsonObject());
        });
        on("POST", "api /authentication/v1/sso/masquerade", r -> {
            Map<String, String> f = r.form();
            if (!clientOk(f.get("client_id"), f.get("client_secret"))) return Res.error(401, "invalid_client");
            JsonObject target = db.find("users", f.get("masquerade_as"));
            if (target == null) return Res.error(404, "No such user");
            boolean allowed = strings(r.user, "delegators").contains(str(target, "id"))
                    || strings(r.user, "eventPermissions").contains("event:login_as") || str(target, "id").equals(r.userId());
            if (!allowed) return Res.error(403, "Not allowed to act for this user");
            JsonObject o = new JsonObject();
            o.addProperty("id_token", idToken(target, f.get("client_id"), null));
            return Res.json(o);
        });
        on("GET", "api /authentication/v1/single_sign_on", r -> {
            JsonObject extra = new JsonObject();
            if (r.q("ssoRedirectionUrl") != null) extra.addProperty("url", r.q("ssoRedirectionUrl"));
            JsonObject o = new JsonObject();
            o.addProperty("token", issue("sso", r.userId(), 600, extra));
            return Res.json(o);
        });
        on("GET", "!api /authentication/v1/sso/sso_redirect", r -> {
            if (r.q("token") == null && r.q("ssoRedirectionUrl") != null) return Res.redirect(r.q("ssoRedirectionUrl"));
            JsonObject t = take(r.q("token"), "sso");
            if (t == null || str(t, "url") == null) return Res.error(401, "invalid token");
            return Res.redirect(str(t, "url"));
        });
        on("GET", "api /authentication/v1/salesforce_id_token", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("salesforceIdToken", idToken(r.user, "salesforce", null));
            return Res.json(o);
        });
        // Username step of the passcode sign-in: answers the account and mails it a passcode.
        on("POST", "!api /authentication/v1/verify", r -> {
            JsonObject person = personByLogin(r.form().get("username"));
            if (person == null) return Res.error(404, "Unknown user");
            String passcode = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
            JsonObject extra = new JsonObject();
            extra.addProperty("passcode", passcode);
            issue("passcode", str(person, "id"), 900, extra);
            mail(person, "Your sign-in passcode is " + passcode, "passcode", passcode);
            JsonObject account = userShape(person);
            member(person).entrySet().forEach(e -> account.add(e.getKey(), e.getValue()));
            return Res.json(account);
        });
        // Magic link: mails a one-time sign-in token.
        on("POST", "!api /authentication/v1/passwordless", r -> {
            Map<String, String> f = r.form();
            JsonObject person = personByLogin(firstNonNull(f.get("email"), f.get("username")));
            if (person == null) return Res.error(404, "Unknown user");
            String token = issue("magic", str(person, "id"), 900, null);
            mail(person, "Sign in: https://deeplink.app.example/login?token=" + token, "token", token);
            return Res.json(new JsonObject());
        });
        on("POST", "!api /toplink/v2/api/v1/onboarding/password-reset", r -> {
            JsonObject person = personByLogin(r.form().get("name"));
            if (person == null) return Res.error(404, "Unknown user");
            String token = issue("reset", str(person, "id"), 3600, null);
            mail(person, "Choose a new password: https://deeplink.app.example/reset/" + token, "token", token);
            return Res.json(new JsonObject());
        });
        on("POST", "!api /toplink/v2/api/v1/onboarding/password-reset/lr/{token}", r -> {
            JsonObject t = take(r.v("token"), "reset");
            String password = r.form().get("password");
            if (t == null) return Res.error(404, "Unknown or expired link");
            // The same length rule the app's new-password screen checks (ChooseNewPasswordActivity).
            if (password == null || password.length() < 6) return Res.error(400, "Password too short");
            db.find("users", str(t, "user")).addProperty("password", password);
            tokens.remove(r.v("token"));
            return Res.json(new JsonObject());
        });
    }

    private Res token(Req r) {
        Map<String, String> f = r.form();
        String grant = firstNonNull(f.get("grant_type"), f.get("grantType"));
        String clientId = firstNonNull(f.get("client_id"), f.get("clientId"));
        String secret = firstNonNull(f.get("client_secret"), f.get("clientSecret"));
        if (clientId == null && r.headers.getFirst("Authorization") != null && r.headers.getFirst("Authorization").startsWith("Basic ")) {
            String[] basic = new String(java.util.Base64.getDecoder().decode(r.headers.getFirst("Authorization").substring(6)), StandardCharsets.UTF_8).split(":", 2);
            clientId = StandInServer.decode(basic[0]);
            secret = basic.length > 1 ? StandInServer.decode(basic[1]) : null;
        }
        if (!clientOk(clientId, secret)) return Res.error(401, "invalid_client");
        if ("authorization_code".equals(grant)) {
            String code = f.get("code");
            JsonObject c = take(code, "code");
            // redirect_uri is compared only when the token request sends one. An OAuth 2.0 server
            // requires it in the token request whenever the authorize step carried one, and the
            // authorize route here always does.
            if (c == null || !clientId.equals(str(c, "client")) || (f.get("redirect_uri") != null && !f.get("redirect_uri").equals(str(c, "redirect")))) {
                return Res.error(400, "invalid_grant");
            }
            if (c.has("challenge") && !pkceOk(str(c, "challenge"), str(c, "method"), f.get("code_verifier"))) return Res.error(400, "invalid_grant");
            tokens.remove(code);
            return tokenResponse(db.find("users", str(c, "user")), clientId, str(c, "nonce"));
        }
        if ("refresh_token".equals(grant)) {
            String refresh = firstNonNull(f.get("refresh_token"), f.get("refreshToken"));
            JsonObject t = take(refresh, "refresh");
            // An unknown, expired or revoked refresh token answers invalid_grant with 401 here.
            // OAuth 2.0 token endpoints answer invalid_grant with 400, as the authorization-code
            // branch above does.
            if (t == null) return Res.error(401, "invalid_grant");
            return tokenResponse(db.find("users", str(t, "user")), clientId, null);
        }
        if ("passcode".equals(grant)) {
            String passcode = f.get("passcode");
            Map.Entry<String, JsonObject> t = tokens.entrySet().stream().filter(e -> "passcode".equals(str(e.getValue(), "kind"))
                    && passcode != null && passcode.equals(str(e.getValue(), "passcode")) && e.getValue().get("exp").getAsLong() >= now()).findFirst().orElse(null);
            if (t == null) return Res.error(401, "invalid_grant");
            tokens.remove(t.getKey());
            return tokenResponse(db.find("users", str(t.getValue(), "user")), clientId, null);
        }
        if ("passwordless".equals(grant)) {
            String token = f.get("token");
            JsonObject t = take(token, "magic");
            if (t == null) return Res.error(401, "invalid_grant");
            tokens.remove(token);
            return tokenResponse(db.find("users", str(t, "user")), clientId, null);
        }
        if ("password".equals(grant)) {
            JsonObject person = personByLogin(f.get("username"));
            // A wrong username or password answers invalid_grant with 401 in this stub. An OAuth
            // 2.0 token endpoint answers a failed password grant with 400.
            if (person == null || !String.valueOf(f.get("password")).equals(str(person, "password"))) return Res.error(401, "invalid_grant");
            return tokenResponse(person, clientId, null);
        }
        return Res.error(400, "unsupported_grant_type");
    }

    private static boolean pkceOk(String challenge, String method, String verifier) {
        if (verifier == null) return false;
        if (!"S256".equals(method)) return challenge.equals(verifier);
        try {
            byte[] hash = java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return challenge.equals(java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(hash));
        } catch (Exception e) {
            return false;
        }
    }

    private JsonObject personByLogin(String login) {
        if (login == null) return null;
        return db.first("users", u -> login.equalsIgnoreCase(str(u, "username")) || login.equalsIgnoreCase(str(u, "email")) || login.equals(str(u, "id")));
    }

    static String firstNonNull(String... values) {
        for (String v : values) if (v != null) return v;
        return null;
    }

    // ================================================================ users

    private void userRoutes() {
        on("GET", "api /users/v1/user/me", r -> Res.json(me(r)));
        on("GET", "api /users/v1/user/me/permissions", r -> Res.json(r.user.has("accessPermissions") ? r.user.get("accessPermissions") : new JsonArray()));
        on("GET", "api /users/v1/user", r -> {
            List<String> ids = split(r.q("ids"));
            return list(r, db.where("users", u -> ids.isEmpty() || ids.contains(str(u, "id"))).stream().map(this::member).collect(Collectors.toList()));
        });
        on("GET", "api /users/v1/user/search", r -> {
            // People the user may act for (masquerade): the delegators, or anyone for event:login_as.
            boolean all = strings(r.user, "eventPermissions").contains("event:login_as");
            List<String> allowed = strings(r.user, "delegators");
            return Res.json(array(db.where("users", u -> (all || allowed.contains(str(u, "id"))) && text(u, r.q("query")))
                    .stream().map(this::member).collect(Collectors.toList())));
        });
        on("GET", "api /users/v1/user/{id}", r -> {
            JsonObject u = db.find("users", r.v("id"));
            return u == null ? Res.error(404, "No such user") : Res.json(member(u));
        });
        on("GET", "api /users/v1/user/{id}/contributions", r -> Res.json(array(
                db.where("posts", p -> r.v("id").equals(str(p, "authorId"))).stream().map(p -> discussion(p, r.userId())).collect(Collectors.toList()))));
        on("GET", "api /users/v1/flagged/{id}", r -> list(r, db.where("flags", f -> r.v("id").equals(str(f, "targetId")))
                .stream().map(f -> db.find("users", str(f, "userId"))).filter(u -> u != null).map(this::member).collect(Collectors.toList())));
        on("GET", "api /users/v1/recipients/search", r -> {
            List<String> ids = split(r.q("ids"));
            return Res.json(array(db.where("users", u -> !u.equals(r.user) && (ids.isEmpty() ? text(u, r.q("query")) : ids.contains(str(u, "id"))))
                    .stream().map(this::member).collect(Collectors.toList())));
        });
        on("GET", "api /users/v1/recipients/{id}", r -> {
            JsonObject u = db.find("users", r.v("id"));
            if (u == null) return Res.error(404, "No such user");
            JsonObject o = new JsonObject();
            for (String k : new String[]{"id", "firstName", "lastName", "fullName", "photoUrl", "thumbnailUrl"}) o.add(k, u.get(k));
            o.addProperty("messagingBlocked", bool(u, "messagingBlocked") || !strings(u, "accessPermissions").contains("messaging:access"));
            return Res.json(o);
        });
        on("GET", "api /users/v1/organizations/{id}", r -> found(db.find("organizations", r.v("id"))));
        on("GET", "api /users/v1/privacy_settings", r -> Res.json(privacy(r.user)));
        on("PUT", "api /users/v1/privacy_settings", r -> {
            JsonObject p = privacy(r.user);
            r.json().entrySet().forEach(e -> p.add(e.getKey(), e.getValue()));
            return Res.json(p);
        });
        on("POST", "api /users/v1/images", r -> {
            byte[] image = Multipart.file(r, "image");
            if (image == null) return Res.error(400, "No image");
            String url = r.base + "/users/v1/images/" + r.userId() + "-" + System.currentTimeMillis() + ".jpg";
            files.put(url.substring(url.indexOf("/users/")), image);
            r.user.addProperty("photoUrl", url);
            r.user.addProperty("thumbnailUrl", url);
            Store.touch(r.user);
            JsonObject o = new JsonObject();
            o.addProperty("id", r.userId());
            o.addProperty("photoUrl", url);
            o.addProperty("url", url);
            return Res.json(o);
        });
        on("GET", "!api /users/v1/images/{name}", r -> file(r.path));
        // Follows ("flags"): GET by objectType or targetIds, POST {targetId}, DELETE /{targetId}.
        on("GET", "api /users/v1/user/me/flags", r -> {
            List<String> targets = split(r.q("targetIds"));
            return Res.json(array(db.where("flags", f -> r.userId().equals(str(f, "userId"))
                    && (r.q("objectType") == null || r.q("objectType").equals(str(f, "objectType")))
                    && (targets.isEmpty() || targets.contains(str(f, "targetId")))).stream().map(f -> {
                        JsonObject o = new JsonObject();
                        o.add("targetId", f.get("targetId"));
                        o.add("objectType", f.get("objectType"));
                        o.add("flagType", f.get("flagType"));
                        return o;
                    }).collect(Collectors.toList())));
        });
        on("POST", "api /users/v1/user/me/flags", r -> {
            String target = str(r.json(), "targetId");
            String type = objectType(target);
            if (type == null) return Res.error(404, "Nothing to follow with id " + target);
            if (db.first("flags", f -> r.userId().equals(str(f, "userId")) && target.equals(str(f, "targetId"))) != null) return Res.error(409, "Already followed");
            JsonObject f = new JsonObject();
            f.addProperty("userId", r.userId());
            f.addProperty("targetId", target);
            f.addProperty("objectType", type);
            f.addProperty("flagType", "follow");
            db.add("flags", f);
            if (type.equals("account")) notify(target, r.user, "Follow", "User", r.userId(), str(r.user, "fullName") + " started following you");
            return Res.json(201, f);
        });
        on("DELETE", "api /users/v1/user/me/flags/{target}", r ->
                db.remove("flags", f -> r.userId().equals(str(f, "userId")) && r.v("target").equals(str(f, "targetId"))) ? Res.empty(204) : Res.error(404, "Not followed"));
        on("GET", "api /users/v1/sendbird/token", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("token", issue("sendbird", r.userId(), 24 * 3600, null));
            o.addProperty("expires_at", (now() + 24 * 3600) * 1000);
            return Res.json(o);
        });
        on("POST", "api /users/v1/sendbird/users", r -> {
            JsonObject body = r.json();
            JsonArray success = new JsonArray();
            JsonArray failure = new JsonArray();
            JsonElement ids = body.has("users") ? body.get("users") : body.has("userIds") ? body.get("userIds") : body.get("ids");
            if (ids != null && ids.isJsonArray()) ids.getAsJsonArray().forEach(id -> (db.find("users", id.getAsString()) != null ? success : failure).add(id));
            JsonObject o = new JsonObject();
            o.add("success", success);
            o.add("failure", failure);
            return Res.json(o);
        });
        on("GET", "api /users/v1/location", r -> Res.json(r.user.has("location") ? r.user.get("location") : new JsonObject()));
        on("POST", "api /users/v1/location", r -> {
            JsonObject body = r.json();
            if (bool(body, "hidden")) {
                JsonObject hidden = new JsonObject();
                hidden.addProperty("visibility", "hidden");
                r.user.add("location", hidden);
            } else if (body.has("location")) r.user.add("location", body.get("location"));
            return Res.json(r.user.has("location") ? r.user.get("location") : new JsonObject());
        });
        on("GET", "api /users/v1/network", r -> Res.json(array(db.where("users", u -> u.has("location") && !u.equals(r.user)
                && !"hidden".equals(str(u.getAsJsonObject("location"), "visibility"))).stream().map(u -> {
            JsonObject o = member(u);
            o.add("location", u.get("location"));
            return o;
        }).collect(Collectors.toList()))));
    }

    private JsonObject privacy(JsonObject user) {
        if (!user.has("privacy")) user.add("privacy", copy(db.settings.getAsJsonObject("privacyDefaults")));
        return user.getAsJsonObject("privacy");
    }

    /** The kind of object an id names, as the follow flags record it. */
    private String objectType(String id) {
        if (db.find("users", id) != null) return "account";
        if (db.find("topics", id) != null) return "topic";
        if (db.find("communities", id) != null) return "forumCommunity";
        if (db.find("projects", id) != null) return "project";
        if (db.find("events", id) != null) return "event";
        if (db.find("sessions", id) != null) return "session";
        if (db.find("organizations", id) != null) return "organization";
        return null;
    }

    // ================================================================ events

    private JsonObject event(String id) {
        return db.find("events", id);
    }

    private boolean registered(JsonObject event, String userId) {
        for (JsonElement r : event.has("registrations") ? event.getAsJsonArray("registrations") : new JsonArray()) {
            if (userId.equals(str(r.getAsJsonObject(), "user")) && "Registered".equals(str(r.getAsJsonObject(), "status"))) return true;
        }
        return false;
    }

    private void eventRoutes() {
        on("GET", "api /events/v1/events/current", r -> {
            String today = LocalDate.now(db.zone).toString();
            return db.where("events", e -> "Forum Event".equals(str(e, "type")) && registered(e, r.userId()) && str(e, "endDate").compareTo(today) >= 0)
                    .stream().min(Comparator.comparing(e -> str(e, "startDate"))).map(e -> Res.json(e)).orElse(Res.error(404, "No current event"));
        });
        on("GET", "api /events/v1/events_sessions", r -> {
            String today = LocalDate.now(db.zone).toString();
            String period = r.q("timeperiod");
            String status = r.q("status");
            List<JsonObject> events = db.where("events", e -> {
                if ("upcoming".equals(period) && str(e, "endDate").compareTo(today) < 0) return false;
                if ("past".equals(period) && str(e, "endDate").compareTo(today) >= 0) return false;
                if ("registered".equals(status) && !registered(e, r.userId())) return false;
                if ("open_registration".equals(status) && (registered(e, r.userId()) || !"open".equals(str(e, "registrationType")))) return false;
                return true;
            });
            events.sort(Comparator.comparing(e -> str(e, "startDate")));
            if ("past".equals(period)) java.util.Collections.reverse(events);
            return list(r, events.stream().map(e -> {
                JsonObject o = new JsonObject();
                o.addProperty("type", "event");
                o.add("data", e);
                return o;
            }).collect(Collectors.toList()));
        });
        on("GET", "api /events/v1/events/{e}", r -> found(event(r.v("e"))));
        on("GET", "api /events/v1/affiliated-events/{e}", r -> found(event(r.v("e"))));
        on("GET", "api /events/v1/events/{e}/statistics", r -> {
            if (event(r.v("e")) == null) return Res.error(404, "No such event");
            JsonObject s = new JsonObject();
            s.addProperty("numberOfParticipants", String.valueOf(participantsOf(r.v("e")).size()));
            s.addProperty("numberOfSessions", String.valueOf(db.where("sessions", x -> r.v("e").equals(str(x, "eventId")) && !"Private".equals(str(x, "recordType"))).size()));
            s.addProperty("numberOfProjects", String.valueOf(db.where("projects", p -> strings(p, "sessions").stream().anyMatch(id -> db.find("sessions", id) != null && r.v("e").equals(str(db.find("sessions", id), "eventId")))).size()));
            s.addProperty("numberOfRecordedSessions", String.valueOf(db.where("sessions", x -> r.v("e").equals(str(x, "eventId")) && str(x, "webcastUrl") != null).size()));
            return Res.json(s);
        });
        on("GET", "api /events/v1/events/{e}/cochairs", r -> list(r, participantsOf(r.v("e")).stream().filter(u -> bool(u, "cochair")).map(this::member).collect(Collectors.toList())));
        on("GET", "api /events/v1/events/{e}/participants", r -> list(r, participantsOf(r.v("e")).stream().map(this::member).collect(Collectors.toList())));
        on("GET", "api /events/v1/events/{e}/organizations", r -> list(r, db.where("organizations", o -> strings(o, "events").contains(r.v("e")))));
        on("GET", "api /events/v1/events/{e}/partners", r -> list(r, db.where("partners", o -> r.v("e").equals(str(o, "eventId")))));
        on("GET", "api /events/v1/events/{e}/venues", r -> list(r, db.where("venues", o -> r.v("e").equals(str(o, "eventId")))));
        on("GET", "api /events/v1/events/{e}/rooms", r -> list(r, db.where("rooms", o -> r.v("e").equals(str(o, "eventId"))
                && (r.q("type") == null || strings(o, "usage").contains(r.q("type"))))));
        on("GET", "api /events/v1/events/{e}/tracks", r -> list(r, db.where("tracks", o -> r.v("e").equals(str(o, "eventId")))));
        on("GET", "api /events/v1/events/{e}/themes", r -> Res.json(array(db.where("themes", o -> r.v("e").equals(str(o, "eventId"))))));
        on("GET", "api /events/v1/events/{e}/platforms", r -> Res.json(array(db.where("platforms", p -> strings(p, "events").contains(r.v("e"))).stream().map(p -> {
            JsonObject o = copy(p);
            o.add("relatedSessionIds", array(db.where("sessions", x -> r.v("e").equals(str(x, "eventId")) && strings(x, "platforms").contains(str(p, "id")))
                    .stream().map(x -> x.get("id")).collect(Collectors.toList())));
            return o;
        }).collect(Collectors.toList()))));
        // Sessions of the event the user may like: upcoming, not yet in the agenda, sharing the user's interests first.
        on("GET", "api /recommendation-engine/v1/recommendation/events/{e}/users/{u}", r -> {
            ZonedDateTime now = ZonedDateTime.now(db.zone);
            List<String> interests = strings(db.find("users", r.v("u")), "interests");
            List<JsonObject> out = sessionsOf(r.v("e"), r.userId(), false).stream()
                    .filter(x -> !"true".equals(r.q("upcoming")) || db.time(str(x, "endDatetime")) == null || db.time(str(x, "endDatetime")).isAfter(now))
                    .filter(x -> r.q("date") == null || r.q("date").equals(str(x, "date")))
                    .filter(x -> findRole(str(x, "id"), r.v("u")) == null)
                    .sorted(Comparator.comparing((JsonObject x) -> strings(x, "topics").stream().noneMatch(interests::contains)))
                    .limit(r.qi("limit", 3)).collect(Collectors.toList());
            return Res.json(array(out));
        });
        on("GET", "api /events/v1/events/{e}/logistics", r -> Res.json(array(db.where("logistics", o -> r.v("e").equals(str(o, "event"))))));
        on("GET", "api /events/v1/events/{e}/sessions/public", r -> list(r, sessionsOf(r.v("e"), r.userId(), false)));
        on("GET", "api /events/v1/events/{e}/sessions/private", r -> list(r, sessionsOf(r.v("e"), r.userId(), true)));
        on("GET", "api /events/v1/events/{e}/sessions/organisers", r -> Res.json(array(db.where("organizations", o -> strings(o, "events").contains(r.v("e"))).stream().map(o -> {
            JsonObject org = new JsonObject();
            org.add("id", o.get("id"));
            org.add("name", o.get("name"));
            org.addProperty("type", str(o, "organizationType"));
            org.add("photoUrl", o.get("photoUrl"));
            org.add("thumbnailUrl", o.get("thumbnailUrl"));
            org.add("revision", o.get("revision"));
            org.add("organisedSessions", array(db.where("sessions", s -> strings(s, "organisers").contains(str(o, "id"))).stream().map(s -> s.get("id")).collect(Collectors.toList())));
            return org;
        }).collect(Collectors.toList()))));
        on("GET", "api /events/v1/events/{e}/sessions/{s}/participants", r -> list(r, sessionParticipants(r.v("s")).stream().map(this::member).collect(Collectors.toList())));
        on("GET", "api /events/v1/events/{e}/sessions/{s}/recommended", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null) return Res.error(404, "No such session");
            List<String> topics = strings(s, "topics");
            return list(r, sessionsOf(r.v("e"), r.userId(), false).stream().filter(o -> !o.equals(s) && strings(o, "topics").stream().anyMatch(topics::contains)).collect(Collectors.toList()));
        });
        on("GET", "api /events/v1/events/{e}/sessions/{kind}", r -> Res.json(array(sessionsOf(r.v("e"), r.userId(), false).stream()
                .filter(s -> strings(s, "discovery").contains(r.v("kind"))).collect(Collectors.toList()))));
        on("GET", "api /events/v1/events/{e}/occupancies/official", r -> Res.json(array(sessionsOf(r.v("e"), r.userId(), false).stream().map(s -> {
            JsonObject o = new JsonObject();
            long taken = db.where("agenda", a -> str(s, "id").equals(str(a, "sessionId")) && "Confirmed".equals(str(a, "status"))).size();
            long capacity = s.has("capacity") ? s.get("capacity").getAsLong() : 0;
            o.add("sessionId", s.get("id"));
            o.addProperty("sessionCapacity", capacity);
            o.addProperty("occupancyPercent", capacity == 0 ? 0 : (int) (taken * 100 / capacity));
            o.addProperty("remainingCapacity", Math.max(0, capacity - taken));
            return o;
        }).collect(Collectors.toList()))));
        on("GET", "api /events/v1/user/{u}/events/{e}/sessions/speakers", r -> Res.json(array(sessionsOf(r.v("e"), r.userId(), false).stream()
                .filter(x -> strings(x, "speakers").contains(r.v("u"))).collect(Collectors.toList()))));
        on("GET", "api /events/v1/timezones", r -> Res.json(array(db.all("timezones"))));
        on("GET", "api /events/v1/calendar/sessions/{s}", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            return s == null || !visible(s, r.userId()) ? Res.error(404, "No such session") : Res.json(sessionView(s, r.userId()));
        });
        // The session's state for the reader and the actions the session screen offers.
        on("GET", "api /events/v1/calendar/sessions/{s}/status", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null || !visible(s, r.userId())) return Res.error(404, "No such session");
            JsonObject a = findRole(r.v("s"), r.userId());
            String type = a == null ? null : str(a, "type");
            String status = a == null ? null : str(a, "status");
            long taken = db.where("agenda", x -> r.v("s").equals(str(x, "sessionId")) && "Confirmed".equals(str(x, "status"))
                    && ("Signed-up".equals(str(x, "type")) || !bool(s, "signupRequired"))).size();
            long capacity = s.has("capacity") ? s.get("capacity").getAsLong() : 0;
            JsonArray actions = new JsonArray();
            JsonObject o = new JsonObject();
            if ("Invited".equals(status)) {
                actions.add("accept");
                actions.add("decline");
                if (strings(r.user, "eventPermissions").contains("event:delegate")) actions.add("delegate");
                o.addProperty("invitationMessage", "You are invited to this session");
                o.addProperty("invitationAlertLevel", "Warning");
            } else if ("Community_Session".equals(str(s, "recordType"))) {
                actions.add("Confirmed".equals(status) ? "cancel" : "register");
            } else if (bool(s, "signupRequired")) {
                boolean signed = "Signed-up".equals(type) && "Confirmed".equals(status);
                if (signed) actions.add("unsignup");
                else if (capacity == 0 || taken < capacity) actions.add("signup");
            } else if ("Confirmed".equals(status) && !"Suggestion".equals(type)) {
                actions.add("remove_from_agenda");
            } else {
                actions.add("add_to_agenda");
            }
            if (!"Invited".equals(status)) actions.add(a != null && bool(a, "watching") ? "remove_from_watchlist" : "add_to_watchlist");
            o.add("actions", actions);
            boolean inAgenda = "Confirmed".equals(status) && !"Suggestion".equals(type);
            o.addProperty("shortMessage", inAgenda ? ("Signed-up".equals(type) ? "Signed up" : "In your agenda") : "Invited".equals(status) ? "Invited" : null);
            o.addProperty("longMessage", capacity > 0 && taken >= capacity && !inAgenda ? "This session is full" : null);
            o.addProperty("agendaColor", inAgenda ? "green" : "Invited".equals(status) ? "yellow" : null);
            o.addProperty("alertLevel", capacity > 0 && taken >= capacity && !inAgenda ? "Negative" : inAgenda ? "Positive" : null);
            o.addProperty("occupencyPercent", capacity == 0 ? 0 : (int) (taken * 100 / capacity));
            o.addProperty("remainingCapacity", (int) Math.max(0, capacity - taken));
            o.addProperty("virtualClientType", str(s, "virtualSessionType"));
            o.addProperty("bookASlot", false);
            if (a != null) {
                JsonObject role = new JsonObject();
                role.add("id", a.get("id"));
                role.add("status", a.get("status"));
                role.add("type", a.get("type"));
                role.addProperty("watching", bool(a, "watching"));
                role.add("delegatee", a.get("delegatee"));
                role.add("participant", member(r.user));
                o.add("role", role);
            }
            ZonedDateTime start = db.time(str(s, "startDatetime"));
            ZonedDateTime end = db.time(str(s, "endDatetime"));
            ZonedDateTime now = ZonedDateTime.now(db.zone);
            JsonObject virtual = new JsonObject();
            boolean canJoin = str(s, "zoomMeetingId") != null && end != null && now.isBefore(end) && start != null && now.isAfter(start.minusMinutes(15));
            virtual.addProperty("displayJoinOnlineMeeting", canJoin);
            virtual.addProperty("textJoinOnlineMeeting", canJoin ? "Join online" : null);
            o.add("virtualSessionButton", virtual);
            return Res.json(o);
        });
        on("GET", "api /events/v1/calendar/sessions/{s}/participants", r -> list(r, sessionParticipants(r.v("s")).stream().map(this::member).collect(Collectors.toList())));
        on("GET", "api /events/v1/calendar/sessions/{s}/team_members", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null) return Res.error(404, "No such session");
            // Each contributor as its role and the member it names.
            List<JsonObject> team = new ArrayList<>();
            for (JsonObject c : s.has("contributors") ? toList(s.getAsJsonArray("contributors")) : List.<JsonObject>of()) {
                JsonObject u = db.find("users", str(c, "participantId"));
                if (u == null) continue;
                JsonObject m = new JsonObject();
                m.add("role", c.get("type"));
                m.add("user", member(u));
                team.add(m);
            }
            return Res.json(array(team));
        });
        on("GET", "api /events/v1/calendar/sessions/{s}/my_profile", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null) return Res.error(404, "No such session");
            JsonObject p = new JsonObject();
            boolean member = db.first("agenda", a -> r.v("s").equals(str(a, "sessionId")) && r.userId().equals(str(a, "userId")) && "Confirmed".equals(str(a, "status"))) != null;
            boolean team = strings(s, "speakers").contains(r.userId());
            p.addProperty("member", member);
            p.addProperty("teamMember", team);
            p.addProperty("canEdit", team);
            p.addProperty("isOwner", r.userId().equals(str(s, "ownerId")));
            p.addProperty("isCreator", r.userId().equals(str(s, "ownerId")));
            p.addProperty("showAttendees", bool(s, "showAttendees"));
            return Res.json(p);
        });
        on("PATCH", "api /events/v1/community-sessions/{s}/invitations", r -> communitySession(r, !"Cancelled".equals(str(r.json(), "status"))));
        on("GET", "api /events/v1/events/{e}/my_profile", r -> {
            JsonObject e = event(r.v("e"));
            if (e == null) return Res.error(404, "No such event");
            boolean in = registered(e, r.userId());
            JsonObject p = new JsonObject();
            p.add("permissions", array(strings(r.user, "eventPermissions").stream().map(StandInServer::p).collect(Collectors.toList())));
            p.addProperty("forumStaff", bool(r.user.getAsJsonObject("account"), "forum_staff"));
            JsonObject reg = new JsonObject();
            reg.addProperty("status", in ? "Registered" : "Not registered");
            reg.addProperty("badgeType", in ? str(r.user, "badgeType") : null);
            JsonObject manager = db.find("users", str(r.user, "engagementManagerId"));
            if (manager != null) {
                JsonObject m = new JsonObject();
                m.add("id", manager.get("id"));
                m.add("name", manager.get("fullName"));
                m.add("full_name", manager.get("fullName"));
                m.add("first_name", manager.get("firstName"));
                m.add("last_name", manager.get("lastName"));
                reg.add("primaryEngagementManager", m);
            }
            p.add("registration", reg);
            JsonObject opportunity = new JsonObject();
            opportunity.addProperty("stageName", in ? "Closed Won" : "Prospecting");
            p.add("opportunity", opportunity);
            p.add("logistics", logistics(r.user, r.v("e")));
            if (r.user.has("accessControl")) p.add("accessControl", r.user.get("accessControl"));
            return Res.json(p);
        });
        on("GET", "api /events/v1/events/{e}/my_profile/logistics", r -> Res.json(logistics(r.user, r.v("e"))));
        on("GET", "api /events/v1/events/{e}/my_profile/permissions", r -> Res.json(eventPermissions(r.user)));
        on("GET", "api /events/v1/events/{e}/my_profile/delegates", r -> list(r, strings(r.user, "delegates").stream().map(id -> db.find("users", id)).filter(u -> u != null).map(this::member).collect(Collectors.toList())));
        on("GET", "api /events/v1/events/{e}/my_profile/login_delegators", r -> list(r, strings(r.user, "delegators").stream().map(id -> db.find("users", id)).filter(u -> u != null).map(u -> {
            JsonObject d = member(u);
            d.addProperty("type", "delegator");
            return d;
        }).collect(Collectors.toList())));
        on("PUT", "api /events/v1/events/{e}/my_profile/login_delegators", r -> {
            if (!strings(r.user, "eventPermissions").contains("event:change_spouse_password")) return Res.error(403, "Not allowed");
            String password = str(r.json(), "password");
            if (password == null || password.length() < 8) return Res.error(400, "Password too short");
            List<JsonObject> spouses = strings(r.user, "delegators").stream().map(id -> db.find("users", id)).filter(u -> u != null && "spouse".equals(str(u, "relation"))).collect(Collectors.toList());
            if (spouses.isEmpty()) return Res.error(404, "No spouse account");
            spouses.forEach(u -> u.addProperty("password", password));
            return Res.json(array(spouses.stream().map(this::member).collect(Collectors.toList())));
        });
        on("GET", "api /library/v1/{id}/list", r -> Res.json(array(db.where("documents", d -> r.v("id").equals(str(d, "objectId"))))));
        on("GET", "!api /library/v1/files/{name}", r -> {
            JsonObject d = db.first("documents", o -> String.valueOf(str(o, "url")).endsWith("/" + r.v("name")));
            if (d == null) return Res.error(404, "No such file");
            Res res = Res.text(str(d, "content") == null ? str(d, "title") : str(d, "content"));
            res.contentType = "text/plain";
            res.headers.put("Content-Disposition", "attachment; filename=\"" + str(d, "filename") + "\"");
            return res;
        });
    }

    private JsonArray eventPermissions(JsonObject user) {
        JsonArray a = new JsonArray();
        for (String code : strings(user, "eventPermissions")) {
            JsonObject p = new JsonObject();
            p.addProperty("code", code);
            p.addProperty("granted", true);
            p.addProperty("description", code);
            a.add(p);
        }
        return a;
    }

    private JsonObject logistics(JsonObject user, String eventId) {
        JsonObject all = user.has("logistics") ? user.getAsJsonObject("logistics") : new JsonObject();
        return all.has(eventId) ? all.getAsJsonObject(eventId) : new JsonObject();
    }

    private List<JsonObject> participantsOf(String eventId) {
        return db.where("users", u -> strings(u, "events").contains(eventId));
    }

    private boolean visible(JsonObject session, String userId) {
        return !"Private".equals(str(session, "recordType")) || strings(session, "invited").contains(userId)
                || db.first("agenda", a -> str(session, "id").equals(str(a, "sessionId")) && userId.equals(str(a, "userId"))) != null;
    }

    private List<JsonObject> sessionsOf(String eventId, String userId, boolean privateOnes) {
        return db.where("sessions", s -> eventId.equals(str(s, "eventId")) && privateOnes == "Private".equals(str(s, "recordType")) && visible(s, userId))
                .stream().sorted(Comparator.comparing(s -> String.valueOf(str(s, "startDatetime")))).map(s -> sessionView(s, userId)).collect(Collectors.toList());
    }

    /** A session with what depends on the reader: its date, live state and the reader's roles. */
    private JsonObject sessionView(JsonObject s, String userId) {
        JsonObject o = copy(s);
        o.remove("invited");
        // The app reads a session's format as "format" (the related-sessions lists keep only sessions with one).
        if (s.has("sessionFormat")) o.add("format", s.get("sessionFormat"));
        o.addProperty("statusUrl", FWS + "/events/v1/calendar/sessions/" + str(s, "id") + "/status");
        ZonedDateTime start = db.time(str(s, "startDatetime"));
        ZonedDateTime end = db.time(str(s, "endDatetime"));
        if (start != null) o.addProperty("date", start.withZoneSameInstant(db.zone).toLocalDate().toString());
        ZonedDateTime now = ZonedDateTime.now(db.zone);
        o.addProperty("isLive", start != null && end != null && !now.isBefore(start) && now.isBefore(end));
        JsonObject room = db.find("rooms", str(s, "roomId"));
        if (room != null) {
            o.add("roomName", room.get("name"));
            JsonObject venue = db.find("venues", str(room, "venueId"));
            if (venue != null) {
                o.add("venueId", venue.get("id"));
                o.add("venueName", venue.get("name"));
            }
        }
        JsonObject e = event(str(s, "eventId"));
        if (e != null) {
            JsonObject ev = new JsonObject();
            ev.add("id", e.get("id"));
            ev.add("name", e.get("name"));
            ev.add("timezone", e.get("timezone"));
            ev.add("timezoneOffset", e.get("timezoneOffset"));
            ev.add("format", e.get("format"));
            o.add("event", ev);
            o.add("eventName", e.get("name"));
        }
        if (userId != null) o.add("roles", array(roles(str(s, "id"), userId)));
        return o;
    }

    private List<JsonObject> sessionParticipants(String sessionId) {
        Set<String> ids = new LinkedHashSet<>();
        db.where("agenda", a -> sessionId.equals(str(a, "sessionId")) && "Confirmed".equals(str(a, "status"))).forEach(a -> ids.add(str(a, "userId")));
        JsonObject s = db.find("sessions", sessionId);
        ids.addAll(strings(s, "speakers"));
        return ids.stream().map(id -> db.find("users", id)).filter(u -> u != null).collect(Collectors.toList());
    }

    private Res communitySession(Req r, boolean register) {
        JsonObject s = db.find("sessions", r.v("s"));
        if (s == null) return Res.error(404, "No such session");
        if (register) {
            if (findRole(r.v("s"), r.userId()) != null) return Res.error(409, "Already registered");
            addRole(s, r.user, "Add to Agenda", "Confirmed");
        } else if (!db.remove("agenda", a -> r.v("s").equals(str(a, "sessionId")) && r.userId().equals(str(a, "userId")))) {
            return Res.error(404, "Not registered");
        }
        JsonObject o = new JsonObject();
        o.addProperty("message", register ? "You are registered for " + str(s, "name") : "Your registration for " + str(s, "name") + " is cancelled");
        return Res.json(o);
    }

    // ================================================================ agenda

    private JsonObject findRole(String sessionId, String userId) {
        return db.first("agenda", a -> sessionId.equals(str(a, "sessionId")) && userId.equals(str(a, "userId")));
    }

    private List<JsonObject> roles(String sessionId, String userId) {
        return db.where("agenda", a -> sessionId.equals(str(a, "sessionId")) && userId.equals(str(a, "userId"))).stream().map(this::roleView).collect(Collectors.toList());
    }

    private JsonObject roleView(JsonObject a) {
        JsonObject role = new JsonObject();
        role.add("id", a.get("id"));
        role.add("constituentId", a.get("userId"));
        JsonObject u = db.find("users", str(a, "userId"));
        role.addProperty("constituentName", u == null ? null : str(u, "fullName"));
        role.add("type", a.get("type"));
        role.add("status", a.get("status"));
        role.addProperty("source", a.has("source") ? str(a, "source") : "app");
        role.addProperty("badge", str(a, "status"));
        role.addProperty("color", "Invited".equals(str(a, "status")) ? "#F5A623" : "#4A90E2");
        role.add("message", a.get("message"));
        role.addProperty("watching", bool(a, "watching"));
        role.add("revision", a.get("revision"));
        return role;
    }

    private JsonObject addRole(JsonObject session, JsonObject user, String type, String status) {
        JsonObject a = new JsonObject();
        a.add("eventId", session.get("eventId"));
        a.add("sessionId", session.get("id"));
        a.add("userId", user.get("id"));
        a.addProperty("type", type);
        a.addProperty("status", status);
        return db.add("agenda", a);
    }

    /** The first confirmed item of the user whose time overlaps the session, else null. */
    private JsonObject conflict(JsonObject session, String userId) {
        ZonedDateTime start = db.time(str(session, "startDatetime"));
        ZonedDateTime end = db.time(str(session, "endDatetime"));
        if (start == null || end == null) return null;
        for (JsonObject a : db.where("agenda", a -> userId.equals(str(a, "userId")) && "Confirmed".equals(str(a, "status")) && !str(session, "id").equals(str(a, "sessionId")))) {
            JsonObject other = db.find("sessions", str(a, "sessionId"));
            ZonedDateTime os = other == null ? null : db.time(str(other, "startDatetime"));
            ZonedDateTime oe = other == null ? null : db.time(str(other, "endDatetime"));
            if (os != null && oe != null && os.isBefore(end) && start.isBefore(oe)) return other;
        }
        return null;
    }

    /** The user's agenda in an event: sessions with roles, bilaterals and personal entries, as agendaItem rows. */
    private List<JsonObject> agenda(String eventId, List<String> userIds) {
        Map<String, JsonObject> items = new LinkedHashMap<>();
        for (JsonObject a : db.where("agenda", a -> eventId.equals(str(a, "eventId")) && userIds.contains(str(a, "userId")))) {
            JsonObject s = db.find("sessions", str(a, "sessionId"));
            if (s == null) continue;
            JsonObject item = items.computeIfAbsent(str(s, "id"), id -> {
                JsonObject v = sessionView(s, null);
                v.addProperty("entityType", "Session");
                v.add("roles", new JsonArray());
                return v;
            });
            item.getAsJsonArray("roles").add(roleView(a));
        }
        List<JsonObject> out = new ArrayList<>(items.values());
        for (JsonObject b : db.where("bilaterals", b -> eventId.equals(str(b, "eventId")) && (userIds.contains(str(b, "hostId")) || userIds.contains(str(b, "guestId"))))) {
            out.add(bilateralView(b, userIds.get(0)));
        }
        for (JsonObject p : db.where("personalEntries", p -> eventId.equals(str(p, "eventId")) && userIds.contains(str(p, "userId")))) {
            JsonObject v = copy(p);
            v.addProperty("entityType", "personal_entry");
            v.addProperty("type", "personal_entry");
            v.add("name", p.get("subject"));
            v.add("description", p.get("body"));
            v.add("fullLocation", p.get("location"));
            // The event's zone, which the app shows the entry's times in, as for sessions and meetings.
            JsonObject e = event(eventId);
            if (e != null) {
                JsonObject ev = new JsonObject();
                ev.add("timezone", e.get("timezone"));
                ev.add("timezoneOffset", e.get("timezoneOffset"));
                ev.add("format", e.get("format"));
                v.add("event", ev);
            }
            out.add(v);
        }
        out.sort(Comparator.comparing(o -> String.valueOf(str(o, "startDatetime"))));
        return out;
    }

    /** A bilateral meeting as Toplink.AgendaItem (and the agendaItem rows) read it, seen by the reader. */
    private JsonObject bilateralView(JsonObject b, String userId) {
        JsonObject v = copy(b);
        v.addProperty("entityType", "Bilateral");
        v.addProperty("recordType", "Bilateral");
        if (str(b, "startDatetime") != null) v.addProperty("startDate", str(b, "startDatetime").substring(0, 10));
        v.addProperty("type", "bilateral".equals(str(b, "requestType")) ? "Bilateral Meeting" : "Meeting Request");
        JsonObject host = db.find("users", str(b, "hostId"));
        JsonObject guest = db.find("users", str(b, "guestId"));
        v.addProperty("name", "Meeting: " + (host == null ? "?" : str(host, "fullName")) + " / " + (guest == null ? "?" : str(guest, "fullName")));
        v.addProperty("virtual", "Virtual".equals(str(b, "format")));
        v.addProperty("durations", str(b, "duration"));
        JsonObject room = db.find("rooms", str(b, "roomId"));
        if (room != null) {
            v.add("roomName", room.get("name"));
            if (!v.has("fullLocation")) v.add("fullLocation", room.get("name"));
        }
        JsonObject e = event(str(b, "eventId"));
        if (e != null) {
            JsonObject ev = new JsonObject();
            ev.add("id", e.get("id"));
            ev.add("name", e.get("name"));
            ev.add("timezone", e.get("timezone"));
            ev.add("timezoneOffset", e.get("timezoneOffset"));
            ev.add("format", e.get("format"));
            v.add("event", ev);
        }
        JsonArray roles = new JsonArray();
        JsonObject other = null;
        for (JsonObject p : new JsonObject[]{host, guest}) {
            if (p == null) continue;
            JsonObject role = new JsonObject();
            role.addProperty("id", str(b, "id") + "-" + str(p, "id"));
            role.add("constituentId", p.get("id"));
            role.add("constituentName", p.get("fullName"));
            role.add("organizationId", p.get("organizationId"));
            role.add("organizationName", p.get("organizationName"));
            role.add("topLevelOrganizationId", p.get("topLevelOrganizationId"));
            role.add("photoUrl", p.get("photoUrl"));
            role.add("positionName", p.get("positionTitle"));
            role.addProperty("identifiedAsPublicFigure", bool(p, "publicFigure"));
            role.addProperty("type", p == host ? "Hosted by" : "With");
            role.add("status", b.get("status"));
            roles.add(role);
            if (userId != null && !userId.equals(str(p, "id"))) other = role;
        }
        v.add("roles", roles);
        if (other != null) v.add("otherSide", other);
        JsonArray actions = new JsonArray();
        String status = str(b, "status");
        boolean isGuest = userId != null && userId.equals(str(b, "guestId"));
        if ("Invited".equals(status) && isGuest) {
            actions.add("accept");
            actions.add("decline");
            actions.add("propose_new_time");
        } else if ("Invited".equals(status) || "Confirmed".equals(status)) {
            actions.add("cancel");
            if ("Confirmed".equals(status)) actions.add("propose_new_time");
        }
        if (other != null) actions.add("send message");
        v.add("actions", actions);
        v.addProperty("pendingReplyFromOtherParty", "Invited".equals(status) && !isGuest);
        JsonObject contact = new JsonObject();
        contact.add("id", b.get("hostId"));
        v.add("contact", contact);
        return v;
    }

    private void agendaRoutes() {
        String e = "api /events/v1/events/{e}";
        on("GET", e + "/my_agenda", r -> {
            List<String> ids = split(r.q("delegates"));
            if (ids.isEmpty()) ids = List.of(r.userId());
            List<String> allowed = new ArrayList<>(strings(r.user, "delegators"));
            allowed.add(r.userId());
            if (!allowed.containsAll(ids)) return Res.error(403, "Not your agenda");
            return Res.json(array(agenda(r.v("e"), ids)));
        });
        on("GET", e + "/my_agenda/pending_invitations", r -> Res.text(String.valueOf(
                db.where("agenda", a -> r.v("e").equals(str(a, "eventId")) && r.userId().equals(str(a, "userId")) && "Invited".equals(str(a, "status"))).size()
                        + db.where("bilaterals", b -> r.v("e").equals(str(b, "eventId")) && r.userId().equals(str(b, "guestId")) && "Invited".equals(str(b, "status"))).size())));
        on("POST", e + "/my_agenda/selections", r -> agendaAdd(r, "Add to Agenda"));
        on("DELETE", e + "/my_agenda/selections/{s}", r -> agendaRemove(r, "Add to Agenda"));
        on("POST", e + "/my_agenda/signups", r -> agendaAdd(r, "Signed-up"));
        on("DELETE", e + "/my_agenda/signups/{s}", r -> agendaRemove(r, "Signed-up"));
        on("POST", e + "/my_watchlist", r -> {
            JsonObject s = db.find("sessions", firstNonNull(str(r.json(), "sessionId"), str(r.json(), "session_id")));
            if (s == null) return Res.error(404, "No such session");
            JsonObject a = findRole(str(s, "id"), r.userId());
            if (a == null) a = addRole(s, r.user, "Suggestion", "Confirmed");
            if (bool(a, "watching")) return Res.error(409, "Already on the watchlist");
            a.addProperty("watching", true);
            Store.touch(a);
            return Res.json(roleView(a));
        });
        on("DELETE", e + "/my_watchlist/{s}", r -> {
            JsonObject a = findRole(r.v("s"), r.userId());
            if (a == null || !bool(a, "watching")) return Res.error(404, "Not on the watchlist");
            a.addProperty("watching", false);
            if ("Suggestion".equals(str(a, "type"))) db.all("agenda").remove(a);
            return Res.empty(204);
        });
        on("PATCH", e + "/my_agenda/invitations/{role}", r -> {
            JsonObject a = db.find("agenda", r.v("role"));
            if (a == null || !r.userId().equals(str(a, "userId"))) return Res.error(404, "No such invitation");
            String action = str(r.json(), "action");
            JsonObject s = db.find("sessions", str(a, "sessionId"));
            if ("accept".equals(action)) {
                JsonObject other = conflict(s, r.userId());
                if (other != null) {
                    JsonObject c = new JsonObject();
                    c.addProperty("message", "This session overlaps with " + str(other, "name") + " in your agenda");
                    JsonObject resource = new JsonObject();
                    JsonObject session = new JsonObject();
                    session.add("id", other.get("id"));
                    session.add("name", other.get("name"));
                    resource.add("session", session);
                    c.add("conflictingResource", resource);
                    return Res.json(409, c);
                }
                a.addProperty("status", "Confirmed");
            } else if ("decline".equals(action)) {
                a.addProperty("status", "Declined");
            } else if ("delegate".equals(action)) {
                JsonObject delegate = db.find("users", str(r.json(), "delegateTo"));
                if (delegate == null) return Res.error(404, "No such delegate");
                a.addProperty("status", "Delegated");
                a.add("delegatee", delegate.get("id"));
                addRole(s, delegate, str(a, "type"), "Invited");
            } else {
                return Res.error(400, "Unknown action " + action);
            }
            Store.touch(a);
            return Res.json(roleView(a));
        });
        on("GET", e + "/my_agenda/personal_entries", r -> Res.json(array(db.where("personalEntries", p -> r.v("e").equals(str(p, "eventId")) && r.userId().equals(str(p, "userId"))))));
        on("POST", e + "/my_agenda/personal_entries", r -> {
            JsonObject body = r.json();
            JsonObject p = new JsonObject();
            p.addProperty("eventId", r.v("e"));
            p.addProperty("userId", r.userId());
            for (String k : new String[]{"subject", "startDatetime", "endDatetime", "body", "location"}) if (body.has(k)) p.add(k, body.get(k));
            if (str(p, "subject") == null || str(p, "startDatetime") == null || str(p, "endDatetime") == null) return Res.error(400, "subject, startDatetime and endDatetime are needed");
            return Res.json(201, db.add("personalEntries", p));
        });
        Handler update = r -> {
            JsonObject p = db.find("personalEntries", r.v("p"));
            if (p == null || !r.userId().equals(str(p, "userId"))) return Res.error(404, "No such entry");
            JsonObject body = r.json();
            for (String k : new String[]{"subject", "startDatetime", "endDatetime", "body", "location"}) if (body.has(k)) p.add(k, body.get(k));
            if (body.has("fullLocation")) p.add("location", body.get("fullLocation"));
            Store.touch(p);
            return Res.json(p);
        };
        on("PUT", e + "/my_agenda/personal_entries/{p}", update);
        on("PATCH", e + "/my_agenda/personal_entries/{p}", update);
        on("DELETE", e + "/my_agenda/personal_entries/{p}", r -> db.remove("personalEntries", p -> r.v("p").equals(str(p, "id")) && r.userId().equals(str(p, "userId")))
                ? Res.empty(204) : Res.error(404, "No such entry"));
        // Notes on sessions and participants, one text per user and target.
        for (String kind : new String[]{"sessions", "participants"}) {
            on("GET", e + "/notes/" + kind, r -> Res.json(array(db.where("notes", n -> r.userId().equals(str(n, "userId")) && kind.equals(str(n, "kind"))))));
            on("GET", e + "/notes/" + kind + "/{t}", r -> found(note(r, kind, false)));
            Handler put = r -> {
                JsonObject n = note(r, kind, true);
                JsonObject body = r.json();
                n.add("note", body.has("note") ? body.get("note") : body.get("text"));
                Store.touch(n);
                return Res.json(n);
            };
            on("PUT", e + "/notes/" + kind + "/{t}", put);
            on("POST", e + "/notes/" + kind + "/{t}", put);
            on("PATCH", e + "/notes/" + kind + "/{t}", put);
            on("DELETE", e + "/notes/" + kind + "/{t}", r -> db.remove("notes", n -> r.userId().equals(str(n, "userId")) && r.v("t").equals(str(n, "targetId"))) ? Res.empty(204) : Res.error(404, "No note"));
        }
    }

    private JsonObject note(Req r, String kind, boolean create) {
        JsonObject n = db.first("notes", x -> r.userId().equals(str(x, "userId")) && r.v("t").equals(str(x, "targetId")));
        if (n == null && create) {
            n = new JsonObject();
            n.addProperty("userId", r.userId());
            n.addProperty("kind", kind);
            n.addProperty("targetId", r.v("t"));
            n.addProperty("eventId", r.v("e"));
            db.add("notes", n);
        }
        return n;
    }

    private Res agendaAdd(Req r, String type) {
        JsonObject body = r.json();
        JsonObject s = db.find("sessions", firstNonNull(str(body, "sessionId"), str(body, "session_id")));
        if (s == null || !visible(s, r.userId())) return Res.error(404, "No such session");
        JsonObject a = findRole(str(s, "id"), r.userId());
        if (a != null && type.equals(str(a, "type")) && "Confirmed".equals(str(a, "status"))) return Res.error(409, "Already in your agenda");
        if (type.equals("Signed-up") && s.has("capacity")) {
            long taken = db.where("agenda", x -> str(s, "id").equals(str(x, "sessionId")) && "Signed-up".equals(str(x, "type")) && "Confirmed".equals(str(x, "status"))).size();
            if (taken >= s.get("capacity").getAsLong()) return Res.error(409, "The session is full");
        }
        if (a == null) a = addRole(s, r.user, type, "Confirmed");
        else {
            a.addProperty("type", type);
            a.addProperty("status", "Confirmed");
            Store.touch(a);
        }
        JsonObject o = sessionView(s, r.userId());
        o.addProperty("entityType", "Session");
        Res res = Res.json(201, o);
        if (type.equals("Signed-up") && s.has("followUpUrl")) res.headers.put("Link", "<" + str(s, "followUpUrl") + ">; rel=\"follow-up\"; method=\"POST\"");
        return res;
    }

    private Res agendaRemove(Req r, String type) {
        JsonObject a = findRole(r.v("s"), r.userId());
        if (a == null || !type.equals(str(a, "type"))) return Res.error(404, "Not in your agenda");
        db.all("agenda").remove(a);
        return Res.empty(204);
    }

    // ================================================================ search

    private static final Set<String> SEARCH_PARAMS = Set.of("objectType", "from", "size", "timezone", "query", "date", "live", "displayFilters",
            "userid", "page_index", "per_page", "offset", "limit", "salt", "source", "fields", "ids", "lang", "onlyContributors", "inPerson", "events",
            "fromDateTime", "endsBefore", "sort");

    /** Search parameters the programme filter sends under other names than the facets (Toplink.FILTERS_SERVER_DICTIONARY). */
    private static final Map<String, String> PARAM_FIELDS = Map.of("location", "roomName", "themes", "themes", "sessionFormat", "sessionFormat");

    private String searchType(String collection) {
        switch (collection) {
            case "users": return "member";
            case "sessions": return "session";
            case "events": return "event";
            case "organizations": return "organization";
            case "communities": return "community";
            case "projects": return "project";
            case "topics": return "insightArea";
            case "documents": return "document";
            case "articles": return "article";
            default: return null;
        }
    }

    private String collectionOf(String type) {
        for (String c : new String[]{"users", "sessions", "events", "organizations", "communities", "projects", "topics", "documents", "articles"}) {
            if (type.equals(searchType(c)) || type.equals(c)) return c;
        }
        return "member".equals(type) || "participants".equals(type) || "people".equals(type) ? "users" : null;
    }

    /** Search: /search/v1/search[/{scope}[/{id}[/participants]]] with objectType, query, date, live, filters, from/size. */
    private Res search(Req r) {
        String[] scope = r.vars.getOrDefault("rest", "").isEmpty() ? new String[0] : r.vars.get("rest").split("/");
        List<String> collections = new ArrayList<>();
        String objectType = r.q("objectType");
        if (objectType != null) collections.add(collectionOf(objectType));
        else if (scope.length == 1 && collectionOf(scope[0]) != null) collections.add(collectionOf(scope[0]));
        else collections.addAll(List.of("users", "sessions", "events", "organizations", "communities", "projects", "topics", "documents", "articles"));
        collections.removeIf(c -> c == null);
        String query = r.q("query");
        List<JsonObject> docs = new ArrayList<>();
        Map<String, String> types = new HashMap<>();
        for (String c : collections) {
            for (JsonObject o : db.all(c)) {
                if (c.equals("sessions") && !visible(o, r.userId())) continue;
                if (!inScope(c, o, scope)) continue;
                JsonObject doc = c.equals("sessions") ? sessionView(o, r.userId()) : c.equals("users") ? member(o)
                        : c.equals("communities") ? communityView(o, r.userId()) : copy(o);
                if (!text(doc, query)) continue;
                if (r.q("date") != null && !sameDay(r.q("date"), str(doc, "date"))) continue;
                // Today's programme pages: sessions still running at or after fromDateTime, or ended before endsBefore.
                if (r.q("fromDateTime") != null && !isAfter(str(doc, "endDatetime"), r.q("fromDateTime"))) continue;
                if (r.q("endsBefore") != null && !isAfter(r.q("endsBefore"), str(doc, "endDatetime"))) continue;
                if ("true".equals(r.q("live")) && !bool(doc, "isLive")) continue;
                if ("true".equals(r.q("onlyContributors")) && db.first("sessions", x -> strings(x, "speakers").contains(str(o, "id"))
                        && (scope.length < 2 || scope[1].equals(str(x, "eventId")))) == null) continue;
                if ("true".equals(r.q("inPerson")) && "virtual".equalsIgnoreCase(str(o, "attendance"))) continue;
                if (r.q("events") != null && !strings(o, "events").contains(r.q("events")) && !r.q("events").equals(str(o, "eventId"))) continue;
                docs.add(doc);
                types.put(str(doc, "id"), searchType(c));
            }
        }
        // Facets are counted before the facet filters apply, so every choice stays offered.
        JsonObject facets = db.settings.getAsJsonObject("facets");
        Map<String, String> facetFields = new LinkedHashMap<>();
        for (String c : collections) {
            JsonObject f = facets.getAsJsonObject(searchType(c));
            if (f != null) f.entrySet().forEach(x -> facetFields.put(x.getKey(), x.getValue().getAsString()));
        }
        List<JsonObject> filtered = docs.stream().filter(d -> r.query.entrySet().stream().allMatch(q -> SEARCH_PARAMS.contains(q.getKey())
                || matches(d, facetFields.getOrDefault(q.getKey(), PARAM_FIELDS.getOrDefault(q.getKey(), q.getKey())), q.getValue())
                || q.getKey().equals("locations") && matches(d, "roomId", q.getValue())
                // The theme page sends theme ids, the filter screen theme names.
                || q.getKey().equals("themes") && split(q.getValue()).stream().anyMatch(id -> matches(d, "themes", str(db.find("themes", id), "name"))))).collect(Collectors.toList());
        // Sessions come in start-time order unless a sort is asked.
        if (r.q("sort") != null || collections.equals(List.of("sessions"))) filtered.sort(sortOrder(r.q("sort") != null ? r.q("sort") : "asc(startDatetime)"));
        JsonObject filters = new JsonObject();
        if (!"false".equals(r.q("displayFilters"))) {
            facetFields.forEach((name, field) -> filters.add(name, counts(docs, field)));
            // The discovery page opens a theme by the id of its entry (Toplink.Theme(filterValue)).
            if (filters.has("sessionThemes")) for (JsonElement t : filters.getAsJsonArray("sessionThemes")) {
                JsonObject theme = db.first("themes", x -> str(t.getAsJsonObject(), "key").equals(str(x, "name")));
                if (theme != null) t.getAsJsonObject().add("id", theme.get("id"));
            }
            Map<String, Integer> byType = new LinkedHashMap<>();
            filtered.forEach(d -> byType.merge(types.get(str(d, "id")), 1, Integer::sum));
            filters.add("typesInResults", countArray(byType));
            if (collections.contains("sessions")) {
                // The days of the sessions found, in date order, as the programme's day strip reads them ("16 Dec 26").
                Map<String, Integer> days = new java.util.TreeMap<>();
                docs.stream().filter(d -> str(d, "date") != null).forEach(d -> days.merge(str(d, "date"), 1, Integer::sum));
                Map<String, Integer> formatted = new LinkedHashMap<>();
                days.forEach((day, n) -> formatted.put(LocalDate.parse(day).format(java.time.format.DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)), n));
                filters.add("formattedDates", countArray(formatted));
            }
        }
        int from = r.qi("from", 0);
        if (from < 0) return Res.error(400, "from must not be negative");
        int size = r.qi("size", 20);
        JsonArray data = new JsonArray();
        for (JsonObject d : filtered.subList(Math.min(from, filtered.size()), Math.min(from + (size <= 0 ? filtered.size() : size), filtered.size()))) {
            JsonObject hit = new JsonObject();
            JsonObject meta = new JsonObject();
            meta.add("id", d.get("id"));
            meta.addProperty("type", types.get(str(d, "id")));
            meta.addProperty("score", 1.0);
            meta.addProperty("index", types.get(str(d, "id")));
            hit.add("metadata", meta);
            hit.add("document", d);
            data.add(hit);
        }
        JsonObject result = new JsonObject();
        result.addProperty("searchTerm", query);
        result.addProperty("total", filtered.size());
        result.add("data", data);
        result.add("filters", filters);
        Res res = Res.json(result);
        pageHeaders(r, res, filtered.size(), from, size <= 0 ? filtered.size() : size, "from");
        return res;
    }

    /** A day as yyyy-MM-dd or as the formattedDates keys name it ("17 Dec 26"). */
    private static boolean sameDay(String wanted, String day) {
        if (day == null) return false;
        if (wanted.equals(day)) return true;
        try {
            return LocalDate.parse(wanted.replace('+', ' ').trim(), java.time.format.DateTimeFormatter.ofPattern("dd MMM yy", Locale.ENGLISH)).toString().equals(day);
        } catch (Exception e) {
            return false;
        }
    }

    /** Whether the first instant is after the second; both ISO with an offset, "+0100" or "+01:00". */
    private boolean isAfter(String a, String b) {
        ZonedDateTime x = instant(a);
        ZonedDateTime y = instant(b);
        return x != null && y != null && x.isAfter(y);
    }

    private ZonedDateTime instant(String s) {
        if (s == null) return null;
        try {
            return ZonedDateTime.parse(s.trim().replace(' ', '+'), Store.STAMP);
        } catch (Exception e) {
            return db.time(s);
        }
    }

    /** "desc(startDatetime),asc(name)": times compare as instants, other fields as text. */
    private Comparator<JsonObject> sortOrder(String sort) {
        Comparator<JsonObject> order = (a, b) -> 0;
        for (String part : sort.split(",")) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(asc|desc)\\((\\w+)\\)").matcher(part.trim());
            if (!m.matches()) continue;
            String field = m.group(2);
            Comparator<JsonObject> c = (a, b) -> {
                ZonedDateTime x = field.toLowerCase(Locale.ROOT).contains("date") ? instant(str(a, field)) : null;
                ZonedDateTime y = field.toLowerCase(Locale.ROOT).contains("date") ? instant(str(b, field)) : null;
                if (x != null && y != null) return x.compareTo(y);
                return String.valueOf(str(a, field)).compareToIgnoreCase(String.valueOf(str(b, field)));
            };
            order = order.thenComparing(m.group(1).equals("desc") ? c.reversed() : c);
        }
        return order;
    }

    private boolean inScope(String collection, JsonObject o, String[] scope) {
        if (scope.length < 2) return true;
        String id = scope[1];
        switch (scope[0]) {
            case "events":
                if (collection.equals("sessions")) return id.equals(str(o, "eventId"));
                return strings(o, "events").contains(id) || id.equals(str(o, "eventId")) || collection.equals("events") && id.equals(str(o, "id"));
            case "sessions":
                return collection.equals("users") ? sessionParticipants(id).contains(o) : strings(o, "sessions").contains(id);
            case "platforms":
            case "communities":
            case "projects":
                return strings(o, scope[0]).contains(id) || strings(o, "platforms").contains(id) || strings(o, "communities").contains(id);
            default:
                return true;
        }
    }

    private static boolean matches(JsonObject doc, String field, String wanted) {
        List<String> values = strings(doc, field);
        if (values.isEmpty()) return false;
        for (String w : split(wanted)) for (String v : values) if (v.equalsIgnoreCase(w)) return true;
        return false;
    }

    private static JsonArray counts(List<JsonObject> docs, String field) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (JsonObject d : docs) for (String v : new LinkedHashSet<>(names(d, field))) counts.merge(v, 1, Integer::sum);
        return countArray(counts);
    }

    /** The values of a field as the filters list them: the names of objects, else the values. */
    private static List<String> names(JsonObject d, String field) {
        List<String> out = new ArrayList<>();
        JsonElement e = d.get(field);
        if (e == null || e.isJsonNull()) return out;
        for (JsonElement x : e.isJsonArray() ? e.getAsJsonArray() : array(List.of(e))) {
            if (x.isJsonObject()) {
                String n = str(x.getAsJsonObject(), "name");
                if (n != null) out.add(n);
            } else if (x.isJsonPrimitive()) out.add(x.getAsString());
        }
        return out;
    }

    private static JsonArray countArray(Map<String, Integer> counts) {
        JsonArray a = new JsonArray();
        counts.forEach((k, n) -> {
            JsonObject o = new JsonObject();
            o.addProperty("key", k);
            o.addProperty("doc_count", String.valueOf(n));
            a.add(o);
        });
        return a;
    }

    /** Free-text match over the names, titles and descriptions of a record. */
    static boolean text(JsonObject o, String query) {
        if (query == null || query.trim().isEmpty()) return true;
        String q = query.toLowerCase(Locale.ROOT);
        for (String k : new String[]{"name", "fullName", "title", "description", "organizationName", "positionTitle", "point", "email", "username", "summary"}) {
            String v = str(o, k);
            if (v != null && v.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    private void searchRoutes() {
        on("GET", "api /search/v1/search", this::search);
        on("GET", "api /search/v1/search/**", this::search);
        // Trending: the topics, communities, projects and people most followed, most followed first.
        on("GET", "api /search/v1/trendings", r -> {
            Map<String, Integer> follows = new HashMap<>();
            db.all("flags").forEach(f -> follows.merge(str(f, "targetId"), 1, Integer::sum));
            List<JsonObject> hits = new ArrayList<>();
            for (String c : new String[]{"topics", "communities", "projects", "users"}) {
                for (JsonObject o : db.all(c)) {
                    if (!follows.containsKey(str(o, "id"))) continue;
                    JsonObject hit = new JsonObject();
                    JsonObject meta = new JsonObject();
                    meta.add("id", o.get("id"));
                    meta.addProperty("type", searchType(c));
                    meta.addProperty("score", follows.get(str(o, "id")));
                    meta.addProperty("index", searchType(c));
                    hit.add("metadata", meta);
                    hit.add("document", c.equals("users") ? member(o) : c.equals("communities") ? communityView(o, r.userId()) : o);
                    hits.add(hit);
                }
            }
            hits.sort(Comparator.comparing((JsonObject h) -> h.getAsJsonObject("metadata").get("score").getAsDouble()).reversed());
            return Res.json(array(hits));
        });
    }

    // ================================================================ communities, projects, platforms, matchmaking

    private void communityRoutes() {
        on("GET", "api /communities/v1/communities", r -> list(r, communities(c -> true, r.userId())));
        on("GET", "api /communities/v1/users/communities", r -> list(r, communities(c -> strings(c, "members").contains(r.userId()), r.userId())));
        on("GET", "api /communities/v1/communities/{id}/permissions", r -> permissions(db.find("communities", r.v("id")), r.userId()));
        on("GET", "api /communities/v1/communities/{id}/activities", r -> Res.json(array(db.where("events", e -> strings(e, "communities").contains(r.v("id"))))));
        on("GET", "api /communities/v1/users/projects", r -> list(r, db.where("projects", p -> strings(p, "members").contains(r.userId()))));
        // The projects the user is not in, grouped by insight area (Toplink.RecommenededProject).
        on("GET", "api /communities/v1/users/projects/recommended", r -> {
            Map<String, JsonObject> groups = new LinkedHashMap<>();
            for (JsonObject p : db.where("projects", p -> !strings(p, "members").contains(r.userId()))) {
                if (!p.has("insightAreas") || !p.get("insightAreas").isJsonArray()) continue;
                for (JsonElement area : p.getAsJsonArray("insightAreas")) {
                    String id = area.isJsonObject() ? str(area.getAsJsonObject(), "id") : area.getAsString();
                    JsonObject group = groups.computeIfAbsent(id, k -> {
                        JsonObject topic = db.find("topics", k);
                        JsonObject g = new JsonObject();
                        g.add("insightArea", topic != null ? topic : area);
                        g.add("projects", new JsonArray());
                        return g;
                    });
                    group.getAsJsonArray("projects").add(p);
                    group.addProperty("projectsCount", group.getAsJsonArray("projects").size());
                }
            }
            return Res.json(array(groups.values()));
        });
        on("GET", "api /communities/v1/projects", r -> {
            if (!"true".equals(r.q("initiatives"))) return list(r, db.where("projects", p -> r.q("ids") == null || split(r.q("ids")).contains(str(p, "id"))));
            // Initiatives: the topics that are an insight area of a project, with their number of projects.
            List<JsonObject> topics = new ArrayList<>();
            for (JsonObject t : db.all("topics")) {
                long n = db.where("projects", p -> strings(p, "insightAreas").contains(str(t, "id"))).size();
                if (n == 0) continue;
                JsonObject o = copy(t);
                o.addProperty("numberOfProjects", n);
                topics.add(o);
            }
            return Res.json(array(topics));
        });
        on("GET", "api /communities/v1/projects/related_to_forum", r -> Res.json(array(db.where("projects", p -> bool(p, "forumOwned")
                && (!"true".equals(r.q("withNeeds")) || !db.where("needs", n -> str(p, "id").equals(str(n, "projectId"))).isEmpty())))));
        on("GET", "api /communities/v1/projects/{p}", r -> {
            JsonObject p = copy(db.find("projects", r.v("p")));
            if (p != null) {
                p.addProperty("isManager", strings(p, "managers").contains(r.userId()));
                p.addProperty("isMember", strings(p, "members").contains(r.userId()));
            }
            return found(p);
        });
        on("GET", "api /communities/v1/projects/{p}/permissions", r -> permissions(db.find("projects", r.v("p")), r.userId()));
        on("GET", "api /communities/v1/projects/{p}/members", r -> list(r, people(db.find("projects", r.v("p")), "members")));
        on("GET", "api /communities/v1/projects/{p}/contact_persons", r -> Res.json(array(people(db.find("projects", r.v("p")), "contacts"))));
        on("GET", "api /communities/v1/projects/{p}/owners", r -> Res.json(array(related(db.find("projects", r.v("p")), "owners", "organizations"))));
        on("GET", "api /communities/v1/projects/{p}/organizations", r -> Res.json(array(related(db.find("projects", r.v("p")), "organizations", "organizations"))));
        on("GET", "api /communities/v1/projects/{p}/insights", r -> Res.json(array(related(db.find("projects", r.v("p")), "topics", "topics"))));
        on("GET", "api /communities/v1/projects/{p}/suggested", r -> {
            JsonObject p = db.find("projects", r.v("p"));
            List<String> topics = strings(p, "topics");
            return Res.json(array(db.where("projects", o -> o != p && strings(o, "topics").stream().anyMatch(topics::contains))));
        });
        on("GET", "api /communities/v1/projects/{p}/needs", r -> Res.json(array(db.where("needs", n -> r.v("p").equals(str(n, "projectId"))))));
        on("GET", "api /communities/v1/projects/{p}/engagements", r -> list(r, db.where("engagements", n -> r.v("p").equals(str(n, "projectId")))
                .stream().map(this::engagementView).collect(Collectors.toList())));
        // An offer of support: {contact, contributor (on whose behalf), categories [{name, description}]}.
        on("POST", "api /communities/v1/projects/{p}/engagements", r -> {
            JsonObject p = db.find("projects", r.v("p"));
            if (p == null) return Res.error(404, "No such project");
            JsonObject body = r.json();
            String contributor = firstNonNull(str(body, "contributor"), r.userId());
            if (db.find("users", contributor) == null) return Res.error(404, "No such person");
            if (db.first("engagements", g -> r.v("p").equals(str(g, "projectId")) && contributor.equals(str(g, "contributorId")) && "Pending".equals(str(g, "status"))) != null) {
                return Res.error(409, "An offer is already pending");
            }
            JsonArray categories = body.has("categories") && body.get("categories").isJsonArray() ? body.getAsJsonArray("categories") : new JsonArray();
            List<JsonObject> made = new ArrayList<>();
            for (JsonElement c : categories.size() == 0 ? array(List.of(new JsonObject())) : categories) {
                JsonObject g = new JsonObject();
                g.addProperty("projectId", r.v("p"));
                g.addProperty("contactId", firstNonNull(str(body, "contact"), r.userId()));
                g.addProperty("contributorId", contributor);
                g.add("category", c.getAsJsonObject().get("name"));
                g.add("description", c.getAsJsonObject().get("description"));
                g.addProperty("status", "Pending");
                g.addProperty("createdAt", db.stamp());
                made.add(engagementView(db.add("engagements", g)));
                for (String manager : strings(p, "managers")) notify(manager, r.user, "engagement", "Engagement", str(g, "id"), str(r.user, "fullName") + " offered support to " + str(p, "name"));
            }
            return Res.json(201, array(made));
        });
        on("PATCH", "api /communities/v1/projects/{p}/engagements/{g}", r -> {
            JsonObject g = db.find("engagements", r.v("g"));
            if (g == null || !r.v("p").equals(str(g, "projectId"))) return Res.error(404, "No such engagement");
            if (!strings(db.find("projects", r.v("p")), "managers").contains(r.userId())) return Res.error(403, "Only managers can change an offer");
            g.add("status", r.json().get("status"));
            Store.touch(g);
            return Res.json(engagementView(g));
        });
        on("GET", "api /engagements/v1/users/{u}/engagements", r -> {
            JsonObject o = new JsonObject();
            o.add("projects", array(db.where("projects", p -> strings(p, "members").contains(r.v("u")) && !bool(p, "initiative")).stream().map(p -> engagement("PROJECT", p, r.v("u"))).collect(Collectors.toList())));
            o.add("forum_communities", array(db.where("communities", c -> strings(c, "members").contains(r.v("u")) && !bool(c, "initiative")).stream().map(c -> engagement("COMMUNITY", c, r.v("u"))).collect(Collectors.toList())));
            o.add("insight_areas", array(db.where("flags", f -> r.v("u").equals(str(f, "userId")) && "topic".equals(str(f, "objectType"))).stream()
                    .map(f -> db.find("topics", str(f, "targetId"))).filter(t -> t != null).map(t -> engagement("TOPIC", t, r.v("u"))).collect(Collectors.toList())));
            o.add("system_initiatives", array(db.where("communities", c -> strings(c, "members").contains(r.v("u")) && bool(c, "initiative")).stream().map(c -> engagement("INITIATIVE", c, r.v("u"))).collect(Collectors.toList())));
            return Res.json(o);
        });
        on("GET", "api /communities/v1/platforms", r -> Res.json(array(db.all("platforms"))));
        on("GET", "api /communities/v1/platforms/{id}", r -> found(db.find("platforms", r.v("id"))));
        on("GET", "api /communities/v1/platforms/{id}/activities", r -> {
            String today = LocalDate.now(db.zone).toString();
            List<String> wanted = split(r.q("type"));
            return Res.json(array(db.where("events", e -> strings(e, "platforms").contains(r.v("id")) && (wanted.isEmpty() || wanted.contains(str(e, "type")))
                    && (!"upcoming".equals(r.q("timeframe")) || str(e, "endDate").compareTo(today) >= 0))));
        });
        on("GET", "api /communities/v1/platforms/{id}/{kind}", r -> {
            String c = r.v("kind").equals("people") || r.v("kind").equals("experts") ? "users" : r.v("kind");
            if (!db.data.containsKey(c)) return Res.error(404, "Unknown list");
            return list(r, db.where(c, o -> strings(o, "platforms").contains(r.v("id"))).stream().map(o -> c.equals("users") ? member(o) : o).collect(Collectors.toList()));
        });
        on("GET", "api /communities/v1/users/projects/people", r -> list(r, db.where("users", u -> bool(u, "expert")).stream().map(this::member).collect(Collectors.toList())));
        String mm = "api /recommendations/v1/matchmaking";
        // Recommendations: other members who chose the same insights, with the interests they share.
        on("GET", mm + "/communities/recommended", r -> {
            Set<String> mine = new LinkedHashSet<>();
            db.where("interests", i -> r.userId().equals(str(i, "userId"))).forEach(i -> mine.addAll(strings(i, "insights")));
            List<String> hidden = strings(r.user, "hiddenRecommendations");
            List<JsonObject> out = new ArrayList<>();
            for (JsonObject u : db.where("users", u -> !u.equals(r.user) && !hidden.contains(str(u, "id")))) {
                List<JsonObject> shared = db.where("interests", i -> str(u, "id").equals(str(i, "userId")) && strings(i, "insights").stream().anyMatch(mine::contains));
                if (shared.isEmpty()) continue;
                JsonObject rec = new JsonObject();
                JsonObject account = new JsonObject();
                account.add("id", u.get("id"));
                account.add("fullName", u.get("fullName"));
                account.add("thumbnailUrl", u.get("thumbnailUrl"));
                rec.add("account", account);
                rec.add("description", u.get("matchmakingDescription"));
                rec.add("interests", array(shared.stream().map(i -> interestView(i, r.userId())).collect(Collectors.toList())));
                rec.addProperty("isMessageRecipient", !bool(u, "messagingBlocked"));
                out.add(rec);
            }
            return Res.json(array(out));
        });
        on("GET", mm + "/actions", r -> Res.json(array(db.all("matchmakingActions"))));
        on("GET", mm + "/insights", r -> Res.json(array(db.all("topics").stream().map(t -> insightView(t, r.userId())).collect(Collectors.toList()))));
        on("GET", mm + "/my_profile/interests", r -> Res.json(array(db.where("interests", i -> r.userId().equals(str(i, "userId"))).stream().map(i -> interestView(i, r.userId())).collect(Collectors.toList()))));
        on("POST", mm + "/my_profile/interests", r -> {
            JsonObject body = r.json();
            if (db.find("matchmakingActions", str(body, "actionId")) == null) return Res.error(404, "No such action");
            if (db.first("interests", i -> r.userId().equals(str(i, "userId")) && str(body, "actionId").equals(str(i, "action"))) != null) return Res.error(409, "Interest already registered");
            JsonObject i = new JsonObject();
            i.addProperty("userId", r.userId());
            i.add("action", body.get("actionId"));
            i.add("insights", body.has("insightIds") ? body.get("insightIds") : new JsonArray());
            return Res.json(201, interestView(db.add("interests", i), r.userId()));
        });
        on("PUT", mm + "/my_profile/interests/{i}", r -> {
            JsonObject i = db.find("interests", r.v("i"));
            if (i == null || !r.userId().equals(str(i, "userId"))) return Res.error(404, "No such interest");
            i.add("insights", r.json().has("insightIds") ? r.json().get("insightIds") : new JsonArray());
            Store.touch(i);
            return Res.json(interestView(i, r.userId()));
        });
        on("DELETE", mm + "/my_profile/interests/{i}", r -> db.remove("interests", i -> r.v("i").equals(str(i, "id")) && r.userId().equals(str(i, "userId"))) ? Res.empty(204) : Res.error(404, "No such interest"));
        on("GET", mm + "/my_profile/description", r -> {
            JsonObject o = new JsonObject();
            o.add("description", r.user.get("matchmakingDescription"));
            return Res.json(o);
        });
        Handler description = r -> {
            r.user.add("matchmakingDescription", r.json().get("description"));
            JsonObject o = new JsonObject();
            o.add("description", r.user.get("matchmakingDescription"));
            return Res.json(o);
        };
        on("PUT", mm + "/my_profile/description", description);
        on("POST", mm + "/my_profile/description", description);
        on("PATCH", mm + "/my_profile/description", description);
        on("POST", mm + "/my_profile/blocked_people", r -> {
            JsonArray hidden = r.user.has("hiddenRecommendations") ? r.user.getAsJsonArray("hiddenRecommendations") : new JsonArray();
            JsonElement ids = r.json().get("accountIds");
            if (ids != null && ids.isJsonArray()) hidden.addAll(ids.getAsJsonArray());
            r.user.add("hiddenRecommendations", hidden);
            return Res.json(new JsonObject());
        });
        on("GET", mm + "/events/{e}/participants_met", r -> {
            List<JsonObject> met = strings(r.user, "met").stream().map(id -> db.find("users", id)).filter(u -> u != null && strings(u, "events").contains(r.v("e"))).collect(Collectors.toList());
            return list(r, met.stream().map(this::member).collect(Collectors.toList()));
        });
    }

    /** A chosen interest as Recommendation.Interest reads it: the action and the insights as objects. */
    private JsonObject interestView(JsonObject i, String userId) {
        JsonObject v = new JsonObject();
        v.add("id", i.get("id"));
        JsonObject action = db.find("matchmakingActions", str(i, "action"));
        if (action != null) v.add("action", action);
        v.add("insights", array(strings(i, "insights").stream().map(id -> db.find("topics", id)).filter(t -> t != null).map(t -> insightView(t, userId)).collect(Collectors.toList())));
        return v;
    }

    private JsonObject insightView(JsonObject topic, String userId) {
        JsonObject v = new JsonObject();
        v.add("id", topic.get("id"));
        v.add("title", topic.get("name"));
        v.add("imageUrl", topic.get("image_url"));
        v.addProperty("following", db.first("flags", f -> userId.equals(str(f, "userId")) && str(topic, "id").equals(str(f, "targetId"))) != null);
        v.addProperty("score", db.where("flags", f -> str(topic, "id").equals(str(f, "targetId"))).size());
        return v;
    }

    /** An offer of support as Toplink.ProjectEngagement reads it. */
    private JsonObject engagementView(JsonObject g) {
        JsonObject v = new JsonObject();
        v.add("id", g.get("id"));
        v.add("name", g.get("category"));
        v.add("category", g.get("category"));
        v.add("description", g.get("description"));
        v.add("status", g.get("status"));
        v.add("createdAt", g.get("createdAt"));
        JsonObject contact = db.find("users", str(g, "contactId"));
        if (contact != null) v.add("contact", member(contact));
        JsonObject contributor = db.find("users", str(g, "contributorId"));
        if (contributor != null) {
            JsonObject c = new JsonObject();
            c.add("account", member(contributor));
            JsonObject org = db.find("organizations", str(contributor, "organizationId"));
            if (org != null) c.add("organization", org);
            v.add("contributor", c);
        }
        JsonObject project = db.find("projects", str(g, "projectId"));
        if (project != null) v.add("project", project);
        return v;
    }

    /** One entry of a member's engagements (Toplink.Engagement). */
    private JsonObject engagement(String type, JsonObject o, String userId) {
        JsonObject e = new JsonObject();
        e.addProperty("type", type);
        e.add("id", o.get("id"));
        e.add("name", o.get("name"));
        e.add("description", o.has("description") ? o.get("description") : o.get("executiveSummary"));
        e.addProperty("photoURL", firstNonNull(str(o, "image_url"), str(o, "photoUrl")));
        e.addProperty("membersCount", strings(o, "members").size());
        e.addProperty("isManager", strings(o, "managers").contains(userId));
        e.addProperty("isExpert", bool(db.find("users", userId), "expert"));
        e.addProperty("isCoCurator", false);
        return e;
    }

    /** What the reader may see and create in a community or project (Toplink.CommunityOrProjectPermissions). */
    private Res permissions(JsonObject object, String userId) {
        if (object == null) return Res.error(404, "Not found");
        boolean member = strings(object, "members").contains(userId);
        boolean manager = strings(object, "managers").contains(userId);
        boolean open = !"private".equals(str(object, "privacy"));
        JsonObject o = new JsonObject();
        for (String part : new String[]{"groups", "library", "calendar", "feed"}) {
            JsonObject p = new JsonObject();
            p.addProperty("view", member || manager || open);
            p.addProperty("create", "feed".equals(part) ? member || manager : manager);
            o.add(part, p);
        }
        return Res.json(o);
    }

    private List<JsonObject> people(JsonObject object, String field) {
        return strings(object, field).stream().map(id -> db.find("users", id)).filter(u -> u != null).map(this::member).collect(Collectors.toList());
    }

    private List<JsonObject> related(JsonObject object, String field, String collection) {
        return strings(object, field).stream().map(id -> db.find(collection, id)).filter(o -> o != null).collect(Collectors.toList());
    }

    // ================================================================ notifications, flags, bilaterals, misc

    /** Records a notification for userId; the app reads it through the notification list and badge. */
    private void notify(String userId, JsonObject actor, String actionType, String resourceType, String resourceId, String text) {
        if (db.find("users", userId) == null) return;
        JsonObject n = new JsonObject();
        n.addProperty("userId", userId);
        n.add("fromId", actor.get("id"));
        n.addProperty("actionType", actionType);
        n.addProperty("text", text);
        n.addProperty("resourceType", resourceType);
        n.addProperty("resourceId", resourceId);
        n.addProperty("creationDate", db.now());
        n.addProperty("acknowledged", false);
        n.addProperty("seen", false);
        db.add("notifications", n);
    }

    /** A notification as ToplinkNotificationParser reads it: from/to people and the resource itself. */
    private JsonObject notificationView(JsonObject n, String userId) {
        JsonObject v = copy(n);
        JsonObject from = db.find("users", str(n, "fromId"));
        if (from != null) v.add("from", member(from));
        v.add("to", member(db.find("users", str(n, "userId"))));
        String id = str(n, "resourceId");
        JsonObject resource = null;
        switch (String.valueOf(str(n, "resourceType"))) {
            case "Point":
                JsonObject post = db.find("posts", id);
                resource = post == null ? null : discussion(post, userId);
                break;
            case "User":
                resource = db.find("users", id) == null ? null : member(db.find("users", id));
                break;
            case "Event":
                resource = db.find("events", id);
                break;
            case "Session":
                resource = db.find("sessions", id) == null ? null : sessionView(db.find("sessions", id), userId);
                break;
            case "Community":
                resource = db.find("communities", id) == null ? null : communityView(db.find("communities", id), userId);
                break;
            case "Engagement":
                resource = db.find("engagements", id);
                break;
            case "Bilateral":
                resource = db.find("bilaterals", id) == null ? null : bilateralView(db.find("bilaterals", id), userId);
                break;
            default:
                break;
        }
        if (resource != null) v.add("resource", resource);
        return v;
    }

    private List<JsonObject> communities(Predicate<JsonObject> which, String userId) {
        return db.where("communities", which).stream().map(c -> communityView(c, userId)).collect(Collectors.toList());
    }

    /** A community with what depends on the reader: membership, managing and member count. */
    JsonObject communityView(JsonObject c, String userId) {
        JsonObject v = copy(c);
        v.addProperty("is_member", strings(c, "members").contains(userId));
        v.addProperty("is_manager", strings(c, "managers").contains(userId));
        v.addProperty("number_of_members", strings(c, "members").size());
        return v;
    }

    private void miscRoutes() {
        on("GET", "!api /feature-flags/v1/feature-flags", r -> Res.json(array(db.all("featureFlags"))));
        on("GET", "!api /feature-flags/v1/app-versions", r -> Res.json(db.settings.get("appVersions")));
        String n = "api /notifications/v1";
        on("GET", n + "/notification", r -> {
            List<JsonObject> mine = db.where("notifications", x -> r.userId().equals(str(x, "userId")));
            mine.sort(Comparator.comparing((JsonObject x) -> String.valueOf(str(x, "creationDate"))).reversed());
            return list(r, mine.stream().map(x -> notificationView(x, r.userId())).collect(Collectors.toList()));
        });
        on("GET", n + "/notification/badge-count", r -> {
            if ("true".equals(r.q("reset"))) db.where("notifications", x -> r.userId().equals(str(x, "userId"))).forEach(x -> x.addProperty("seen", true));
            JsonObject o = new JsonObject();
            o.addProperty("count", db.where("notifications", x -> r.userId().equals(str(x, "userId")) && !bool(x, "seen")).size());
            return Res.json(o);
        });
        Handler reset = r -> {
            db.where("notifications", x -> r.userId().equals(str(x, "userId"))).forEach(x -> x.addProperty("seen", true));
            JsonObject o = new JsonObject();
            o.addProperty("count", 0);
            return Res.json(o);
        };
        on("POST", n + "/notification/badge-count", reset);
        on("PUT", n + "/notification/badge-count", reset);
        on("DELETE", n + "/notification/badge-count", reset);
        Handler read = r -> {
            JsonObject x = db.find("notifications", r.v("id"));
            if (x == null || !r.userId().equals(str(x, "userId"))) return Res.error(404, "No such notification");
            x.addProperty("acknowledged", true);
            x.addProperty("seen", true);
            return Res.json(notificationView(x, r.userId()));
        };
        on("PATCH", n + "/notification/{id}", read);
        on("PUT", n + "/notification/{id}", read);
        on("POST", n + "/notification/{id}", read);
        on("DELETE", n + "/notification/{id}", r -> db.remove("notifications", x -> r.v("id").equals(str(x, "id")) && r.userId().equals(str(x, "userId"))) ? Res.empty(204) : Res.error(404, "No such notification"));
        on("POST", n + "/device_registrations", r -> {
            String token = str(r.json(), "token");
            if (token == null) return Res.error(400, "token is needed");
            db.remove("deviceRegistrations", d -> token.equals(str(d, "token")));
            JsonObject d = new JsonObject();
            d.addProperty("id", token);
            d.addProperty("token", token);
            d.addProperty("userId", r.userId());
            return Res.json(201, db.add("deviceRegistrations", d));
        });
        on("DELETE", n + "/device_registrations/{token}", r -> db.remove("deviceRegistrations", d -> r.v("token").equals(str(d, "token"))) ? Res.empty(204) : Res.error(404, "No such registration"));
        // Open registration for events.
        String reg = "api /registrations/api/V1/open-reg";
        on("GET", reg + "/whichreg/{e}", r -> {
            JsonObject e = event(r.v("e"));
            if (e == null) return Res.error(404, "No such event");
            JsonObject o = new JsonObject();
            o.addProperty("suggested_registration", "open".equals(str(e, "registrationType")) ? "open" : "legacy");
            return Res.json(array(List.of(o)));
        });
        on("GET", reg + "/action/{e}", r -> {
            JsonObject e = event(r.v("e"));
            if (e == null) return Res.error(404, "No such event");
            JsonObject o = new JsonObject();
            boolean in = registered(e, r.userId());
            o.addProperty("status", in ? "registered" : "not_registered_yet");
            o.addProperty("action", in ? "cancel" : "register");
            return Res.json(o);
        });
        on("POST", reg + "/registration/{e}", r -> {
            JsonObject e = event(r.v("e"));
            if (e == null || !"open".equals(str(e, "registrationType"))) return Res.error(404, "No open registration");
            if (registered(e, r.userId())) return Res.error(409, "Already registered");
            JsonObject g = new JsonObject();
            g.addProperty("status", "Registered");
            g.addProperty("user", r.userId());
            if (!e.has("registrations")) e.add("registrations", new JsonArray());
            e.getAsJsonArray("registrations").add(g);
            JsonArray events = r.user.has("events") ? r.user.getAsJsonArray("events") : new JsonArray();
            events.add(r.v("e"));
            r.user.add("events", events);
            JsonObject o = new JsonObject();
            o.addProperty("status", "registered");
            o.addProperty("action", "cancel");
            return Res.json(201, o);
        });
        on("DELETE", reg + "/registration/{e}", r -> {
            JsonObject e = event(r.v("e"));
            if (e == null || !registered(e, r.userId())) return Res.error(404, "Not registered");
            JsonArray keep = new JsonArray();
            e.getAsJsonArray("registrations").forEach(x -> {
                if (!r.userId().equals(str(x.getAsJsonObject(), "user"))) keep.add(x);
            });
            e.add("registrations", keep);
            return Res.empty(204);
        });
        // Zoom links and dial-in details of virtual sessions.
        on("GET", "api /zoom/session/{s}/link", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null || str(s, "zoomMeetingId") == null) return Res.error(404, "No virtual meeting");
            JsonObject data = new JsonObject();
            data.add("meetingId", s.get("zoomMeetingId"));
            data.addProperty("url", "https://zoom.example/j/" + str(s, "zoomMeetingId"));
            data.addProperty("password", str(s, "zoomPassword"));
            data.addProperty("userName", str(r.user, "fullName"));
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("data", data);
            o.addProperty("url", "https://zoom.example/j/" + str(s, "zoomMeetingId"));
            return Res.json(o);
        });
        on("GET", "api /zoom/session/{s}/dial-in-details", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null || !s.has("dialIn")) return Res.error(404, "No dial-in");
            JsonObject o = new JsonObject();
            o.addProperty("success", true);
            o.add("data", s.get("dialIn"));
            return Res.json(o);
        });
        on("GET", "api /zoom/session/{s}/attendance", r -> {
            JsonObject o = new JsonObject();
            o.add("data", array(sessionParticipants(r.v("s")).stream().map(u -> {
                JsonObject a = new JsonObject();
                a.add("zoomUserId", u.get("id"));
                a.add("zoomUsername", u.get("fullName"));
                return a;
            }).collect(Collectors.toList())));
            return Res.json(o);
        });
        on("GET", "api /zoom/bilateral/{s}/join", r -> {
            JsonObject b = db.find("bilaterals", r.v("s"));
            if (b == null) return Res.error(404, "No such meeting");
            JsonObject o = new JsonObject();
            JsonObject data = new JsonObject();
            data.addProperty("meetingId", str(b, "id"));
            data.addProperty("attendeeId", r.userId());
            o.add("data", data);
            return Res.json(o);
        });
        bilateralRoutes();
    }

    private void bilateralRoutes() {
        String obb = "api /bilateral/api/v2/obb";
        on("GET", obb + "/{b}", r -> {
            JsonObject b = db.find("bilaterals", r.v("b"));
            if (b == null || !(r.userId().equals(str(b, "hostId")) || r.userId().equals(str(b, "guestId")))) return Res.error(404, "No such meeting");
            return Res.json(bilateralView(b, r.userId()));
        });
        on("DELETE", obb + "/{b}", r -> {
            JsonObject b = db.find("bilaterals", r.v("b"));
            if (b == null || !(r.userId().equals(str(b, "hostId")) || r.userId().equals(str(b, "guestId")))) return Res.error(404, "No such meeting");
            b.addProperty("status", r.userId().equals(str(b, "hostId")) ? "Cancelled" : "Declined");
            if (r.q("message") != null) b.addProperty("message", r.q("message"));
            Store.touch(b);
            notify(r.userId().equals(str(b, "hostId")) ? str(b, "guestId") : str(b, "hostId"), r.user, "bilateral", "Bilateral", str(b, "id"), "A meeting was " + str(b, "status").toLowerCase(Locale.ROOT));
            return Res.empty(204);
        });
        on("POST", obb + "/{b}/book", r -> {
            JsonObject b = db.find("bilaterals", r.v("b"));
            if (b == null || !r.userId().equals(str(b, "guestId"))) return Res.error(404, "No such meeting request");
            JsonObject body = r.json();
            if (body.has("roomSfid")) {
                String room = str(body, "roomSfid");
                if (roomBusy(room, str(b, "sessionStart"), str(b, "duration"), str(b, "id"))) return Res.error(409, "The room is taken at that time");
                b.addProperty("roomId", room);
            }
            if (body.has("locationDetails")) b.add("fullLocation", body.get("locationDetails"));
            if (body.has("message")) b.add("message", body.get("message"));
            b.addProperty("status", "Confirmed");
            Store.touch(b);
            notify(str(b, "hostId"), r.user, "bilateral", "Bilateral", str(b, "id"), str(r.user, "fullName") + " accepted your meeting");
            return Res.json(bilateralView(b, r.userId()));
        });
        on("POST", obb + "/{b}/propose-new-time", r -> {
            JsonObject b = db.find("bilaterals", r.v("b"));
            if (b == null || !(r.userId().equals(str(b, "hostId")) || r.userId().equals(str(b, "guestId")))) return Res.error(404, "No such meeting");
            JsonObject body = r.json();
            // The one proposing becomes the host of the new proposal, which the other side answers.
            String other = r.userId().equals(str(b, "hostId")) ? str(b, "guestId") : str(b, "hostId");
            b.addProperty("hostId", r.userId());
            b.addProperty("guestId", other);
            // The app proposes "yyyy-MM-dd HH:mm", a time of the event's day.
            String start = str(body, "sessionStart");
            if (start != null && start.length() == 16) start = java.time.LocalDateTime.parse(start.replace(' ', 'T')).atZone(db.zone).format(Store.DATE_TIME);
            setTimes(b, start, str(body, "duration"));
            if (body.has("message")) b.add("message", body.get("message"));
            b.addProperty("status", "Invited");
            Store.touch(b);
            notify(other, r.user, "bilateral", "Bilateral", str(b, "id"), str(r.user, "fullName") + " proposed a new time");
            return Res.json(bilateralView(b, r.userId()));
        });
        Handler create = r -> {
            JsonObject body = r.json();
            JsonObject host = db.find("users", str(body, "hostSfid"));
            JsonObject guest = db.find("users", str(body, "guestSfid"));
            if (host == null || guest == null || event(str(body, "eventSfid")) == null) return Res.error(404, "Unknown event or person");
            if (str(body, "roomSfid") != null && roomBusy(str(body, "roomSfid"), str(body, "sessionStart"), str(body, "duration"), null)) return Res.error(409, "The room is taken at that time");
            JsonObject b = new JsonObject();
            b.add("eventId", body.get("eventSfid"));
            b.add("hostId", host.get("id"));
            b.add("guestId", guest.get("id"));
            setTimes(b, str(body, "sessionStart"), str(body, "duration"));
            if (body.has("roomSfid")) b.add("roomId", body.get("roomSfid"));
            if (body.has("locationDetails")) b.add("fullLocation", body.get("locationDetails"));
            if (body.has("message")) b.add("message", body.get("message"));
            if (body.has("participants")) b.add("participants", body.get("participants"));
            b.addProperty("format", "virtual".equals(str(body, "type")) ? "Virtual" : "Physical");
            b.addProperty("requestType", r.path.substring(r.path.lastIndexOf('/') + 1));
            b.addProperty("status", r.path.endsWith("/bilateral") ? "Confirmed" : "Invited");
            db.add("bilaterals", b);
            notify(str(guest, "id"), host, "bilateral", "Bilateral", str(b, "id"), str(host, "fullName") + " asked you for a meeting");
            JsonObject o = new JsonObject();
            o.add("sessionSfid", b.get("id"));
            return Res.json(201, o);
        };
        on("POST", obb + "/bilateral", create);
        on("POST", obb + "/meeting-request", create);
        on("POST", obb + "/request", create);
        on("GET", obb + "/info/{e}/{host}/{guest}", r -> {
            JsonObject host = db.find("users", r.v("host"));
            JsonObject guest = db.find("users", r.v("guest"));
            JsonObject e = event(r.v("e"));
            if (host == null || guest == null || e == null) return Res.error(404, "Unknown event or person");
            boolean direct = strings(host, "eventPermissions").contains("event:bilateral_booking");
            JsonObject session = new JsonObject();
            session.addProperty("hostId", r.v("host"));
            session.addProperty("guestId", r.v("guest"));
            session.addProperty("duration", String.valueOf(r.qi("duration", 30)));
            session.addProperty("title", "Meeting: " + str(host, "fullName") + " / " + str(guest, "fullName"));
            session.add("eventId", e.get("id"));
            JsonObject o = new JsonObject();
            o.add("session", session);
            o.add("timeslots", array(freeSlots(e, r.v("host"), r.v("guest"), r.qi("duration", 30))));
            JsonArray actions = new JsonArray();
            actions.add(direct ? "book" : "request");
            o.add("actions", actions);
            o.addProperty("type", direct ? "bilateral" : "meeting-request");
            o.addProperty("color", direct ? "green" : "yellow");
            return Res.json(o);
        });
        on("GET", obb + "/rooms/{e}/{host}/{guest}", r -> Res.json(array(db.where("rooms", m -> r.v("e").equals(str(m, "eventId")) && strings(m, "usage").contains("bilaterals")
                && !roomBusy(str(m, "id"), r.q("sessionStart"), r.q("duration"), null)))));
    }

    private void setTimes(JsonObject b, String start, String durationMinutes) {
        ZonedDateTime s = db.time(start);
        b.addProperty("startDatetime", s == null ? start : s.format(Store.DATE_TIME));
        b.addProperty("sessionStart", start);
        b.addProperty("duration", durationMinutes);
        if (s != null) b.addProperty("endDatetime", s.plusMinutes(parseInt(durationMinutes, 30)).format(Store.DATE_TIME));
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    private boolean roomBusy(String roomId, String start, String duration, String except) {
        ZonedDateTime s = db.time(start);
        if (s == null) return false;
        ZonedDateTime e = s.plusMinutes(parseInt(duration, 30));
        for (JsonObject b : db.where("bilaterals", b -> roomId.equals(str(b, "roomId")) && !"Cancelled".equals(str(b, "status")) && !"Declined".equals(str(b, "status")) && !str(b, "id").equals(except))) {
            ZonedDateTime bs = db.time(str(b, "startDatetime"));
            ZonedDateTime be = db.time(str(b, "endDatetime"));
            if (bs != null && be != null && bs.isBefore(e) && s.isBefore(be)) return true;
        }
        return false;
    }

    /** Half-hour starts during the event days (09:00-18:00) when neither person has a confirmed item. */
    private List<JsonObject> freeSlots(JsonObject event, String hostId, String guestId, int minutes) {
        List<JsonObject> slots = new ArrayList<>();
        LocalDate day = LocalDate.parse(str(event, "startDate"));
        LocalDate last = LocalDate.parse(str(event, "endDate"));
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            for (ZonedDateTime t = day.atTime(9, 0).atZone(db.zone); t.plusMinutes(minutes).getHour() < 18 || t.plusMinutes(minutes).getHour() == 18 && t.plusMinutes(minutes).getMinute() == 0; t = t.plusMinutes(30)) {
                JsonObject probe = new JsonObject();
                probe.addProperty("id", "probe");
                probe.addProperty("startDatetime", t.format(Store.DATE_TIME));
                probe.addProperty("endDatetime", t.plusMinutes(minutes).format(Store.DATE_TIME));
                if (conflict(probe, hostId) != null || conflict(probe, guestId) != null) continue;
                JsonObject slot = new JsonObject();
                slot.addProperty("start", t.format(Store.DATE_TIME));
                slot.addProperty("end", t.plusMinutes(minutes).format(Store.DATE_TIME));
                slots.add(slot);
            }
        }
        return slots;
    }

    // ================================================================ content host (ci) and portal

    /** A post as Toplink.Discussion reads it, with its point, author, container, likes and replies. */
    private JsonObject discussion(JsonObject post, String userId) {
        JsonObject d = new JsonObject();
        long time = post.has("time") ? post.get("time").getAsLong() : 0;
        d.addProperty("type", "point");
        d.add("id", post.get("id"));
        d.addProperty("time", time);
        JsonObject author = db.find("users", str(post, "authorId"));
        JsonObject point = new JsonObject();
        point.add("id", post.get("id"));
        point.add("point", post.get("text"));
        point.add("elaboration", post.get("elaboration"));
        point.add("link", post.get("link"));
        point.addProperty("featured", bool(post, "featured"));
        List<String> likes = strings(post, "likes");
        point.addProperty("likes", likes.size());
        point.addProperty("liked", likes.contains(userId));
        point.addProperty("time", time);
        List<JsonObject> replies = db.where("posts", p -> str(post, "id").equals(str(p, "parentId")));
        replies.sort(Comparator.comparing(p -> p.get("time").getAsLong()));
        point.addProperty("last_activity", replies.isEmpty() ? time : replies.get(replies.size() - 1).get("time").getAsLong());
        point.add("mentions", post.has("mentions") ? post.get("mentions") : new JsonArray());
        if (author != null) point.add("author", member(author));
        d.add("point", point);
        if (author != null) d.add("author", member(author));
        d.add("container", container(str(post, "containerType"), str(post, "containerId")));
        if (post.has("attachments")) d.add("attachments", post.get("attachments"));
        d.addProperty("number_of_replies", replies.size());
        if (str(post, "parentId") == null) {
            JsonArray latest = new JsonArray();
            replies.stream().skip(Math.max(0, replies.size() - 2)).forEach(p -> latest.add(discussion(p, userId)));
            d.add("latest_replies", latest);
        } else {
            d.addProperty("reaction", "Replies");
        }
        d.addProperty("isPinnedByManager", bool(post, "highlighted"));
        return d;
    }

    private static String html(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private JsonObject container(String type, String id) {
        if (type == null) return null;
        String collection = "community".equals(type) ? "communities" : "project".equals(type) ? "projects" : "topic".equals(type) ? "topics"
                : "event".equals(type) ? "events" : "session".equals(type) ? "sessions" : null;
        JsonObject o = collection == null ? null : db.find(collection, id);
        if (o == null) return null;
        JsonObject c = "community".equals(type) ? communityView(o, null) : copy(o);
        c.addProperty("type", "session".equals(type) ? "event" : type);
        return c;
    }

    private Res feed(Req r, Predicate<JsonObject> which) {
        List<JsonObject> posts = db.where("posts", p -> str(p, "parentId") == null && which.test(p));
        posts.sort(Comparator.comparing((JsonObject p) -> p.get("time").getAsLong()).reversed());
        return offsetPage(r, posts.stream().map(p -> discussion(p, r.userId())).collect(Collectors.toList()));
    }

    private Res offsetPage(Req r, List<JsonObject> items) {
        int offset = r.qi("offset", 0);
        int limit = r.qi("limit", items.size());
        Res res = Res.json(array(items.subList(Math.min(offset, items.size()), Math.min(offset + Math.max(limit, 0), items.size()))));
        res.headers.put("X-Total", String.valueOf(items.size()));
        return res;
    }

    private JsonObject newPost(Req r, String containerType, String containerId, String parentId) {
        JsonObject body = r.json();
        JsonObject p = new JsonObject();
        p.addProperty("authorId", r.userId());
        p.add("text", body.get("point"));
        if (body.has("link")) p.add("link", body.get("link"));
        if (body.has("mentions")) p.add("mentions", body.get("mentions"));
        p.addProperty("featured", "true".equals(str(body, "featured")));
        p.addProperty("containerType", containerType);
        p.addProperty("containerId", containerId);
        if (parentId != null) p.addProperty("parentId", parentId);
        p.addProperty("time", System.currentTimeMillis() / 1000);
        p.add("likes", new JsonArray());
        return db.add("posts", p);
    }

    private void contentRoutes() {
        on("GET", "!ci /v1/sso", r -> {
            JsonObject t = take(r.q("token"), "sso");
            if (t == null) return Res.error(401, "Invalid token");
            JsonObject o = new JsonObject();
            o.addProperty("access_token", issue("toplink", str(t, "user"), TOKEN_SECONDS, null));
            return Res.json(o);
        });
        on("GET", "ci /v1/home/{u}/discussion", r -> {
            // The home feed: posts in the user's communities, projects, followed topics and by followed people.
            Set<String> containers = new LinkedHashSet<>();
            db.where("communities", c -> strings(c, "members").contains(r.userId())).forEach(c -> containers.add(str(c, "id")));
            db.where("projects", c -> strings(c, "members").contains(r.userId())).forEach(c -> containers.add(str(c, "id")));
            db.where("events", e -> registered(e, r.userId())).forEach(e -> containers.add(str(e, "id")));
            Set<String> followed = db.where("flags", f -> r.userId().equals(str(f, "userId"))).stream().map(f -> str(f, "targetId")).collect(Collectors.toSet());
            return feed(r, p -> containers.contains(str(p, "containerId")) || followed.contains(str(p, "containerId")) || followed.contains(str(p, "authorId")) || r.userId().equals(str(p, "authorId")));
        });
        on("GET", "ci /v1/user/{u}/discussion", r -> feed(r, p -> r.v("u").equals(str(p, "authorId"))));
        on("GET", "ci /v1/{type}/{id}/discussion/highlighted", r -> feed(r, p -> r.v("type").equals(str(p, "containerType")) && r.v("id").equals(str(p, "containerId")) && bool(p, "highlighted")));
        on("POST", "ci /v1/{type}/{id}/discussion", r -> {
            if (r.v("type").equals("point")) {
                JsonObject parent = db.find("posts", r.v("id"));
                if (parent == null) return Res.error(404, "No such post");
                JsonObject reply = newPost(r, str(parent, "containerType"), str(parent, "containerId"), r.v("id"));
                if (!r.userId().equals(str(parent, "authorId"))) notify(str(parent, "authorId"), r.user, "Comment", "Point", r.v("id"), str(r.user, "fullName") + " replied to your post");
                return Res.json(201, discussion(reply, r.userId()));
            }
            if (container(r.v("type"), r.v("id")) == null) return Res.error(404, "Nowhere to post");
            String editId = str(r.json(), "point_id");
            if (editId != null) {
                JsonObject p = db.find("posts", editId);
                if (p == null) return Res.error(404, "No such post");
                if (!r.userId().equals(str(p, "authorId"))) return Res.error(403, "Only the author can edit");
                JsonObject body = r.json();
                p.add("text", body.get("point"));
                if (body.has("link")) p.add("link", body.get("link"));
                if (body.has("mentions")) p.add("mentions", body.get("mentions"));
                Store.touch(p);
                return Res.json(discussion(p, r.userId()));
            }
            return Res.json(201, discussion(newPost(r, r.v("type"), r.v("id"), null), r.userId()));
        });
        on("GET", "ci /v1/point/{id}", r -> {
            JsonObject p = db.find("posts", r.v("id"));
            return p == null ? Res.error(404, "No such post") : Res.json(discussion(p, r.userId()));
        });
        on("GET", "ci /v1/point/{id}/discussion", r -> {
            if (db.find("posts", r.v("id")) == null) return Res.error(404, "No such post");
            List<JsonObject> replies = db.where("posts", p -> r.v("id").equals(str(p, "parentId")));
            replies.sort(Comparator.comparing(p -> p.get("time").getAsLong()));
            // A reply lives in its parent's container, which the parent carries: replies come without it.
            return offsetPage(r, replies.stream().map(p -> discussion(p, r.userId())).peek(d -> d.remove("container")).collect(Collectors.toList()));
        });
        on("GET", "ci /v1/point/{id}/likes", r -> {
            JsonObject p = db.find("posts", r.v("id"));
            if (p == null) return Res.error(404, "No such post");
            return offsetPage(r, people(p, "likes"));
        });
        on("GET", "ci /v1/{type}/{id}/discussion", r -> feed(r, p -> r.v("type").equals(str(p, "containerType")) && r.v("id").equals(str(p, "containerId"))));
        on("PUT", "ci /v1/point/{id}/like", r -> like(r, true));
        on("PUT", "ci /v1/point/{id}/dislike", r -> like(r, false));
        on("DELETE", "ci /v1/point/{id}", r -> {
            JsonObject p = db.find("posts", r.v("id"));
            if (p == null) return Res.error(404, "No such post");
            if (!r.userId().equals(str(p, "authorId")) && !managerOf(r.userId(), p)) return Res.error(403, "Only the author can delete");
            db.remove("posts", x -> r.v("id").equals(str(x, "id")) || r.v("id").equals(str(x, "parentId")));
            return Res.json(new JsonObject());
        });
        Handler highlight = r -> {
            JsonObject p = db.find("posts", r.v("id"));
            if (p == null) return Res.error(404, "No such post");
            if (!managerOf(r.userId(), p)) return Res.error(403, "Only managers can highlight");
            p.addProperty("highlighted", !r.method.equals("DELETE"));
            return Res.json(new JsonObject());
        };
        on("PUT", "ci /v1/point/{id}/highlight", highlight);
        on("POST", "ci /v1/point/{id}/highlight", highlight);
        on("DELETE", "ci /v1/point/{id}/highlight", highlight);
        on("POST", "ci /v1/attachment", r -> {
            Map<String, String> fields = Multipart.fields(r);
            byte[] image = Multipart.file(r, "attachment");
            JsonObject p = db.find("posts", fields.get("point"));
            if (p == null || image == null) return Res.error(400, "A point and an attachment are needed");
            String path = "/v1/attachment/" + str(p, "id") + "-" + System.currentTimeMillis() + ".jpg";
            files.put(path, image);
            JsonObject a = new JsonObject();
            a.addProperty("id", path.substring(path.lastIndexOf('/') + 1));
            a.addProperty("mimeType", "image/jpeg");
            a.addProperty("mimetype", "image/jpeg");
            a.addProperty("attachment_url", r.base + path);
            a.addProperty("url", r.base + path);
            a.addProperty("thumbnail_url", r.base + path);
            a.addProperty("title", fields.get("attachment_title"));
            a.addProperty("time", System.currentTimeMillis() / 1000);
            JsonArray attachments = p.has("attachments") ? p.getAsJsonArray("attachments") : new JsonArray();
            attachments.add(a);
            p.add("attachments", attachments);
            return Res.json(201, a);
        });
        on("GET", "!ci /v1/attachment/{name}", r -> file(r.path));
        on("GET", "ci /v1/engagements/mine", r -> {
            List<JsonObject> out = new ArrayList<>();
            for (String[] kind : new String[][]{{"communities", "community"}, {"projects", "project"}}) {
                for (JsonObject c : db.where(kind[0], c -> strings(c, "members").contains(r.userId()))) {
                    JsonObject o = copy(c);
                    o.addProperty("type", kind[1]);
                    // A group carries its parent community as MemberOfCommunitiesViewModel reads it.
                    JsonObject parent = db.find(kind[0], str(c, "parentId"));
                    if (parent != null) {
                        JsonObject view = new JsonObject();
                        for (String key : new String[]{"name", "status", "image_url"}) if (parent.has(key)) view.add(key, parent.get(key));
                        o.add("parent", view);
                    }
                    out.add(o);
                }
            }
            return Res.json(array(out));
        });
        // An event is a container of the content host too: the event home asks for it by the event's id.
        on("GET", "ci /v1/community/{id}", r -> db.find("communities", r.v("id")) == null ? found(container("event", r.v("id"))) : Res.json(communityView(db.find("communities", r.v("id")), r.userId())));
        on("GET", "ci /v1/project/{id}", r -> found(container("project", r.v("id"))));
        on("GET", "ci /v1/communities", r -> offsetPage(r, communities(c -> !bool(c, "initiative"), r.userId())));
        on("GET", "ci /v1/communities/initiatives", r -> offsetPage(r, communities(c -> bool(c, "initiative"), r.userId())));
        on("GET", "ci /v1/profile/{u}/communities", r -> Res.json(array(communities(c -> strings(c, "members").contains(r.v("u")), r.userId()))));
        on("GET", "ci /v1/{type}/{id}/communities", r -> offsetPage(r, communities(c -> r.v("id").equals(str(c, "parentId"))
                || strings(c, "events").contains(r.v("id")) && "event".equals(r.v("type")), r.userId())));
        on("GET", "ci /v1/{type}/{id}/members", r -> offsetPage(r, people(containerRecord(r.v("type"), r.v("id")), "members")));
        on("GET", "ci /v1/{type}/{id}/managers", r -> offsetPage(r, people(containerRecord(r.v("type"), r.v("id")), "managers")));
        on("GET", "ci /v1/community/{id}/join", r -> membership(r, true));
        on("GET", "ci /v1/community/{id}/leave", r -> membership(r, false));
        on("PUT", "ci /v1/community/{id}/join", r -> membership(r, true));
        on("POST", "ci /v1/community/{id}/join", r -> membership(r, true));
        on("PUT", "ci /v1/community/{id}/leave", r -> membership(r, false));
        on("POST", "ci /v1/community/{id}/leave", r -> membership(r, false));
        on("DELETE", "ci /v1/community/{id}/leave", r -> membership(r, false));
        on("GET", "ci /v1/community/{id}/related", r -> {
            JsonObject c = db.find("communities", r.v("id"));
            if (c == null) return Res.error(404, "No such community");
            JsonObject o = new JsonObject();
            o.add("communities", array(communities(x -> x != c && (r.v("id").equals(str(x, "parentId")) || str(x, "id").equals(str(c, "parentId"))), r.userId())));
            o.add("topics", array(related(c, "topics", "topics")));
            o.add("projects", array(db.where("projects", p -> strings(p, "communities").contains(r.v("id")))));
            return Res.json(o);
        });
        on("GET", "ci /v1/community/{id}/suggest", r -> Res.json(array(people(db.find("communities", r.v("id")), "members").stream()
                .filter(m -> text(m, r.q("query") != null ? r.q("query") : r.q("q"))).map(m -> {
                    JsonObject o = new JsonObject();
                    o.add("id", m.get("id"));
                    o.add("name", m.get("fullName"));
                    o.add("position", m.get("positionTitle"));
                    o.add("organisation", m.get("organizationName"));
                    o.add("thumbnail_url", m.get("thumbnailUrl"));
                    o.addProperty("type", "account");
                    return o;
                }).collect(Collectors.toList()))));
        on("GET", "ci /v1/topics", r -> Res.json(array(db.all("topics"))));
        on("GET", "ci /v1/topics/{id}", r -> found(db.find("topics", r.v("id"))));
        on("GET", "ci /v1/topics/{id}/briefing", r -> {
            JsonObject t = db.find("topics", r.v("id"));
            if (t == null) return Res.error(404, "No such topic");
            Res res = Res.text("Briefing: " + str(t, "name") + "\n\n" + String.valueOf(str(t, "description")));
            res.contentType = "application/pdf";
            return res;
        });
        on("GET", "ci /v1/maps", r -> Res.json(array(db.where("topics", t -> bool(t, "map")))));
        on("GET", "ci /v1/taxonomy/{id}/related", r -> Res.json(array(db.where("keyIssues", k -> strings(k, "topics").contains(r.v("id"))))));
        on("GET", "ci /v1/taxonomy/related", r -> {
            List<String> ids = split(firstNonNull(r.q("items"), r.q("ids")));
            Set<String> topicIds = new LinkedHashSet<>();
            db.where("keyIssues", k -> ids.contains(str(k, "id"))).forEach(k -> topicIds.addAll(strings(k, "topics")));
            return Res.json(array(topicIds.stream().map(id -> db.find("topics", id)).filter(t -> t != null).collect(Collectors.toList())));
        });
        on("GET", "ci /v1/knowledge/{id}", r -> found(db.find("articles", r.v("id"))));
        on("GET", "ci /v1/knowledge/{id}/related", r -> {
            JsonObject a = db.find("articles", r.v("id"));
            if (a == null) return Res.error(404, "No such article");
            List<String> topics = strings(a, "topics");
            JsonObject o = new JsonObject();
            o.add("related_articles", array(db.where("articles", x -> x != a && strings(x, "topics").stream().anyMatch(topics::contains))));
            return Res.json(o);
        });
        on("GET", "ci /v1/user/{u}/profile", r -> {
            JsonObject o = new JsonObject();
            o.add("languages_set", languages(db.find("users", r.v("u"))));
            return Res.json(o);
        });
        on("PUT", "ci /v1/user/{u}/profile", r -> {
            if (!r.userId().equals(r.v("u"))) return Res.error(403, "Not your profile");
            JsonObject set = languages(r.user);
            JsonElement changes = r.json().get("languages_set");
            if (changes != null && changes.isJsonObject()) changes.getAsJsonObject().entrySet().forEach(e -> set.add(e.getKey(), e.getValue()));
            r.user.add("knowledgeLanguages", set);
            JsonObject o = new JsonObject();
            o.add("languages_set", set);
            return Res.json(o);
        });
        on("POST", "classifier /v1/knowledge", r -> {
            JsonObject body = r.json();
            String textBody = (String.valueOf(str(body, "text")) + " " + String.valueOf(str(body, "link"))).toLowerCase(Locale.ROOT);
            JsonObject o = new JsonObject();
            o.add("topics", array(db.where("topics", t -> str(t, "name") != null && textBody.contains(str(t, "name").toLowerCase(Locale.ROOT)))));
            return Res.json(o);
        });
        on("GET", "portal /ciq/v1/community/{id}", r -> {
            JsonObject c = db.find("communities", r.v("id"));
            if (c == null) return Res.error(404, "No such community");
            JsonObject o = new JsonObject();
            o.addProperty("open_feed", bool(c, "open_feed"));
            o.addProperty("is_member", strings(c, "members").contains(r.userId()));
            o.addProperty("is_manager", strings(c, "managers").contains(r.userId()));
            return Res.json(o);
        });
        on("GET", "!portal /images/{name}", r -> file(r.path));
        // A session's latest-updates page (the session's feedUrl, opened in a web view): its posts, newest first.
        on("GET", "!portal /sessions/{s}/updates", r -> {
            JsonObject s = db.find("sessions", r.v("s"));
            if (s == null) return Res.error(404, "No such session");
            List<JsonObject> posts = db.where("posts", p -> str(p, "parentId") == null && "session".equals(str(p, "containerType")) && r.v("s").equals(str(p, "containerId")));
            posts.sort(Comparator.comparing((JsonObject p) -> p.get("time").getAsLong()).reversed());
            StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(html(str(s, "name"))).append("</title></head><body>");
            page.append("<h1>").append(html(str(s, "name"))).append("</h1>");
            for (JsonObject p : posts) {
                JsonObject author = db.find("users", str(p, "authorId"));
                page.append("<article><h2>").append(html(author == null ? null : str(author, "fullName"))).append("</h2><p>").append(html(str(p, "text"))).append("</p></article>");
            }
            if (posts.isEmpty()) page.append("<p>No updates yet.</p>");
            Res res = Res.text(page.append("</body></html>").toString());
            res.contentType = "text/html; charset=utf-8";
            return res;
        });
        // The people the user follows, or shares a community with, among the event's participants.
        on("GET", "portal /api/recommendations/v1/matchmaking/events/{e}/connections", r -> {
            Set<String> ids = new LinkedHashSet<>();
            if ("community".equals(r.q("filter"))) {
                db.where("communities", c -> strings(c, "members").contains(r.userId())).forEach(c -> ids.addAll(strings(c, "members")));
            } else {
                db.where("flags", f -> r.userId().equals(str(f, "userId")) && "account".equals(str(f, "objectType"))).forEach(f -> ids.add(str(f, "targetId")));
            }
            ids.remove(r.userId());
            List<JsonObject> people = participantsOf(r.v("e")).stream().filter(u -> ids.contains(str(u, "id"))).map(u -> {
                JsonObject c = new JsonObject();
                c.add("id", u.get("id"));
                c.add("full_name", u.get("fullName"));
                c.addProperty("primaryPosition", str(u, "positionTitle") + ", " + str(u, "organizationName"));
                c.add("thumbnailUrl", u.get("thumbnailUrl"));
                c.add("photoUrl", u.get("photoUrl"));
                return c;
            }).collect(Collectors.toList());
            // The app counts these pages from 0 (EventsServiceManager.searchFollowed).
            int size = r.qi("per_page", 20), from = Math.min(Math.max(r.qi("page", 0), 0) * size, people.size());
            return Res.json(array(people.subList(from, Math.min(from + size, people.size()))));
        });
    }

    private JsonObject languages(JsonObject user) {
        if (user == null) return new JsonObject();
        return copy(user.has("knowledgeLanguages") ? user.getAsJsonObject("knowledgeLanguages") : db.settings.getAsJsonObject("knowledgeLanguages"));
    }

    private JsonObject containerRecord(String type, String id) {
        String collection = "community".equals(type) ? "communities" : "project".equals(type) ? "projects" : "event".equals(type) ? "events" : "topic".equals(type) ? "topics" : null;
        return collection == null ? null : db.find(collection, id);
    }

    private boolean managerOf(String userId, JsonObject post) {
        JsonObject c = containerRecord(str(post, "containerType"), str(post, "containerId"));
        return c != null && strings(c, "managers").contains(userId);
    }

    private Res like(Req r, boolean like) {
        JsonObject p = db.find("posts", r.v("id"));
        if (p == null) return Res.error(404, "No such post");
        JsonArray likes = p.has("likes") ? p.getAsJsonArray("likes") : new JsonArray();
        boolean has = strings(p, "likes").contains(r.userId());
        if (like && !has) {
            likes.add(r.userId());
            if (!r.userId().equals(str(p, "authorId"))) notify(str(p, "authorId"), r.user, "Like", "Point", str(p, "id"), str(r.user, "fullName") + " liked your post");
        }
        if (!like && has) {
            JsonArray keep = new JsonArray();
            likes.forEach(x -> {
                if (!x.getAsString().equals(r.userId())) keep.add(x);
            });
            likes = keep;
        }
        p.add("likes", likes);
        return Res.json(new JsonObject());
    }

    private Res membership(Req r, boolean join) {
        JsonObject c = db.find("communities", r.v("id"));
        if (c == null) return Res.error(404, "No such community");
        JsonArray members = c.has("members") ? c.getAsJsonArray("members") : new JsonArray();
        boolean in = strings(c, "members").contains(r.userId());
        if (join == in) return Res.error(409, join ? "Already a member" : "Not a member");
        if (join) members.add(r.userId());
        else {
            JsonArray keep = new JsonArray();
            members.forEach(x -> {
                if (!x.getAsString().equals(r.userId())) keep.add(x);
            });
            members = keep;
        }
        c.add("members", members);
        c.addProperty("number_of_members", members.size());
        Store.touch(c);
        return Res.json(new JsonObject());
    }

    // ================================================================ lists and files

    private static Res found(JsonObject o) {
        return o == null ? Res.error(404, "Not found") : Res.json(o);
    }

    private static List<JsonObject> toList(JsonArray a) {
        List<JsonObject> out = new ArrayList<>();
        a.forEach(x -> out.add(x.getAsJsonObject()));
        return out;
    }

    /** An uploaded file, or for the seed's portal pictures a plain one-colour square. */
    private Res file(String path) {
        byte[] bytes = files.get(path);
        Res res = new Res();
        res.contentType = "image/jpeg";
        if (bytes == null && path.startsWith("/images/")) {
            try {
                java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setColor(new java.awt.Color(0x404040 | (path.hashCode() & 0xBFBFBF)));
                g.fillRect(0, 0, 64, 64);
                g.dispose();
                java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
                javax.imageio.ImageIO.write(image, "png", out);
                bytes = out.toByteArray();
                res.contentType = "image/png";
            } catch (Exception e) {
                bytes = null;
            }
        }
        if (bytes == null) return Res.error(404, "No such file");
        res.bytes = bytes;
        return res;
    }

    /**
     * A list answer with the generic list features: ids= selects, fields= projects (the delta
     * loads ask for id,revision), page_index/per_page or from/size or offset/limit page, with
     * X-Total and, while there is a next page, Link (and Links) rel="next".
     */
    private Res list(Req r, List<JsonObject> items) {
        List<String> ids = split(r.q("ids"));
        if (!ids.isEmpty()) items = items.stream().filter(o -> ids.contains(str(o, "id"))).collect(Collectors.toList());
        List<String> fields = split(r.q("fields"));
        if (!fields.isEmpty()) {
            items = items.stream().map(o -> {
                JsonObject p = new JsonObject();
                fields.forEach(f -> {
                    if (o.has(f)) p.add(f, o.get(f));
                });
                return p;
            }).collect(Collectors.toList());
        }
        int total = items.size();
        int from = 0;
        int size = total;
        String param = null;
        if (r.q("page_index") != null || r.q("per_page") != null) {
            size = r.qi("per_page", 20);
            from = (Math.max(r.qi("page_index", 1), 1) - 1) * size;
            param = "page_index";
        } else if (r.q("page") != null) {
            size = r.qi("per_page", 20);
            from = (Math.max(r.qi("page", 1), 1) - 1) * size;
            param = "page";
        } else if (r.q("from") != null || r.q("size") != null) {
            from = r.qi("from", 0);
            size = r.qi("size", 20);
            param = "from";
        } else if (r.q("offset") != null || r.q("limit") != null) {
            from = r.qi("offset", 0);
            size = r.qi("limit", total);
            param = "offset";
        }
        Res res = Res.json(array(items.subList(Math.min(from, total), Math.min(from + Math.max(size, 0), total))));
        pageHeaders(r, res, total, from, size, param);
        return res;
    }

    private static void pageHeaders(Req r, Res res, int total, int from, int size, String param) {
        res.headers.put("X-Total", String.valueOf(total));
        if (param == null || size <= 0 || from + size >= total) return;
        Map<String, String> q = new LinkedHashMap<>(r.query);
        if (param.equals("page_index") || param.equals("page")) {
            q.put(param, String.valueOf(from / size + 2));
            q.put("per_page", String.valueOf(size));
        } else if (param.equals("from")) {
            q.put("from", String.valueOf(from + size));
            q.put("size", String.valueOf(size));
        } else {
            q.put("offset", String.valueOf(from + size));
            q.put("limit", String.valueOf(size));
        }
        String next = r.base + r.path + "?" + q.entrySet().stream().map(e -> StandInServer.encode(e.getKey()) + "=" + StandInServer.encode(e.getValue())).collect(Collectors.joining("&"));
        String link = "<" + next + ">; rel=\"next\"";
        res.headers.put("Link", link);
        res.headers.put("Links", link);
    }
}
