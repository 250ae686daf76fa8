/*
 * Looks up a player's profile by username, fetches that player's skin texture over HTTP and
 * shrinks it into a 16x16 ARGB pixel array shaped like a totem figure. fetch runs the chain: name
 * lookup (primary, then fallback), session profile, base64 textures payload, skin URL, PNG
 * download, header and size checks, decode, then generateTotem. Every failure along the way
 * becomes a FetchResult carrying a Failure code instead of an exception. generateTotem paints
 * head, torso, arms and legs in that order into one shared output array, each region sampling skin
 * rectangles through sampleLayeredNearest, which blends a base layer with its overlay layer.
 */
package com.renrevia.ybthebrosclient.render;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * Builds a small 16x16 Totem-shaped copy of a player's skin.
 * Skins are fetched on demand and processed in-memory.
 */
public final class TotemSkinGenerator {
    private static final String PROFILE_ENDPOINT = "https://api.minecraftservices.com/minecraft/profile/lookup/name/";
    private static final String PROFILE_FALLBACK_ENDPOINT = "https://api.mojang.com/users/profiles/minecraft/";
    private static final String SESSION_ENDPOINT = "https://sessionserver.mojang.com/session/minecraft/profile/";
    /**
     * Upper bound on the downloaded skin body, 2 MiB; the length is compared only after the whole
     * body has been received.
     */
    private static final int MAX_SKIN_BYTES = 2 * 1024 * 1024;
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);
    /**
     * One client is shared by every request; its connect timeout pairs with each request's own
     * REQUEST_TIMEOUT, and NORMAL redirects follow any redirect except HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(REQUEST_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * Index tables read by mapByTable: each entry is the source column or row chosen for a local
     * coordinate, so BODY_Y_MAP sends local rows 0..4 to source rows 1, 3, 5, 7, 9.
     */
    private static final int[] HEAD_X_MAP = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static final int[] HEAD_Y_MAP = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };

    private static final int[] BODY_X_MAP = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
    private static final int[] BODY_Y_MAP = new int[] { 1, 3, 5, 7, 9 };

    private static final int[] ARM_X_MAP = new int[] { 0, 1, 2, 3 };
    private static final int[] ARM_Y_MAP = new int[] { 1, 3, 5, 7, 9 };

    private static final int[] LEG_X_MAP = new int[] { 0, 1, 2 };
    private static final int[] LEG_Y_MAP = new int[] { 3, 5, 7 };

    private TotemSkinGenerator() {
    }

    /**
     * Never throws for network or parse problems: invalid names, missing profiles, bad payloads,
     * IO errors and runtime exceptions all come back as FetchResult.failure values.
     */
    public static FetchResult fetch(String username) {
        String safeUsername = username == null ? "" : username.trim();
        if (!isValidJavaUsername(safeUsername))
            return FetchResult.failure(Failure.INVALID_USERNAME);

        try {
            HttpResponse<String> primaryProfileResponse = sendText(PROFILE_ENDPOINT + safeUsername);
            ProfileIdentity profile = profileIdentity(primaryProfileResponse, safeUsername);
            HttpResponse<String> fallbackProfileResponse = null;
            // The fallback lookup runs only when the primary response gave no usable profile,
            // whether from a non-200 status or from an id that is not 32 hex characters.
            if (profile == null) {
                fallbackProfileResponse = sendText(PROFILE_FALLBACK_ENDPOINT + safeUsername);
                profile = profileIdentity(fallbackProfileResponse, safeUsername);
            }
            if (profile == null) {
                // NOT_FOUND is reported only when both lookups answered 204 or 404; for example a
                // 404 from the first and a 500 from the second yields NETWORK.
                boolean primaryNotFound = isNotFoundStatus(primaryProfileResponse.statusCode());
                boolean fallbackNotFound = fallbackProfileResponse != null
                        && isNotFoundStatus(fallbackProfileResponse.statusCode());
                return FetchResult.failure(primaryNotFound && fallbackNotFound
                        ? Failure.NOT_FOUND
                        : Failure.NETWORK);
            }

            String uuid = profile.uuid();
            String canonicalName = profile.playerName();
            // The profile id is the raw 32-character hex form checked in profileIdentity, appended
            // straight to the session path.
            HttpResponse<String> sessionResponse = sendText(SESSION_ENDPOINT + uuid + "?unsigned=false");
            if (sessionResponse.statusCode() == 204 || sessionResponse.statusCode() == 404)
                return FetchResult.failure(Failure.NOT_FOUND);
            if (sessionResponse.statusCode() != 200)
                return FetchResult.failure(Failure.NETWORK);

            String skinUrl = skinUrlFromSession(sessionResponse.body());
            if (skinUrl == null)
                return FetchResult.failure(Failure.NO_SKIN);

            // A URL that does not point at the textures host, or uses a scheme other than http or
            // https, is treated the same as having no skin.
            URI skinUri = normalizeSkinUri(skinUrl);
            if (skinUri == null)
                return FetchResult.failure(Failure.NO_SKIN);

            HttpRequest imageRequest = HttpRequest.newBuilder(skinUri)
                    .timeout(REQUEST_TIMEOUT)
                    .header("Accept", "image/png")
                    .header("User-Agent", "RenreViaClient/1.9.31")
                    .GET()
                    .build();
            HttpResponse<byte[]> imageResponse = HTTP.send(imageRequest, HttpResponse.BodyHandlers.ofByteArray());
            if (imageResponse.statusCode() != 200 || imageResponse.body() == null
                    || imageResponse.body().length == 0 || imageResponse.body().length > MAX_SKIN_BYTES)
                return FetchResult.failure(Failure.NETWORK);
            byte[] skinBytes = imageResponse.body();
            // The PNG header check runs on the raw bytes before ImageIO decodes anything, so
            // images of the wrong format or dimensions are rejected cheaply.
            if (!hasSupportedSkinPngHeader(skinBytes))
                return FetchResult.failure(Failure.INVALID_SKIN);

            BufferedImage skin = ImageIO.read(new ByteArrayInputStream(skinBytes));
            // Repeats the dimension rule on the decoded image: width 64, height 32 (legacy layout)
            // or 64 (modern layout).
            if (skin == null || skin.getWidth() != 64
                    || (skin.getHeight() != 32 && skin.getHeight() != 64))
                return FetchResult.failure(Failure.INVALID_SKIN);

            return FetchResult.success(canonicalName, generateTotem(skin));
        } catch (InterruptedException exception) {
            // Restores the interrupt flag that HttpClient.send cleared by throwing, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            return FetchResult.failure(Failure.NETWORK);
        } catch (IOException | RuntimeException exception) {
            return FetchResult.failure(Failure.NETWORK);
        }
    }

    public static boolean isValidJavaUsername(String username) {
        // One to sixteen ASCII letters, digits or underscores; this also keeps the name from
        // altering the lookup URL it is appended to.
        return username != null && username.matches("[A-Za-z0-9_]{1,16}");
    }

    /**
     * Reads only the fixed PNG prefix: the eight-byte signature in the table below, then the first
     * chunk, which must have length field 13 and type IHDR, with width at offset 16 and height at
     * offset 20. Fewer than 24 bytes cannot hold all of that.
     */
    private static boolean hasSupportedSkinPngHeader(byte[] bytes) {
        if (bytes == null || bytes.length < 24)
            return false;
        int[] signature = new int[] { 137, 80, 78, 71, 13, 10, 26, 10 };
        for (int index = 0; index < signature.length; index++)
            if ((bytes[index] & 0xFF) != signature[index])
                return false;
        if (readBigEndianInt(bytes, 8) != 13
                || bytes[12] != 'I'
                || bytes[13] != 'H'
                || bytes[14] != 'D'
                || bytes[15] != 'R')
            return false;
        int width = readBigEndianInt(bytes, 16);
        int height = readBigEndianInt(bytes, 20);
        return width == 64 && (height == 32 || height == 64);
    }

    private static int readBigEndianInt(byte[] bytes, int offset) {
        // Masking each byte with 0xFF stops Java's signed bytes from sign-extending; bytes 00 00
        // 00 0D give 13.
        return ((bytes[offset] & 0xFF) << 24)
                | ((bytes[offset + 1] & 0xFF) << 16)
                | ((bytes[offset + 2] & 0xFF) << 8)
                | (bytes[offset + 3] & 0xFF);
    }

    /**
     * Output is row-major ARGB, index y * 16 + x. The painters run in order and later ones
     * overwrite earlier ones: paintLegs rewrites torso row 11 at columns 5..10, and row 15 is
     * never painted so it stays fully transparent.
     */
    static int[] generateTotem(BufferedImage skin) {
        int[] output = new int[16 * 16];
        Arrays.fill(output, 0x00000000);

        // Height 64 means the modern layout with separate left-limb regions; 32-high skins have
        // only right limbs, which are mirrored to stand in for the left.
        boolean modern = skin.getHeight() >= 64;
        paintHead(output, skin);
        paintTorso(output, skin);
        paintArms(output, skin, modern);
        paintLegs(output, skin, modern);
        return output;
    }

    private static void paintHead(int[] output, BufferedImage skin) {
        for (int y = 0; y < 7; y++) {
            for (int x = 0; x < 8; x++) {
                // Squeezes the 8x8 face into 7 rows at columns 4..11: mapNearest for y=6 gives
                // 6/6*7 = 7, so the bottom source row is kept and one middle row is dropped.
                int color = sampleLayeredNearest(skin, 8, 8, 8, 8, 40, 8, 8, 8, x, y, 8, 7, false, 0);
                setPixel(output, x + 4, y, color);
            }
        }
    }

    private static void paintTorso(int[] output, BufferedImage skin) {
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 8; x++) {
                // Five output rows from the 12-row torso: local y 0..4 maps to source rows 0, 3, 6
                // (5.5 rounds up), 8 and 11, placed at rows 7..11.
                int color = sampleLayeredNearest(skin, 20, 20, 8, 12, 20, 36, 8, 12, x, y, 8, 5, false, 0);
                setPixel(output, x + 4, y + 7, color);
            }
        }
    }

    private static void paintArms(int[] output, BufferedImage skin, boolean modern) {
        for (int y = 0; y < 4; y++) {
            // A target width of 1 makes mapNearest return 0, so this outer hand column at x=1
            // repeats the arm's first source column.
            int hand = sampleArmPixel(skin, modern, false, 0, y, 1, 4);
            setPixel(output, 1, y + 7, hand);
            for (int x = 0; x < 3; x++) {
                int color = sampleArmPixel(skin, modern, false, x, y, 3, 4);
                setPixel(output, x + 2, y + 7, color);
            }
        }
        // The second arm goes to columns 11..13 with its hand at column 14, sampled at x=2 of
        // width 3, which maps to the arm's last column (source column 3, or column 0 after
        // mirroring on legacy skins).
        for (int y = 0; y < 4; y++) {
            for (int x = 0; x < 3; x++) {
                int color = sampleArmPixel(skin, modern, true, x, y, 3, 4);
                setPixel(output, x + 11, y + 7, color);
            }
            int hand = sampleArmPixel(skin, modern, true, 2, y, 3, 4);
            setPixel(output, 14, y + 7, hand);
        }
    }

    /**
     * Both legs span rows 11..13 in columns 5..7 and 8..10; with height 3, local y 2 maps to
     * source row 11, the bottom of the leg.
     */
    private static void paintLegs(int[] output, BufferedImage skin, boolean modern) {
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) {
                int left = sampleLegPixel(skin, modern, false, x, y, 3, 3);
                int right = sampleLegPixel(skin, modern, true, x, y, 3, 3);
                setPixel(output, x + 5, y + 11, left);
                setPixel(output, x + 8, y + 11, right);
            }
        }
        // Feet form row 14, columns 6..9: the first two pixels come from the left leg and the last
        // two from the right. Local x is clamped to 2 against a width of 4, giving source columns
        // 0, 1, 2, 2, all from the leg's bottom row.
        for (int x = 0; x < 4; x++) {
            int leftFoot = sampleLegPixel(skin, modern, false, Math.min(x, 2), 2, 4, 3);
            int rightFoot = sampleLegPixel(skin, modern, true, Math.min(x, 2), 2, 4, 3);
            setPixel(output, x + 6, 14, x < 2 ? leftFoot : rightFoot);
        }
    }

    private static int sampleArmPixel(BufferedImage skin, boolean modern, boolean leftArm, int localX, int localY,
                                      int targetWidth, int targetHeight) {
        // Modern skins give the left arm its own base and overlay rectangles; otherwise the right
        // arm's rectangles are used, mirrored horizontally only for the left arm of a legacy skin.
        if (leftArm && modern)
            return sampleLayeredNearest(skin, 36, 52, 4, 12, 52, 52, 4, 12,
                    localX, localY, targetWidth, targetHeight, false, 0);
        return sampleLayeredNearest(skin, 44, 20, 4, 12, 44, 36, 4, 12,
                localX, localY, targetWidth, targetHeight, leftArm && !modern, 0);
    }

    private static int sampleLegPixel(BufferedImage skin, boolean modern, boolean leftLeg, int localX, int localY,
                                      int targetWidth, int targetHeight) {
        // Same selection rule as sampleArmPixel, applied to the leg rectangles.
        if (leftLeg && modern)
            return sampleLayeredNearest(skin, 20, 52, 4, 12, 4, 52, 4, 12,
                    localX, localY, targetWidth, targetHeight, false, 0);
        return sampleLayeredNearest(skin, 4, 20, 4, 12, 4, 36, 4, 12,
                localX, localY, targetWidth, targetHeight, leftLeg && !modern, 0);
    }

    private static void setPixel(int[] output, int x, int y, int color) {
        // Silently drops writes outside the 16x16 grid rather than throwing.
        if (x < 0 || y < 0 || x >= 16 || y >= 16)
            return;
        output[y * 16 + x] = color;
    }

    /**
     * Helpers that first translate a local coordinate through an index table. Because target and
     * source sizes match here, mapNearest passes the table value through unchanged; for example
     * sampleBody with localY 2 reads source row 5.
     */
    private static int sampleHead(BufferedImage skin, int localX, int localY, int fallback) {
        int faceX = mapByTable(localX, HEAD_X_MAP);
        int faceY = mapByTable(localY, HEAD_Y_MAP);
        int face = sampleLayeredNearest(skin, 8, 8, 8, 8, 40, 8, 8, 8, faceX, faceY, 8, 8, false, fallback);
        return face;
    }

    private static int sampleBody(BufferedImage skin, int localX, int localY, int fallback) {
        int sourceX = mapByTable(localX, BODY_X_MAP);
        int sourceY = mapByTable(localY, BODY_Y_MAP);
        return sampleLayeredNearest(skin, 20, 20, 8, 12, 20, 36, 8, 12, sourceX, sourceY, 8, 12, false, fallback);
    }

    private static int sampleArm(BufferedImage skin, boolean modern, boolean leftArm, int localX, int localY,
                                 int fallback) {
        int sourceX = mapByTable(localX, ARM_X_MAP);
        int sourceY = mapByTable(localY, ARM_Y_MAP);
        if (leftArm && modern)
            return sampleLayeredNearest(skin, 36, 52, 4, 12, 52, 52, 4, 12,
                    sourceX, sourceY, 4, 12, false, fallback);
        return sampleLayeredNearest(skin, 44, 20, 4, 12, 44, 36, 4, 12,
                sourceX, sourceY, 4, 12, leftArm && !modern, fallback);
    }

    /**
     * Out-of-range local coordinates are clamped by mapByTable, so localY 9 on LEG_Y_MAP still
     * reads row 7.
     */
    private static int sampleLeg(BufferedImage skin, boolean modern, boolean leftLeg, int localX, int localY,
                                 int fallback) {
        int sourceX = mapByTable(localX, LEG_X_MAP);
        int sourceY = mapByTable(localY, LEG_Y_MAP);
        if (leftLeg && modern)
            return sampleLayeredNearest(skin, 20, 52, 4, 12, 4, 52, 4, 12,
                    sourceX, sourceY, 4, 12, false, fallback);
        return sampleLayeredNearest(skin, 4, 20, 4, 12, 4, 36, 4, 12,
                sourceX, sourceY, 4, 12, leftLeg && !modern, fallback);
    }

    /**
     * Scales a local (x, y) in a target grid to nearest pixels in the base rectangle and, where it
     * fits inside the image, the overlay rectangle, then alpha-composites the overlay onto the
     * base. Returns fallback when the result is fully transparent.
     */
    private static int sampleLayeredNearest(BufferedImage image, int baseX, int baseY, int baseWidth, int baseHeight,
                                            int overlayX, int overlayY, int overlayWidth, int overlayHeight,
                                            int localX, int localY, int targetWidth, int targetHeight,
                                            boolean mirrorX, int fallback) {
        int sx = mapNearest(localX, targetWidth, baseWidth);
        int sy = mapNearest(localY, targetHeight, baseHeight);
        if (mirrorX)
            sx = baseWidth - 1 - sx;
        int base = sampleNearest(image, baseX + sx, baseY + sy);

        int overlay = 0;
        // On 32-high legacy skins the overlay rectangles starting at y=36 or y=52 end beyond the
        // image height, so only the base layer is used there; the head overlay at (40, 8) fits
        // both layouts.
        if (overlayX >= 0 && overlayY >= 0
                && overlayX + overlayWidth <= image.getWidth()
                && overlayY + overlayHeight <= image.getHeight()) {
            int ox = mapNearest(localX, targetWidth, overlayWidth);
            int oy = mapNearest(localY, targetHeight, overlayHeight);
            if (mirrorX)
                ox = overlayWidth - 1 - ox;
            overlay = sampleNearest(image, overlayX + ox, overlayY + oy);
        }

        int combined = composite(base, overlay);
        if (((combined >>> 24) & 0xFF) == 0)
            return fallback;
        return combined;
    }

    private static int sampleNearest(BufferedImage image, int x, int y) {
        // Out-of-image coordinates read as fully transparent black instead of throwing.
        if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
            return 0x00000000;
        return image.getRGB(x, y);
    }

    /**
     * Endpoint-aligned scaling: local 0 maps to source 0 and local targetSize-1 maps to source
     * sourceSize-1. For example coordinate 3 of 5 into 12 gives 0.75 * 11 = 8.25, which rounds to
     * 8.
     */
    private static int mapNearest(int coordinate, int targetSize, int sourceSize) {
        if (targetSize <= 1)
            return 0;
        float ratio = coordinate / (float) Math.max(1, targetSize - 1);
        return clampRange(Math.round(ratio * (sourceSize - 1)), 0, sourceSize - 1);
    }

    private static int mapByTable(int coordinate, int[] table) {
        if (table == null || table.length == 0)
            return 0;
        return table[clampRange(coordinate, 0, table.length - 1)];
    }

    /**
     * Boosts saturation and brightness slightly everywhere, and brightness a bit more in the
     * central 4x4 block where localX and localY are both 2..5.
     */
    private static int emphasizeFace(int color, int localX, int localY) {
        int adjusted = saturateAndBrighten(color, 1.06f, 1.02f);
        if (localX >= 2 && localX <= 5 && localY >= 2 && localY <= 5)
            adjusted = saturateAndBrighten(adjusted, 1.00f, 1.05f);
        return adjusted;
    }

    /**
     * Keeps the mask's alpha and scales the sampled RGB by 0.9 to 1.1 according to the mask's
     * average brightness. A white mask gives a factor of 1.1, so red 200 becomes 220; a black mask
     * gives 0.9.
     */
    private static int tintToTotemShape(int sampled, int maskPixel) {
        int alpha = (maskPixel >>> 24) & 0xFF;
        int sr = (sampled >>> 16) & 0xFF;
        int sg = (sampled >>> 8) & 0xFF;
        int sb = sampled & 0xFF;

        int mr = (maskPixel >>> 16) & 0xFF;
        int mg = (maskPixel >>> 8) & 0xFF;
        int mb = maskPixel & 0xFF;
        float maskLum = (mr + mg + mb) / 765f;

        float factor = 0.9f + maskLum * 0.2f;
        int r = clampRange(Math.round(sr * factor), 0, 255);
        int g = clampRange(Math.round(sg * factor), 0, 255);
        int b = clampRange(Math.round(sb * factor), 0, 255);
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    /**
     * Pushes each channel away from the channel mean by the saturation factor, then multiplies by
     * brightness and clamps to 0..1; alpha is kept. For example gray 0.5 with r 0.6 and saturation
     * 1.1 gives r 0.61.
     */
    private static int saturateAndBrighten(int color, float saturation, float brightness) {
        int a = (color >>> 24) & 0xFF;
        float r = ((color >>> 16) & 0xFF) / 255f;
        float g = ((color >>> 8) & 0xFF) / 255f;
        float b = (color & 0xFF) / 255f;

        float gray = (r + g + b) / 3f;
        r = gray + (r - gray) * saturation;
        g = gray + (g - gray) * saturation;
        b = gray + (b - gray) * saturation;
        r = clamp01(r * brightness);
        g = clamp01(g * brightness);
        b = clamp01(b * brightness);

        return (a << 24)
                | (clampRange(Math.round(r * 255f), 0, 255) << 16)
                | (clampRange(Math.round(g * 255f), 0, 255) << 8)
                | clampRange(Math.round(b * 255f), 0, 255);
    }

    /**
     * Standard source-over blending. A fully transparent overlay returns the base unchanged and an
     * opaque overlay replaces it. For overlay alpha 128 on an opaque base, outA is 1 and each
     * channel is about half overlay, half base.
     */
    private static int composite(int base, int overlay) {
        int overlayAlpha = (overlay >>> 24) & 0xFF;
        if (overlayAlpha <= 0)
            return base;
        if (overlayAlpha >= 255)
            return overlay;

        int baseAlpha = (base >>> 24) & 0xFF;
        float oa = overlayAlpha / 255f;
        float ba = baseAlpha / 255f;
        float outA = oa + ba * (1f - oa);
        // Guards the division in blendChannel when both layers are effectively transparent.
        if (outA <= 0.0001f)
            return 0x00000000;

        int r = blendChannel((base >>> 16) & 0xFF, (overlay >>> 16) & 0xFF, ba, oa, outA);
        int g = blendChannel((base >>> 8) & 0xFF, (overlay >>> 8) & 0xFF, ba, oa, outA);
        int b = blendChannel(base & 0xFF, overlay & 0xFF, ba, oa, outA);
        return (Math.round(outA * 255f) << 24) | (r << 16) | (g << 8) | b;
    }

    private static int blendChannel(int base, int overlay, float baseAlpha, float overlayAlpha, float outAlpha) {
        // Un-premultiplies by outAlpha so the returned channel is straight (non-premultiplied)
        // color, matching the ARGB ints that getRGB produces.
        return clampRange(Math.round((overlay * overlayAlpha + base * baseAlpha * (1f - overlayAlpha)) / outAlpha),
                0, 255);
    }

    /**
     * Returns null for any non-200 status, a missing or non-hex id, or a body that cannot be read;
     * fetch treats null as the cue to try the fallback lookup. A blank name falls back to the
     * requested spelling.
     */
    private static ProfileIdentity profileIdentity(HttpResponse<String> response, String requestedName) {
        if (response == null || response.statusCode() != 200)
            return null;
        try {
            JsonObject profile = parseObject(response.body());
            String uuid = string(profile, "id");
            if (uuid == null || !uuid.matches("[0-9a-fA-F]{32}"))
                return null;
            String canonicalName = string(profile, "name");
            if (canonicalName == null || canonicalName.isBlank())
                canonicalName = requestedName;
            return new ProfileIdentity(uuid, canonicalName == null ? "" : canonicalName);
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static boolean isNotFoundStatus(int statusCode) {
        // Both 204 No Content and 404 are treated as the profile service reporting an unknown
        // player.
        return statusCode == 204 || statusCode == 404;
    }

    /**
     * URI.create throws IllegalArgumentException on a malformed URL; fetch's RuntimeException
     * handler turns that into NETWORK.
     */
    private static HttpResponse<String> sendText(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(REQUEST_TIMEOUT)
                .header("Accept", "application/json")
                .header("User-Agent", "RenreViaClient/1.9.31")
                .GET()
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /**
     * Returns at the first textures property with a non-blank value, even when its payload has no
     * SKIN entry, so later properties are not examined. Invalid base64 yields null, but a JSON
     * syntax error in the decoded payload propagates to fetch.
     */
    private static String skinUrlFromSession(String json) {
        JsonObject session = parseObject(json);
        JsonArray properties = session.has("properties") && session.get("properties").isJsonArray()
                ? session.getAsJsonArray("properties")
                : null;
        if (properties == null)
            return null;
        for (JsonElement element : properties) {
            if (!element.isJsonObject())
                continue;
            JsonObject property = element.getAsJsonObject();
            if (!"textures".equals(string(property, "name")))
                continue;
            String encoded = string(property, "value");
            if (encoded == null || encoded.isBlank())
                continue;
            try {
                String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
                JsonObject payload = parseObject(decoded);
                JsonObject textures = payload.has("textures") && payload.get("textures").isJsonObject()
                        ? payload.getAsJsonObject("textures")
                        : null;
                JsonObject skin = textures != null && textures.has("SKIN") && textures.get("SKIN").isJsonObject()
                        ? textures.getAsJsonObject("SKIN")
                        : null;
                return skin == null ? null : string(skin, "url");
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Accepts only the textures host, compared case-insensitively. http URLs are rebuilt as https
     * with the same user info, port, path, query and fragment; a parse failure or any other scheme
     * gives null.
     */
    private static URI normalizeSkinUri(String value) {
        try {
            URI uri = URI.create(value);
            String host = uri.getHost();
            if (host == null || !host.toLowerCase(Locale.ROOT).equals("textures.minecraft.net"))
                return null;
            if ("https".equalsIgnoreCase(uri.getScheme()))
                return uri;
            if (!"http".equalsIgnoreCase(uri.getScheme()))
                return null;
            return new URI("https", uri.getUserInfo(), uri.getHost(), uri.getPort(),
                    uri.getPath(), uri.getQuery(), uri.getFragment());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static JsonObject parseObject(String value) {
        // A null body parses as an empty object, and non-object JSON such as an array also becomes
        // an empty object, so callers only ever see missing keys.
        JsonElement parsed = JsonParser.parseString(value == null ? "{}" : value);
        return parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject object, String key) {
        // JSON null and missing keys both read as null. Non-primitive values make getAsString
        // throw, which is also mapped to null.
        if (object == null || key == null || !object.has(key) || object.get(key).isJsonNull())
            return null;
        try {
            return object.get(key).getAsString();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }

    private static int clampRange(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private record ProfileIdentity(String uuid, String playerName) {
    }

    public enum Failure {
        NONE,
        INVALID_USERNAME,
        NOT_FOUND,
        NO_SKIN,
        INVALID_SKIN,
        NETWORK
    }

    /**
     * On success failure is NONE and pixels holds 256 ARGB values; on failure playerName is empty
     * and pixels is null.
     */
    public record FetchResult(boolean success, String playerName, int[] pixels, Failure failure) {
        private static FetchResult success(String playerName, int[] pixels) {
            return new FetchResult(true, playerName, pixels, Failure.NONE);
        }

        private static FetchResult failure(Failure failure) {
            // A null Failure is reported as NETWORK, so failure results never carry NONE or null.
            return new FetchResult(false, "", null, failure == null ? Failure.NETWORK : failure);
        }
    }
}
