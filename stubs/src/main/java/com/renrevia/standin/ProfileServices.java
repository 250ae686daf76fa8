package com.renrevia.standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the player profile and session servers and the skin texture host, answering from the
 * players in players.tsv (beside this class):
 * <ul>
 * <li>api.minecraftservices.com GET /minecraft/profile/lookup/name/NAME and api.mojang.com GET
 * /users/profiles/minecraft/NAME: {"id", "name"} of a known name (any case), else 404 and 204;</li>
 * <li>sessionserver.mojang.com GET /session/minecraft/profile/ID: the profile with its textures property
 * (Base64 JSON naming the skin's URL on the texture host), else 204; POST /session/minecraft/join
 * {accessToken, selectedProfile, serverId}: 204 for a non-blank token, the join remembered for
 * {@link #joinedId};</li>
 * <li>textures.minecraft.net GET /texture/HASH: the skin PNG whose SHA-256 is HASH, else 404.</li>
 * </ul>
 */
public final class ProfileServices {
    private final Map<String, Player> byName = new LinkedHashMap<>();
    private final Map<String, Player> byId = new LinkedHashMap<>();
    private final Map<String, byte[]> skins = new LinkedHashMap<>();
    private final Map<String, String> joins = new ConcurrentHashMap<>();
    private volatile String textureHost = "textures.minecraft.net";

    /** One known player; skinHash is null for a profile without a skin, level is null for none. */
    record Player(String name, String id, Integer level, String skinHash) {
    }

    ProfileServices() {
        try (InputStream stream = ProfileServices.class.getResourceAsStream("players.tsv")) {
            for (String line : new String(stream.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] fields = line.trim().split("\t");
                String hash = null;
                if (!fields[3].equals("-")) {
                    try (InputStream png = ProfileServices.class.getResourceAsStream(fields[3])) {
                        byte[] bytes = png.readAllBytes();
                        hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
                        skins.put(hash, bytes);
                    }
                }
                Player player = new Player(fields[0], fields[1], fields[2].equals("-") ? null : Integer.valueOf(fields[2]), hash);
                byName.put(fields[0].toLowerCase(Locale.ROOT), player);
                byId.put(fields[1], player);
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException exception) {
            throw new IllegalStateException("Broken players.tsv of the stand-in services", exception);
        }
    }

    Player player(String id) {
        return byId.get(id);
    }

    /** The host that profiles name in their skin URL (normally the texture host). */
    public void textureHost(String host) {
        textureHost = host;
    }

    /** The id that joined with this serverId under this name, or null: a known player's id, else the name's offline id. */
    String joinedId(String name, String serverId) {
        String joined = serverId == null ? null : joins.get(serverId);
        if (joined == null || name == null) return null;
        Player player = byName.get(name.toLowerCase(Locale.ROOT));
        String id = player != null ? player.id()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        return joined.equals(id) ? id : null;
    }

    ServicesServer.Answer answer(String host, String method, String path, String body) {
        if (host.equals("sessionserver.mojang.com") && method.equals("POST") && path.equals("/session/minecraft/join")) {
            return join(JsonParser.parseString(body).getAsJsonObject());
        }
        if (!method.equals("GET")) return null;
        switch (host) {
            case "api.minecraftservices.com", "api.mojang.com" -> {
                String prefix = host.equals("api.mojang.com") ? "/users/profiles/minecraft/" : "/minecraft/profile/lookup/name/";
                if (!path.startsWith(prefix)) return null;
                Player player = byName.get(path.substring(prefix.length()).toLowerCase(Locale.ROOT));
                if (player == null) return ServicesServer.Answer.empty(host.equals("api.mojang.com") ? 204 : 404);
                JsonObject profile = new JsonObject();
                profile.addProperty("id", player.id());
                profile.addProperty("name", player.name());
                return ServicesServer.Answer.json(200, profile);
            }
            case "sessionserver.mojang.com" -> {
                if (!path.startsWith("/session/minecraft/profile/")) return null;
                Player player = byId.get(path.substring("/session/minecraft/profile/".length()).replace("-", "").toLowerCase(Locale.ROOT));
                return player == null ? ServicesServer.Answer.empty(204) : ServicesServer.Answer.json(200, profile(player));
            }
            case "textures.minecraft.net" -> {
                byte[] png = path.startsWith("/texture/") ? skins.get(path.substring("/texture/".length())) : null;
                return png == null ? ServicesServer.Answer.empty(404) : new ServicesServer.Answer(200, "image/png", png);
            }
            default -> {
                return null;
            }
        }
    }

    private ServicesServer.Answer join(JsonObject request) {
        String token = request.has("accessToken") ? request.get("accessToken").getAsString() : "";
        String profile = request.has("selectedProfile") ? request.get("selectedProfile").getAsString() : "";
        String serverId = request.has("serverId") ? request.get("serverId").getAsString() : "";
        // Any non-blank token is accepted here, whereas the real session server answers this 403
        // for a token it did not issue.
        if (token.isBlank() || !profile.matches("[0-9a-f]{32}") || serverId.isBlank()) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "ForbiddenOperationException");
            error.addProperty("errorMessage", "Invalid token.");
            return ServicesServer.Answer.json(403, error);
        }
        joins.put(serverId, profile);
        return ServicesServer.Answer.empty(204);
    }

    private JsonObject profile(Player player) {
        JsonObject textures = new JsonObject();
        if (player.skinHash() != null) {
            JsonObject skin = new JsonObject();
            skin.addProperty("url", "http://" + textureHost + "/texture/" + player.skinHash());
            textures.add("SKIN", skin);
        }
        JsonObject payload = new JsonObject();
        payload.addProperty("timestamp", System.currentTimeMillis());
        payload.addProperty("profileId", player.id());
        payload.addProperty("profileName", player.name());
        payload.add("textures", textures);
        JsonObject property = new JsonObject();
        property.addProperty("name", "textures");
        property.addProperty("value", Base64.getEncoder().encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8)));
        JsonArray properties = new JsonArray();
        properties.add(property);
        JsonObject profile = new JsonObject();
        profile.addProperty("id", player.id());
        profile.addProperty("name", player.name());
        profile.add("properties", properties);
        return profile;
    }
}
