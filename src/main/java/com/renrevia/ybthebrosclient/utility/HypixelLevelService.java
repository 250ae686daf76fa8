/*
 * Fetches Hypixel network levels for the players the client sees and adds them to the score text
 * shown below player names, using an external level provider over HTTP. The driver, tick, is
 * called repeatedly and does several jobs: it checks whether the current connection is Hypixel,
 * starts a three-step token authentication when no credentials are held, sweeps loaded players
 * into a request queue, and sends at most one batch of up to 20 UUIDs at a time. Async callbacks
 * write the results into a shared expiring cache keyed by dashless lowercase UUID, and the
 * rendering path reads that cache through cachedLevel. All queue, cache and auth state is guarded
 * by LOCK. A generation counter lets callbacks discard replies that belong to an earlier
 * connection or a cancelled session.
 */
package com.renrevia.ybthebrosclient.utility;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renrevia.ybthebrosclient.RenreViaClient;
import com.renrevia.ybthebrosclient.config.ConfigManager;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.User;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.network.chat.Component;

/** Every network operation runs asynchronously and never blocks the client thread. */
public final class HypixelLevelService {
    private static final String SK1ER_BASE = "https://api.sk1er.club";
    private static final String AUTH_BEGIN_ENDPOINT = SK1ER_BASE + "/auth/begin";
    private static final String AUTH_FINAL_ENDPOINT = SK1ER_BASE + "/auth/final";
    private static final String LEVEL_ENDPOINT = SK1ER_BASE + "/levelheadv8";
    /**
     * Session join endpoint: authenticate posts the user's access token here, with the provider's
     * hash as serverId, so the provider can check that this client owns the profile.
     */
    private static final String SESSION_JOIN_ENDPOINT =
            "https://sessionserver.mojang.com/session/minecraft/join";

    /**
     * Sent as the ver query parameter of auth begin and inside the User-Agent of provider
     * requests.
     */
    private static final String LEVELHEAD_PROTOCOL_VERSION = "8.2.3";
    private static final String LEVELHEAD_USER_AGENT =
            "Mozilla/4.76 (SK1ER LEVEL HEAD V" + LEVELHEAD_PROTOCOL_VERSION + ")";

    /**
     * Accepts 1 to 16 letters, digits or underscores; normalizeUsername turns anything else into
     * an empty string.
     */
    private static final Pattern USERNAME_PATTERN =
            Pattern.compile("[A-Za-z0-9_]{1,16}");
    /**
     * Finds the first integer or decimal number that is not part of a longer run of digits. The
     * leading non-capturing group consumes one preceding non-digit, so group 1 holds only the
     * number; for example, "Level 1234.5" yields "1234.5".
     */
    private static final Pattern FIRST_NUMBER_PATTERN = Pattern.compile("(?:^|\\D)(\\d+(?:\\.\\d+)?)(?:$|\\D)");
    /**
     * Matches a section sign plus the character after it; these formatting pairs are stripped from
     * string levels before the number search.
     */
    private static final Pattern FORMATTING_PATTERN = Pattern.compile("§.");

    /**
     * Shared client with an 8 s connect timeout; each request also sets its own total timeout, 12
     * s for auth calls and 15 s for level batches.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(8))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * At most 20 lookups go in one level POST. At most 512 lookups may wait, and further requests
     * are dropped until space frees. At most 4096 cache entries are kept before putCacheLocked
     * evicts one.
     */
    private static final int MAX_BATCH = 20;
    private static final int MAX_QUEUE = 512;
    private static final int MAX_CACHE = 4_096;
    /**
     * Minimum gap of one second between the starts of consecutive batches; a 429 reply pushes the
     * next start out to at least one minute.
     */
    private static final long REQUEST_SPACING_NANOS = 1_000_000_000L;
    /**
     * A parsed level lives 24 h, a provider miss 10 min and a failed batch 30 s; auth retries wait
     * 30 s. Misses and failures are cached as level -1, so requestLevel does not queue them again
     * until they expire.
     */
    private static final long SUCCESS_CACHE_NANOS = TimeUnit.HOURS.toNanos(24);
    private static final long MISSING_CACHE_NANOS = TimeUnit.MINUTES.toNanos(10);
    private static final long FAILURE_CACHE_NANOS = TimeUnit.SECONDS.toNanos(30);
    private static final long AUTH_RETRY_NANOS = TimeUnit.SECONDS.toNanos(30);

