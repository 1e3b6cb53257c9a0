// Stand-in for the xCMP consent server (the SDK's ConsentApi, which can't be reached from here): keeps
// each user's consent for a bundle in memory. The session PUT answers "up-to-date" with the stored
// values as a write action when the consent the app holds is the one stored, else (a user it doesn't
// know, or an app that reset its consent) "resurface-required" with its own dialog inside the EEA
// ("resurface-not-required" when system property xcmp.region=NON_EEA). The dialog is a plain page
// whose links are the SDK's consent:// actions (accept all, reject all, custom choices: the TC
// string, purposes and Google consent mode of that choice, its consent type, then complete); the
// consent PUT stores what it is sent.
package com.dalmelio.xcmp;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ConsentServer {
    private static final Gson GSON = new Gson();
    private static final String BASE64URL = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    /** The consent given, by user and bundle, under the keys the SDK writes. */
    private static final Map<String, Map<String, Object>> consents = new ConcurrentHashMap<>();

    private ConsentServer() {
    }

    /** Starts the server on a free port of this machine; returns the base URL for xcmp.url. */
    public static String start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        server.createContext("/api/", exchange -> {
            try {
                answer(exchange, base);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return base;
    }

    @SuppressWarnings("unchecked")
    private static void answer(HttpExchange exchange, String base) throws IOException {
        // /api/v1/users/{user}/platforms/android/stores/{store}/bundles/{bundle}/(session|consent/{id})
        String[] path = exchange.getRequestURI().getPath().split("/");
        boolean gdpr = !"NON_EEA".equals(System.getProperty("xcmp.region", "EEA"));
        if (exchange.getRequestMethod().equals("GET")) {
            send(exchange, 200, "text/html", dialog(gdpr));
            return;
        }
        Map<String, Object> body = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Map.class);
        String user = path[4] + "/" + path[10];
        if (path[11].equals("consent")) {
            Map<String, Object> given = new HashMap<>();
            given.put("IABTCF_ConsentId", path[12]);
            given.put("IABTCF_TCString", body.get("tcString"));
            given.put("IABTCF_AddtlConsent", body.get("additionalConsent"));
            given.put("XCMP_CustomVendorConsent", body.get("customConsent"));
            given.values().removeIf(Objects::isNull);
            consents.put(user, given);
            send(exchange, 204, null, null);
            return;
        }
        Map<String, Object> held = (Map<String, Object>) body.get("consent");
        Map<String, Object> given = consents.get(user);
        Map<String, Object> write = new HashMap<>();
        write.put("XCMP_EEA", gdpr ? 1 : 0);
        String status = gdpr ? "resurface-required" : "resurface-not-required";
        if (given != null && held != null && given.get("IABTCF_ConsentId").equals(held.get("id"))) {
            status = "up-to-date";
            write.putAll(given);
        }
        Map<String, Object> session = new HashMap<>();
        session.put("status", status);
        session.put("gdprApplies", gdpr);
        session.put("dialogUri", base + "v1/dialog");
        session.put("actions", List.of(Map.of("type", "write", "value", GSON.toJson(write))));
        send(exchange, 200, "application/json", GSON.toJson(session));
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The dialog: each choice is one link an action, all under the choice's name, sent in order. */
    private static String dialog(boolean gdpr) {
        String consentId = UUID.randomUUID().toString();
        return "<html><body><h1>Your privacy</h1>"
                + choice("Accept all", "11111111111", "1111", "obtained-all", consentId, gdpr)
                + choice("Reject all", "00000000000", "2222", "reject-all", consentId, gdpr)
                + choice("Custom choices", "10000000000", "1222", "obtained-choices", consentId, gdpr)
                + "</body></html>";
    }

    private static String choice(String name, String purposes, String consentMode, String type, String consentId, boolean gdpr) {
        Map<String, Object> keys = new HashMap<>();
        keys.put("IABTCF_TCString", tcString(purposes));
        keys.put("IABTCF_ConsentId", consentId);
        keys.put("IABTCF_PurposeConsents", purposes);
        keys.put("IABTCF_gdprApplies", gdpr ? 1 : 0);
        keys.put("XCMP_ConsentModeValues", consentMode);
        return "<p>" + link(name, "write", GSON.toJson(keys)) + link(name, "internal-write", GSON.toJson(Map.of("x_consent_type", type)))
                + link(name, "complete", null) + "</p>";
    }

    private static String link(String name, String action, String args) {
        return "<a href=\"consent://dialog?action=" + action
                + (args == null ? "" : "&args=" + URLEncoder.encode(args, StandardCharsets.UTF_8)) + "\">" + name + "</a> ";
    }

    /** A TCF 2 core string: service-specific, these purposes consented, no vendors, created now. */
    private static String tcString(String purposes) {
        long now = System.currentTimeMillis() / 100;
        long purposeBits = Long.parseLong(purposes + "0".repeat(24 - purposes.length()), 2);
        // version, created, updated, CMP id and version, screen, language EN, vendor list, policy
        // version, service-specific, non-standard texts, special features, purposes consented and by
        // legitimate interest, purpose one treatment, publisher country AA, vendors (none) by
        // consent and by legitimate interest, publisher restrictions (none).
        long[][] fields = {{2, 6}, {now, 36}, {now, 36}, {0, 12}, {1, 12}, {1, 6}, {4, 6}, {13, 6}, {0, 12}, {4, 6}, {1, 1},
                {0, 1}, {0, 12}, {purposeBits, 24}, {0, 24}, {0, 1}, {0, 6}, {0, 6}, {0, 16}, {0, 1}, {0, 16}, {0, 1}, {0, 12}};
        StringBuilder bits = new StringBuilder();
        for (long[] field : fields) {
            String value = Long.toBinaryString(field[0]);
            bits.append("0".repeat((int) field[1] - value.length())).append(value);
        }
        bits.append("0".repeat((6 - bits.length() % 6) % 6));
        StringBuilder tc = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            tc.append(BASE64URL.charAt(Integer.parseInt(bits.substring(i, i + 6), 2)));
        }
        return tc.toString();
    }
}
