/*
 * Stand-in for the push-registration host that utils.talnelio.UserPushService posts to
 * (notify.forecast.example/setNotificationToken.php, a form with deviceToken and appIdent). It
 * keeps the app ident of each token it is sent and answers <response status="1"/>, or status 0
 * for a form without a token. It answers on AccountServer's TLS server (port 443, name through
 * stubs/hosts).
 */
package com.mg.meteoearth.stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NotifyServer {
    private static final String HOST = "notify.forecast.example";

    private static final Map<String, String> tokens = new ConcurrentHashMap<>();

    private NotifyServer() {}

    /** The app ident of each registered token. */
    public static Map<String, String> tokens() {
        return tokens;
    }

    public static void register(HttpExchange exchange) throws IOException {
        if (!HOST.equals(MapServerStub.host(exchange))) {
            MapServerStub.send(exchange, 404, null, null);
            return;
        }
        Map<String, String> form = MapServerStub.query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String token = form.get("deviceToken");
        boolean registered = token != null && !token.isEmpty();
        if (registered)
            tokens.put(token, String.valueOf(form.get("appIdent")));
        MapServerStub.send(exchange, 200, "text/xml",
                ("<response status=\"" + (registered ? 1 : 0) + "\"/>").getBytes(StandardCharsets.UTF_8));
    }
}