    /**
     * Guards every field below except activeHypixelSession, which is volatile so that requestLevel
     * and isActiveHypixelSession can read it without taking the lock.
     */
    private static final Object LOCK = new Object();
    /**
     * QUEUE holds pending lookups in FIFO order, and QUEUED mirrors their cache keys for
     * constant-time duplicate checks; the two must always change together.
     */
    private static final ArrayDeque<Lookup> QUEUE = new ArrayDeque<>();
    private static final Set<String> QUEUED = new HashSet<>();
    /**
     * Keyed by dashless lowercase UUID; a level below 1 marks a cached miss or failure.
     */
    private static final Map<String, CacheEntry> CACHE = new HashMap<>();

    /**
     * Connection seen on the previous tick; a different instance, including null, triggers a full
     * session reset.
     */
    private static ClientPacketListener activeConnection;
    /**
     * The batch awaiting a reply, or an empty list. Only one batch is in flight at a time, and
     * completeBatch matches its reply against this list.
     */
    private static List<Lookup> inFlight = List.of();
    /**
     * Bumped whenever pending work is abandoned. Async auth and batch callbacks carry the value
     * they started with and drop their result if it no longer matches.
     */
    private static long generation;

    /**
     * Deadlines in System.nanoTime units: the earliest start of the next batch and the earliest
     * next auth attempt.
     */
    private static long nextRequestAtNanos;
    private static long authRetryAtNanos;
    /**
     * Call counters for player discovery, which runs on every 10th tick, and the expired-entry
     * sweep, which runs on every 1200th tick.
     */
    private static int cleanupTicker;
    private static int discoveryTicker;

    /**
     * Latched true once the server address matches, and kept until the connection changes.
     * activeHypixelSession also requires the feature to be enabled and a player and level to be
     * present.
     */
    private static boolean confirmedHypixelConnection;
    private static volatile boolean activeHypixelSession;

    /**
     * IDLE and FAILED allow a new attempt once authRetryAtNanos passes. AUTHENTICATING blocks
     * batches. READY enables batches, using authHash and authenticatedProfileUuid as credentials.
     */
    private static AuthState authState = AuthState.IDLE;
    private static String authHash = "";
    private static String authenticatedProfileUuid = "";
    /**
     * Set after the first logged warning and cleared on success or reset, so each streak of
     * failures logs only once.
     */
    private static boolean loggedProviderFailure;

    private HypixelLevelService() {
    }

    /**
     * All state decisions happen in one locked section that only records what to do. Discovery,
     * the auth start and the batch send run after the lock is released, using values copied out
     * inside it.
     */
    public static void tick(Minecraft client) {
        ClientPacketListener connection = connectionOf(client);
        boolean baseReady = ConfigManager.isUtilityEnabled(UtilityModule.LEVEL_HEAD)
                && connection != null
                && client != null
                && client.player != null
                && client.level != null;

        // These locals carry the decisions out of the locked block. requestGeneration serves
        // either the auth start or the batch, never both in one tick, because starting auth sets
        // AUTHENTICATING and a batch needs READY.
        boolean shouldDiscover = false;
        AuthInputs authInputs = null;
        List<Lookup> selected = List.of();
        String requestHash = "";
        String requestAuthUuid = "";
        long requestGeneration = 0L;

        synchronized (LOCK) {
            // A new or vanished connection resets session state and drops negative entries.
            // Positive levels survive, so they show immediately on the next server.
            if (activeConnection != connection) {
                activeConnection = connection;
                resetSessionLocked();
                CACHE.entrySet().removeIf(entry -> entry.getValue().level < 1);
            }

            // The address check runs only until it succeeds once for a given connection.
            if (baseReady && !confirmedHypixelConnection && isHypixelServer(client, connection)) {
                confirmedHypixelConnection = true;
            }

            boolean hypixel = baseReady && confirmedHypixelConnection;
            boolean wasHypixel = activeHypixelSession;
            activeHypixelSession = hypixel;

            // Off Hypixel with a previous session or outstanding work, pending work is cancelled
            // and the generation is bumped so late replies are discarded; otherwise the queue is
            // simply cleared and the generation is left unchanged.
            if (!hypixel) {
                if (wasHypixel || !inFlight.isEmpty() || authState == AuthState.AUTHENTICATING) {
                    cancelPendingRequestsLocked();
                } else {
                    QUEUE.clear();
                    QUEUED.clear();
                    inFlight = List.of();
                }
                return;
            }

            long now = System.nanoTime();
            // After a failed attempt at time T, authRetryAtNanos is T plus 30 s, so this branch
            // stays closed until then. Without usable user credentials the state goes straight to
            // FAILED and the 30 s wait starts.
            if ((authState == AuthState.IDLE || authState == AuthState.FAILED)
                    && now >= authRetryAtNanos) {
                authInputs = readAuthInputs(client);
                if (authInputs != null) {
                    authState = AuthState.AUTHENTICATING;
                    requestGeneration = generation;
                } else {
                    authState = AuthState.FAILED;
                    authRetryAtNanos = now + AUTH_RETRY_NANOS;
                }
            }

            discoveryTicker++;
            if (discoveryTicker >= 10) {
                discoveryTicker = 0;
                shouldDiscover = true;
            }

            cleanupTicker++;
            if (cleanupTicker >= 1_200) {
                cleanupTicker = 0;
                cleanupExpiredLocked(now);
            }

            // A batch starts only with valid auth, no batch outstanding and the spacing deadline
            // passed. Up to 20 lookups move from the queue into inFlight, and their keys leave
            // QUEUED so that containsInFlightLocked covers them instead.
            if (authState == AuthState.READY
                    && inFlight.isEmpty()
                    && now >= nextRequestAtNanos
                    && !QUEUE.isEmpty()) {
                ArrayList<Lookup> batch = new ArrayList<>(MAX_BATCH);
                while (batch.size() < MAX_BATCH && !QUEUE.isEmpty()) {
                    Lookup lookup = QUEUE.pollFirst();
                    if (lookup != null) {
                        QUEUED.remove(lookup.cacheKey);
                        batch.add(lookup);
                    }
                }
                if (!batch.isEmpty()) {
                    // Immutable snapshot shared by inFlight and the callback; sameBatchLocked
                    // compares the two element by element.
                    selected = List.copyOf(batch);
                    inFlight = selected;
                    // Credentials are copied under the lock so the async request uses values that
                    // match requestGeneration.
                    requestHash = authHash;
                    requestAuthUuid = authenticatedProfileUuid;
                    requestGeneration = generation;
                    nextRequestAtNanos = now + REQUEST_SPACING_NANOS;
                }
            }
        }

        if (shouldDiscover) {
            discoverVisiblePlayers(client);
        }

        if (authInputs != null) {
            authenticate(authInputs, requestGeneration);
        }

        if (!selected.isEmpty()) {
            fetchBatch(selected, requestHash, requestAuthUuid, requestGeneration);
        }
    }

