// Stand-in for the account and licence service that feed.UserAuth posts to
// (https://webauth.forecast-provider.example/service/?action=...). It holds no users, purchases or
// promotion codes, so it refuses every request: the authorisation is "not authorised", and account
// transfers and removals, receipts and promotion codes get error 402. Tests start it in-process on
// 127.0.0.1:443; stubs/hosts points the host name there, and the build makes its TLS key pair.
// The same server answers the push registration (NotifyServer).
package com.mg.meteoearth.stub.account;

import com.mg.meteoearth.stub.NotifyServer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AccountServer {
    private static HttpsServer server;

    private AccountServer() {}

    /** Starts the server once per process; later calls return at once. */
    public static synchronized void start() throws IOException, GeneralSecurityException {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/service/", AccountServer::handle);
        https.createContext("/setNotificationToken.php", NotifyServer::register);
        https.start();
        server = https;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1));
        String reply = answer(form.get("action"));
        byte[] body = (reply == null ? "unknown action" : reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply == null ? "text/plain" : "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(reply == null ? 400 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The reply to one action, or null for an action the service does not have. */
    static String answer(String action) {
        if (action == null) {
            return null;
        }
        switch (action) {
            case "getAuthorisationForAccount":
                return "<response status=\"1\" error_code=\"0\"><authorisation authorised=\"0\" amountLeft=\"0\"/></response>";
            case "transferAccountToUser":
            case "removeAccountFromUser":
            case "isAccountAssignedToUser":
            case "validateAndroidMarketPlaceReceiptForAccount":
            case "evaluatePromotionCodeForAccount":
                return "<response status=\"0\" error_code=\"402\"><error code=\"402\"/></response>";
            default:
                return null;
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
