package com.renrevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the level provider (api.sk1er.club), with the players' levels from players.tsv:
 * <ul>
 * <li>GET /auth/begin?uuid=ID: {"success": true, "hash"} with a new random hash for that id;</li>
 * <li>GET /auth/final?hash=HASH&amp;name=NAME: {"success": true} only when the session server saw NAME
 * join with serverId HASH as the id that began it; the hash is then a sign-in (401 otherwise);</li>
 * <li>POST /levelheadv8?auth=HASH&amp;uuid=ID {"requests": [{"uuid"}...]}: {"success": true, "results":
 * [{"uuid", "value": level}...]} for each asked id that has a level, leaving the others out; 401 when
 * HASH is not a sign-in of ID, 429 when the same sign-in asks again within {@link #minimumSpacing}.</li>
 * </ul>
 */
public final class LevelProvider {
    private final ProfileServices profiles;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> begun = new ConcurrentHashMap<>();
    private final Map<String, String> signedIn = new ConcurrentHashMap<>();
    private final Map<String, Long> lastBatch = new ConcurrentHashMap<>();
    private volatile long minimumSpacingMillis = 500L;

    LevelProvider(ProfileServices profiles) {
        this.profiles = profiles;
    }

    /** The shortest time between two level requests of one sign-in; closer ones get 429. */
    public void minimumSpacing(long millis) {
        minimumSpacingMillis = millis;
    }

    /** Forgets every sign-in, as a restart of the provider does. */
    public void forgetSignIns() {
        signedIn.clear();
    }

    ServicesServer.Answer answer(String method, String path, Map<String, String> query, String body) {
        String route = method + " " + path;
        switch (route) {
            case "GET /auth/begin" -> {
                String id = query.getOrDefault("uuid", "").replace("-", "");
                if (!id.matches("[0-9a-f]{32}")) return reply(400, false, "MISSING_UUID");
                byte[] bytes = new byte[20];
                random.nextBytes(bytes);
                String hash = HexFormat.of().formatHex(bytes);
                begun.put(hash, id);
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.addProperty("hash", hash);
                return ServicesServer.Answer.json(200, answer);
            }
            case "GET /auth/final" -> {
                String hash = query.getOrDefault("hash", "");
                String id = begun.get(hash);
                if (id == null || !id.equals(profiles.joinedId(query.get("name"), hash))) return reply(401, false, "AUTH_FAILED");
                begun.remove(hash);
                signedIn.put(hash, id);
                return reply(200, true, null);
            }
            case "POST /levelheadv8" -> {
                String auth = query.getOrDefault("auth", "");
                if (!query.getOrDefault("uuid", "").equals(signedIn.get(auth))) return reply(401, false, "AUTH");
                long now = System.currentTimeMillis();
                Long last = lastBatch.put(auth, now);
                if (last != null && now - last < minimumSpacingMillis) return reply(429, false, "RATE_LIMITED");
                JsonArray results = new JsonArray();
                for (JsonElement request : JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("requests")) {
                    String id = request.getAsJsonObject().get("uuid").getAsString().replace("-", "");
                    ProfileServices.Player player = profiles.player(id);
                    if (player == null || player.level() == null) continue;
                    JsonObject result = new JsonObject();
                    result.addProperty("uuid", player.id());
                    result.addProperty("value", player.level());
                    results.add(result);
                }
                JsonObject answer = new JsonObject();
                answer.addProperty("success", true);
                answer.add("results", results);
                return ServicesServer.Answer.json(200, answer);
            }
            default -> {
                return null;
            }
        }
    }

    private static ServicesServer.Answer reply(int status, boolean success, String cause) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        if (cause != null) answer.addProperty("cause", cause);
        return ServicesServer.Answer.json(status, answer);
    }
}