    /**
     * Volatile read without locking; reflects the outcome of the most recent tick.
     */
    public static boolean isActiveHypixelSession() {
        return activeHypixelSession;
    }

    /**
     * Returns the original tag unless it is null.
     */
    public static Component resolveNameTag(Component originalNameTag, Component fallbackDisplayName) {
        return originalNameTag != null ? originalNameTag : fallbackDisplayName;
    }

    /**
     * Queues a lookup if one is needed and, when a level is cached, prefixes it in aqua to the
     * score text. With score text "Foo", the result is the rendered level text, a space, then
     * "Foo". Score text that already equals that level text, or starts with it plus a space, is
     * returned unchanged so repeated decoration does not stack prefixes.
     */
    public static Component decorateBelowName(UUID playerUuid, String username, Component originalScoreText) {
        if (playerUuid == null) {
            return originalScoreText;
        }
        requestLevel(playerUuid, username);
        OptionalInt level = cachedLevel(playerUuid);
        if (level.isEmpty()) {
            return originalScoreText;
        }

        Component levelText = Component.translatable("level_head.name_tag", level.getAsInt())
                .withStyle(ChatFormatting.AQUA);
        if (originalScoreText == null) {
            return levelText;
        }
        String attachedText = levelText.getString();
        String currentText = originalScoreText.getString();
        if (currentText.equals(attachedText) || currentText.startsWith(attachedText + " ")) {
            return originalScoreText;
        }
        return Component.empty()
                .append(levelText)
                .append(Component.literal(" "))
                .append(originalScoreText);
    }

    /**
     * Returns only positive cached levels. Expired entries are removed on read, and cached misses
     * of -1 come back empty.
     */
    public static OptionalInt cachedLevel(UUID playerUuid) {
        if (playerUuid == null) {
            return OptionalInt.empty();
        }
        String uuid = uuidKey(playerUuid);
        synchronized (LOCK) {
            CacheEntry entry = CACHE.get(uuid);
            if (entry == null) {
                return OptionalInt.empty();
            }
            if (entry.expiresAtNanos <= System.nanoTime()) {
                CACHE.remove(uuid);
                return OptionalInt.empty();
            }
            return entry.level >= 1 ? OptionalInt.of(entry.level) : OptionalInt.empty();
        }
    }

    /**
     * Skips the lookup outside a Hypixel session, while any unexpired entry exists (a cached miss
     * included), while the UUID is queued or in flight, or when the queue already holds 512
     * lookups. An expired entry is removed before queuing.
     */
    public static void requestLevel(UUID playerUuid, String username) {
        if (playerUuid == null || !activeHypixelSession) {
            return;
        }
        String uuid = uuidKey(playerUuid);
        String normalizedUsername = normalizeUsername(username);
        synchronized (LOCK) {
            long now = System.nanoTime();
            CacheEntry entry = CACHE.get(uuid);
            if (entry != null && entry.expiresAtNanos > now) {
                return;
            }
            if (entry != null) {
                CACHE.remove(uuid);
            }
            if (containsInFlightLocked(uuid) || QUEUED.contains(uuid) || QUEUE.size() >= MAX_QUEUE) {
                return;
            }
            QUEUE.addLast(new Lookup(uuid, playerUuid, normalizedUsername));
            QUEUED.add(uuid);
        }
    }

    /**
     * For example, " Steve " becomes "Steve", while null, an empty string or "a-b" become "".
     */
    static String normalizeUsername(String username) {
        if (username == null) {
            return "";
        }
        String normalized = username.trim();
        return USERNAME_PATTERN.matcher(normalized).matches() ? normalized : "";
    }

    /**
     * Reduces an address to its host, then matches hypixel.net or any subdomain of it. For
     * example, "MC.Hypixel.net.:25565" is lowercased, its single-colon port is dropped to leave
     * "mc.hypixel.net.", the trailing dot is stripped, and it matches. "nothypixel.net" does not
     * match. An address with several colons keeps them all.
     */
    static boolean isHypixelAddress(String address) {
        if (address == null) {
            return false;
        }
        String host = address.trim().toLowerCase(Locale.ROOT);
        int scheme = host.indexOf("://");
        if (scheme >= 0) {
            host = host.substring(scheme + 3);
        }
        int slash = host.indexOf('/');
        if (slash >= 0) {
            host = host.substring(0, slash);
        }
        int port = host.lastIndexOf(':');
        if (port > 0 && host.indexOf(':') == port) {
            host = host.substring(0, port);
        }
        while (host.endsWith(".")) {
            host = host.substring(0, host.length() - 1);
        }
        return host.equals("hypixel.net") || host.endsWith(".hypixel.net");
    }

    /**
     * Tries value, then footerString, then level, and returns the first that yields a level of at
     * least 1.
     */
    static OptionalInt parseLevelValue(JsonObject result) {
        if (result == null) {
            return OptionalInt.empty();
        }
        OptionalInt value = parseNumericElement(result.get("value"));
        if (value.isPresent()) {
            return value;
        }
        value = parseNumericElement(result.get("footerString"));
        if (value.isPresent()) {
            return value;
        }
        return parseNumericElement(result.get("level"));
    }

    /**
     * Numbers go straight to toLevel. Strings lose formatting pairs and thousands commas, and then
     * the first number found is used; for example, "§e1,234 XP" becomes "1234 XP", giving 1234.
     * Booleans, arrays, objects and JSON null yield empty.
     */
    private static OptionalInt parseNumericElement(JsonElement element) {
        if (element == null || !element.isJsonPrimitive()) {
            return OptionalInt.empty();
        }
        if (element.getAsJsonPrimitive().isNumber()) {
            return toLevel(element.getAsDouble());
        }
        if (!element.getAsJsonPrimitive().isString()) {
            return OptionalInt.empty();
        }

        String text = element.getAsString();
        text = FORMATTING_PATTERN.matcher(text).replaceAll("");
        text = text.replace(",", "");
        Matcher matcher = FIRST_NUMBER_PATTERN.matcher(text);
        if (!matcher.find()) {
            return OptionalInt.empty();
        }
        try {
            return toLevel(Double.parseDouble(matcher.group(1)));
        } catch (NumberFormatException ignored) {
            return OptionalInt.empty();
        }
    }

    /**
     * Rejects NaN, infinities, values below 1 and values above Integer.MAX_VALUE, then floors the
     * rest. For example, 57.9 gives 57 and 0.99 gives empty.
     */
    private static OptionalInt toLevel(double value) {
        if (!Double.isFinite(value) || value < 1.0D || value > Integer.MAX_VALUE) {
            return OptionalInt.empty();
        }
        return OptionalInt.of(Math.max(1, (int) Math.floor(value)));
    }

    /**
     * Runs three blocking HTTP calls on the common async pool. Begin returns a hash; the session
     * join sends the access token with that hash as serverId and must answer 204; final confirms
     * with the hash and the player name. Any other status, a rejection, a parse error or an
     * exception ends in completeAuthentication with empty credentials and the error.
     */
    private static void authenticate(AuthInputs inputs, long requestGeneration) {
        CompletableFuture.runAsync(() -> {
            try {
                String beginUrl = AUTH_BEGIN_ENDPOINT
                        + "?uuid=" + encode(inputs.profileUuid)
                        + "&mod=level_head"
                        + "&ver=" + encode(LEVELHEAD_PROTOCOL_VERSION);
                HttpResponse<String> beginResponse = sendGet(beginUrl, Duration.ofSeconds(12));
                if (beginResponse.statusCode() != 200) {
                    throw new IllegalStateException("LevelHead auth begin returned HTTP "
                            + beginResponse.statusCode());
                }
                JsonObject begin = JsonParser.parseString(beginResponse.body()).getAsJsonObject();
                if (!jsonBoolean(begin, "success") || !hasString(begin, "hash")) {
                    throw new IllegalStateException("LevelHead auth begin was rejected");
                }
                String hash = begin.get("hash").getAsString();

                JsonObject sessionLogin = new JsonObject();
                sessionLogin.addProperty("accessToken", inputs.accessToken);
                // The profile UUID is sent without dashes.
                sessionLogin.addProperty("selectedProfile", trimUuid(inputs.profileUuid));
                sessionLogin.addProperty("serverId", hash);
                // The session request is sent without the provider User-Agent.
                HttpResponse<String> joinResponse = sendJsonPost(
                        SESSION_JOIN_ENDPOINT, sessionLogin.toString(), Duration.ofSeconds(12), false);
                if (joinResponse.statusCode() != 204) {
                    throw new IllegalStateException("Mojang session proof returned HTTP "
                            + joinResponse.statusCode());
                }

                String finalUrl = AUTH_FINAL_ENDPOINT
                        + "?hash=" + encode(hash)
                        + "&name=" + encode(inputs.profileName);
                HttpResponse<String> finalResponse = sendGet(finalUrl, Duration.ofSeconds(12));
                if (finalResponse.statusCode() != 200) {
                    throw new IllegalStateException("LevelHead auth final returned HTTP "
                            + finalResponse.statusCode());
                }
                JsonObject finishedAuth = JsonParser.parseString(finalResponse.body()).getAsJsonObject();
                if (!jsonBoolean(finishedAuth, "success")) {
                    throw new IllegalStateException("LevelHead auth final was rejected");
                }

                // The hash from begin becomes the auth token for later level requests, paired with
                // the dashless profile UUID.
                completeAuthentication(requestGeneration, hash, trimUuid(inputs.profileUuid), null);
            } catch (RuntimeException | IOException | InterruptedException error) {
                // Restores the interrupt flag before reporting the failure.
                if (error instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                completeAuthentication(requestGeneration, "", "", error);
            }
        });
    }

    /**
     * Drops the result if the generation has moved on or the state is no longer AUTHENTICATING, so
     * a reply from an earlier connection cannot install credentials. A failure or blank value sets
     * FAILED with a 30 s retry. Success sets READY and clears both the retry deadline and the
     * logged-failure flag.
     */
    private static void completeAuthentication(
            long requestGeneration, String hash, String profileUuid, Throwable error) {
        synchronized (LOCK) {
            if (requestGeneration != generation || authState != AuthState.AUTHENTICATING) {
                return;
            }
            if (error != null || hash.isBlank() || profileUuid.isBlank()) {
                authState = AuthState.FAILED;
                authHash = "";
                authenticatedProfileUuid = "";
                authRetryAtNanos = System.nanoTime() + AUTH_RETRY_NANOS;
                logProviderFailureOnce(error);
                return;
            }
            authState = AuthState.READY;
            authHash = hash;
            authenticatedProfileUuid = profileUuid;
            authRetryAtNanos = 0L;
            loggedProviderFailure = false;
            RenreViaClient.LOGGER.info("Level Head authenticated with the Sk1er v8 provider.");
        }
    }

    /**
     * Builds one POST carrying a request object per lookup and sends it asynchronously;
     * completeBatch handles the reply on whatever thread completes the future.
     */
    private static void fetchBatch(
            List<Lookup> batch, String hash, String profileUuid, long requestGeneration) {
        JsonArray requests = new JsonArray();
        for (Lookup lookup : batch) {
            JsonObject request = new JsonObject();
            request.addProperty("uuid", trimUuid(lookup.playerUuid.toString()));
            request.addProperty("display", "head1");
            request.addProperty("allowOverride", true);
            request.addProperty("type", "LEVEL");
            requests.add(request);
        }
        JsonObject body = new JsonObject();
        body.add("requests", requests);

        // Credentials go URL-encoded in the query string: auth is the hash from authenticate, and
        // uuid is the dashless profile UUID.
        String url = LEVEL_ENDPOINT
                + "?auth=" + encode(hash)
                + "&uuid=" + encode(profileUuid);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .header("User-Agent", LEVELHEAD_USER_AGENT)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();

        HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
                .whenComplete((response, error) ->
                        completeBatch(batch, requestGeneration, response, error));
    }

    /**
     * Ignores replies with a stale generation or for a batch no longer in flight; otherwise clears
     * inFlight so the next tick may send again. Transport errors, unexpected statuses and
     * unparseable bodies cache every lookup as failed for 30 s. A 401 or 403 puts the batch back
     * at the queue front and drops auth. A 429 requeues the batch and delays the next one by at
     * least a minute.
     */
    private static void completeBatch(
            List<Lookup> batch, long requestGeneration, HttpResponse<String> response, Throwable error) {
        long now = System.nanoTime();
        synchronized (LOCK) {
            if (requestGeneration != generation || !sameBatchLocked(batch)) {
                return;
            }
            inFlight = List.of();

            if (error != null || response == null) {
                cacheBatchFailureLocked(batch, now);
                logProviderFailureOnce(error);
                return;
            }

            int status = response.statusCode();
            if (status == 401 || status == 403) {
                requeueBatchLocked(batch);
                invalidateAuthenticationLocked(now);
                return;
            }
            if (status == 429) {
                requeueBatchLocked(batch);
                nextRequestAtNanos = Math.max(nextRequestAtNanos, now + TimeUnit.MINUTES.toNanos(1));
                return;
            }
            if (status != 200) {
                cacheBatchFailureLocked(batch, now);
                logProviderFailureOnce(new IllegalStateException("LevelHead v8 returned HTTP " + status));
                return;
            }

            try {
                JsonElement parsedBody = JsonParser.parseString(response.body());
                if (!parsedBody.isJsonObject()) {
                    throw new IllegalStateException("LevelHead v8 returned non-object JSON");
                }
                JsonObject root = parsedBody.getAsJsonObject();
                if (!jsonBoolean(root, "success")) {
                    // A rejection whose cause contains AUTH, in any letter case, is handled like a
                    // 401; any other cause caches the batch as failed. A missing cause reads as
                    // UNKNOWN.
                    String cause = hasString(root, "cause") ? root.get("cause").getAsString() : "UNKNOWN";
                    if (cause.toUpperCase(Locale.ROOT).contains("AUTH")) {
                        requeueBatchLocked(batch);
                        invalidateAuthenticationLocked(now);
                    } else {
                        cacheBatchFailureLocked(batch, now);
                    }
                    logProviderFailureOnce(new IllegalStateException("LevelHead v8 rejected request: " + cause));
                    return;
                }

                // Replies are matched back by normalized UUID. The response uuid is stripped of
                // dashes and lowercased the same way, so dashed or uppercase forms still match.
                // Results for UUIDs outside the batch, without a uuid string, or without a usable
                // level are skipped.
                Map<String, Lookup> requestedByUuid = new HashMap<>();
                for (Lookup lookup : batch) {
                    requestedByUuid.put(uuidKey(lookup.playerUuid), lookup);
                }
                Set<String> resolved = new HashSet<>();

                JsonElement resultsElement = root.get("results");
                if (resultsElement != null && resultsElement.isJsonArray()) {
                    for (JsonElement entry : resultsElement.getAsJsonArray()) {
                        if (!entry.isJsonObject()) {
                            continue;
                        }
                        JsonObject result = entry.getAsJsonObject();
                        if (!hasString(result, "uuid")) {
                            continue;
                        }
                        String responseUuid = trimUuid(result.get("uuid").getAsString()).toLowerCase(Locale.ROOT);
                        Lookup lookup = requestedByUuid.get(responseUuid);
                        if (lookup == null) {
                            continue;
                        }
                        OptionalInt level = parseLevelValue(result);
                        if (level.isPresent()) {
                            putCacheLocked(lookup.cacheKey, level.getAsInt(), now + SUCCESS_CACHE_NANOS);
                            resolved.add(lookup.cacheKey);
                        }
                    }
                }

                // This also covers a reply whose results member is absent or is not an array:
                // every lookup in the batch then gets a 10-minute miss entry.
                for (Lookup lookup : batch) {
                    if (!resolved.contains(lookup.cacheKey)) {
                        // The provider did not return a numeric level for this UUID; cache the miss.
                        putCacheLocked(lookup.cacheKey, -1, now + MISSING_CACHE_NANOS);
                    }
                }
                // A fully handled reply re-arms failure logging.
                loggedProviderFailure = false;
            } catch (RuntimeException parseError) {
                cacheBatchFailureLocked(batch, now);
                logProviderFailureOnce(parseError);
            }
        }
    }

    /**
     * Blocking GET with the provider User-Agent; it must run off the client thread, as
     * authenticate does inside runAsync.
     */
    private static HttpResponse<String> sendGet(String url, Duration timeout)
            throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Accept", "application/json")
                .header("User-Agent", LEVELHEAD_USER_AGENT)
                .GET()
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Blocking JSON POST; includeLevelHeadUserAgent controls whether the provider User-Agent
     * header is added.
     */
    private static HttpResponse<String> sendJsonPost(
            String url, String json, Duration timeout, boolean includeLevelHeadUserAgent)
            throws IOException, InterruptedException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8));
        if (includeLevelHeadUserAgent) {
            builder.header("User-Agent", LEVELHEAD_USER_AGENT);
        }
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Returns null when the user, profile id, access token or name is missing or blank, or when
     * reading them throws; tick treats null as a failed attempt.
     */
    private static AuthInputs readAuthInputs(Minecraft client) {
        if (client == null) {
            return null;
        }
        try {
            User user = client.getUser();
            if (user == null || user.getProfileId() == null || user.getAccessToken() == null
                    || user.getAccessToken().isBlank() || user.getName() == null || user.getName().isBlank()) {
                return null;
            }
            return new AuthInputs(user.getProfileId().toString(), user.getName(), user.getAccessToken());
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Queues every non-null player in the loaded level, subject to requestLevel's cache, duplicate
     * and queue-size checks.
     */
    private static void discoverVisiblePlayers(Minecraft client) {
        if (client == null || client.level == null) {
            return;
        }
        for (AbstractClientPlayer player : client.level.players()) {
            if (player != null) {
                requestLevel(player.getUUID(), player.getScoreboardName());
            }
        }
    }

    /**
     * Singleplayer never counts. The client's current server entry is checked first, then the
     * connection's own server data; an exception from the latter counts as not Hypixel.
     */
    private static boolean isHypixelServer(Minecraft client, ClientPacketListener connection) {
        if (client == null || client.hasSingleplayerServer()) {
            return false;
        }
        ServerData currentServer = client.getCurrentServer();
        if (currentServer != null && isHypixelAddress(currentServer.ip)) {
            return true;
        }
        if (connection == null) {
            return false;
        }
        try {
            ServerData connectionServer = connection.getServerData();
            return connectionServer != null && isHypixelAddress(connectionServer.ip);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * An exception becomes null, which tick treats as no connection and, if that is a change, as a
     * reset.
     */
    private static ClientPacketListener connectionOf(Minecraft client) {
        if (client == null) {
            return null;
        }
        try {
            return client.getConnection();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Unlike resetSessionLocked, this keeps READY or FAILED auth, the retry deadline, the cleanup
     * counter and the confirmed-connection flag. Only an auth in progress is abandoned, going back
     * to IDLE with no wait so it starts again immediately.
     */
    private static void cancelPendingRequestsLocked() {
        QUEUE.clear();
        QUEUED.clear();
        inFlight = List.of();
        // Any network response that arrives after leaving or changing servers is stale.
        generation++;
        nextRequestAtNanos = 0L;
        discoveryTicker = 0;
        if (authState == AuthState.AUTHENTICATING) {
            authState = AuthState.IDLE;
            authHash = "";
            authenticatedProfileUuid = "";
            authRetryAtNanos = 0L;
        }
    }

    /**
     * Returns every session field to its starting value and bumps the generation; CACHE is left to
     * the caller.
     */
    private static void resetSessionLocked() {
        QUEUE.clear();
        QUEUED.clear();
        inFlight = List.of();
        generation++;
        nextRequestAtNanos = 0L;
        authRetryAtNanos = 0L;
        cleanupTicker = 0;
        discoveryTicker = 0;
        confirmedHypixelConnection = false;
        activeHypixelSession = false;
        authState = AuthState.IDLE;
        authHash = "";
        authenticatedProfileUuid = "";
        loggedProviderFailure = false;
    }

    /**
     * Forces a new auth attempt no sooner than 30 s later; tick retries IDLE the same way as
     * FAILED.
     */
    private static void invalidateAuthenticationLocked(long now) {
        authState = AuthState.IDLE;
        authHash = "";
        authenticatedProfileUuid = "";
        authRetryAtNanos = now + AUTH_RETRY_NANOS;
    }

    /**
     * Linear scan over at most 20 in-flight lookups.
     */
    private static boolean containsInFlightLocked(String cacheKey) {
        for (Lookup lookup : inFlight) {
            if (lookup.cacheKey.equals(cacheKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires equal size and the same cache keys in the same order; a reply for a batch that was
     * replaced or cleared fails this check.
     */
    private static boolean sameBatchLocked(List<Lookup> batch) {
        if (batch.size() != inFlight.size()) {
            return false;
        }
        for (int i = 0; i < batch.size(); i++) {
            if (!batch.get(i).cacheKey.equals(inFlight.get(i).cacheKey)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks backwards while adding to the front, so the batch keeps its original order ahead of
     * newer entries: batch A, B, C pushes C, then B, then A, leaving A, B, C at the head. Keys
     * that are already queued again are skipped, and lookups are dropped once the queue holds 512.
     */
    private static void requeueBatchLocked(List<Lookup> batch) {
        for (int i = batch.size() - 1; i >= 0; i--) {
            Lookup lookup = batch.get(i);
            if (!QUEUED.contains(lookup.cacheKey) && QUEUE.size() < MAX_QUEUE) {
                QUEUE.addFirst(lookup);
                QUEUED.add(lookup.cacheKey);
            }
        }
    }

    /**
     * Marks each lookup as failed for 30 s, overwriting any existing entry.
     */
    private static void cacheBatchFailureLocked(List<Lookup> batch, long now) {
        for (Lookup lookup : batch) {
            putCacheLocked(lookup.cacheKey, -1, now + FAILURE_CACHE_NANOS);
        }
    }

    /**
     * Evicts an entry only when the cache is full and the key is new, so the size never exceeds
     * 4096; replacing an existing key never evicts.
     */
    private static void putCacheLocked(String cacheKey, int level, long expiresAtNanos) {
        if (CACHE.size() >= MAX_CACHE && !CACHE.containsKey(cacheKey)) {
            cleanupOldestLocked();
        }
        CACHE.put(cacheKey, new CacheEntry(level, expiresAtNanos));
    }

    /**
     * Periodic sweep from tick; cachedLevel and requestLevel also remove expired entries lazily
     * when they read them.
     */
    private static void cleanupExpiredLocked(long now) {
        CACHE.entrySet().removeIf(entry -> entry.getValue().expiresAtNanos <= now);
    }

    /**
     * Removes the entry with the earliest expiry deadline, found by a full scan; on a tie the
     * first entry seen in iteration order is removed.
     */
    private static void cleanupOldestLocked() {
        String oldestKey = null;
        long oldestExpiry = Long.MAX_VALUE;
        for (Map.Entry<String, CacheEntry> entry : CACHE.entrySet()) {
            if (entry.getValue().expiresAtNanos < oldestExpiry) {
                oldestExpiry = entry.getValue().expiresAtNanos;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) {
            CACHE.remove(oldestKey);
        }
    }

    /**
     * True only for a JSON boolean true; a missing member, the string "true" or a number gives
     * false.
     */
    private static boolean jsonBoolean(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                && value.getAsBoolean();
    }

    /**
     * Requires a string primitive that is not blank.
     */
    private static boolean hasString(JsonObject object, String member) {
        JsonElement value = object == null ? null : object.get(member);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                && !value.getAsString().isBlank();
    }

    /**
     * Turns the 36-character UUID text into its 32 hex digits in lowercase, the form used for
     * every cache and queue key.
     */
    private static String uuidKey(UUID uuid) {
        return trimUuid(uuid.toString()).toLowerCase(Locale.ROOT);
    }

    /**
     * Only removes dashes and keeps letter case, so callers that need a cache key lowercase the
     * result afterwards; null maps to an empty string.
     */
    private static String trimUuid(String uuid) {
        return uuid == null ? "" : uuid.replace("-", "");
    }

    /**
     * URL form encoding in UTF-8, with null sent as an empty value.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Callers invoke this while holding LOCK, which guards the flag.
     */
    private static void logProviderFailureOnce(Throwable error) {
        if (loggedProviderFailure) {
            return;
        }
        loggedProviderFailure = true;
        if (error == null) {
            RenreViaClient.LOGGER.warn("Level Head provider returned an unusable response.");
        } else {
            // Only the exception summary is logged, not its stack trace.
            RenreViaClient.LOGGER.warn("Level Head provider request failed: {}", error.toString());
        }
    }

    /**
     * IDLE or FAILED move to AUTHENTICATING in tick, then to READY or FAILED in
     * completeAuthentication; invalidation and cancellation return to IDLE.
     */
    private enum AuthState {
        IDLE,
        AUTHENTICATING,
        READY,
        FAILED
    }

    /**
     * Snapshot of the signed-in user, read on the client thread and passed to the async auth task;
     * accessToken is sent only to the session join endpoint.
     */
    private record AuthInputs(String profileUuid, String profileName, String accessToken) {
    }

    /**
     * cacheKey is uuidKey(playerUuid); username holds the normalized name or an empty string.
     */
    private record Lookup(String cacheKey, UUID playerUuid, String username) {
    }

    /**
     * level is -1 for misses and failures; expiresAtNanos is an absolute System.nanoTime deadline.
     */
    private record CacheEntry(int level, long expiresAtNanos) {
    }
}
