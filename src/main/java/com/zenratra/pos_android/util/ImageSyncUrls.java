/*
 * Loads goods and category thumbnails into ImageViews with Picasso from two hosts: a primary media
 * URL on STAT5_BASE, and a legacy path on STAT3_BASE that is tried only when the primary fails.
 * Each URL gets a ts query parameter and each request uses NO_CACHE and NO_STORE, so images are
 * fetched again on every call. Path segments are built from App.DB_DB and the entity id after
 * trimming and escaping.
 */
package com.zenratra.pos_android.util;

import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.zenratra.pos_android.App;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public final class ImageSyncUrls {

    private static final String STAT3_BASE = "https://stat3.vendor.example";
    private static final String STAT5_BASE = "https://stat5.vendor.example";

    /**
     * The two-argument buildMediaImageUrl uses SIZE_LIST; only the remote-first category load asks
     * for SIZE_CARD.
     */
    private static final String SIZE_CARD = "thumb_300";
    private static final String SIZE_LIST = "thumb_120";

    private ImageSyncUrls() {}

    public static void loadGoodsThumb(ImageView imageView, String goodId, int placeholderRes) {
        String primaryUrl = buildMediaImageUrl("goods", goodId);
        // The legacy path cleans only the database name with safeSegment; the goods id is just
        // Uri-encoded, so "A 1" becomes "A%201".
        String legacyUrl = appendNoCache(
            STAT3_BASE +
            "/pimages/" + Uri.encode(safeSegment(App.DB_DB)) +
            "/lthumb/" + Uri.encode(goodId) + ".jpg"
        );
        loadWithLegacyFallback(imageView, primaryUrl, legacyUrl, placeholderRes);
    }

    public static void loadCategoryThumb(ImageView imageView, String categoryId, int placeholderRes) {
        String primaryUrl = buildMediaImageUrl("categories", categoryId);
        String legacyUrl = appendNoCache(
            STAT3_BASE +
            "/pimages/" + Uri.encode(safeSegment(App.DB_DB)) +
            "/lthumb_cat/" + Uri.encode(categoryId) + ".jpg"
        );
        loadWithLegacyFallback(imageView, primaryUrl, legacyUrl, placeholderRes);
    }

    /**
     * The local bitmap, or else the placeholder, is shown at once. The 300 card image is tried
     * next, then the legacy thumb_cat image. No Picasso placeholder is set, so the first image
     * stays in view until a load succeeds.
     */
    public static void loadCategoryThumbPreferRemote(
        ImageView imageView,
        String categoryId,
        Bitmap localFallbackBitmap,
        int placeholderRes) {
        if(localFallbackBitmap != null) {
            imageView.setImageBitmap(localFallbackBitmap);
        }
        else {
            imageView.setImageResource(placeholderRes);
        }

        String primaryUrl = buildMediaImageUrl("categories", categoryId, SIZE_CARD);
        Picasso.get()
            .load(primaryUrl)
            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            .into(imageView, new Callback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onError(Exception e) {
                    String legacyUrl = appendNoCache(
                        STAT3_BASE +
                        "/pimages/" + Uri.encode(safeSegment(App.DB_DB)) +
                        "/thumb_cat/" + Uri.encode(categoryId) + ".jpg"
                    );
                    Picasso.get()
                        .load(legacyUrl)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {}

                            @Override
                            public void onError(Exception e2) {
                                // After both remote loads fail, the view is given the same image
                                // it was shown at the start.
                                if(localFallbackBitmap != null) {
                                    imageView.setImageBitmap(localFallbackBitmap);
                                }
                                else {
                                    imageView.setImageResource(placeholderRes);
                                }
                            }
                        });
                }
            });
    }

    private static String buildMediaImageUrl(String entityType, String entityId) {
        return buildMediaImageUrl(entityType, entityId, SIZE_LIST);
    }

    private static String buildMediaImageUrl(String entityType, String entityId, String size) {
        // An empty database name becomes "default" and an empty id becomes "item". For db "shop",
        // type "Category", id "42" and size thumb_300, the URL is
        // STAT5_BASE/media/catalog/shop/categories/42/thumb_300.jpg?ts=<millis>.
        String dbName = safePathSegment(App.DB_DB, "default");
        String safeEntityType = normalizeEntityType(entityType);
        String safeEntityId = safePathSegment(entityId, "item");
        String fileName = mediaFileName(size);
        return appendNoCache(
            STAT5_BASE +
            "/media/catalog/" + Uri.encode(dbName) +
            "/" + Uri.encode(safeEntityType) +
            "/" + Uri.encode(safeEntityId) +
            "/" + fileName
        );
    }

    /**
     * The placeholder shows while loading and again if the primary fails; the legacy URL is then
     * tried with the same placeholder and error image.
     */
    private static void loadWithLegacyFallback(ImageView imageView, String primaryUrl, String legacyUrl, int placeholderRes) {
        Picasso.get()
            .load(primaryUrl)
            .placeholder(placeholderRes)
            .error(placeholderRes)
            .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
            .into(imageView, new Callback() {
                @Override
                public void onSuccess() {}

                @Override
                public void onError(Exception e) {
                    Picasso.get()
                        .load(legacyUrl)
                        .placeholder(placeholderRes)
                        .error(placeholderRes)
                        .networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE)
                        .into(imageView);
                }
            });
    }

    private static String appendNoCache(String url) {
        // A URL without "?" gets "?ts=...", one with a query gets "&ts=..."; the millisecond
        // timestamp makes each URL different from the last.
        return url + (url.contains("?") ? "&" : "?") + "ts=" + System.currentTimeMillis();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    private static String normalizeEntityType(String entityType) {
        // Any type not matched below, including null, maps to "goods".
        String normalizedType = safe(entityType).toLowerCase();
        if("category".equals(normalizedType) || "cat".equals(normalizedType) || "categories".equals(normalizedType)) {
            return "categories";
        }
        if("good".equals(normalizedType) || "product".equals(normalizedType) || "goods".equals(normalizedType)) {
            return "goods";
        }
        return "goods";
    }

    private static String mediaFileName(String size) {
        String normalizedSize = safe(size).toLowerCase();
        // "original" gives original.jpg; thumb_120, thumb120 and lthumb give thumb_120.jpg;
        // anything else, SIZE_CARD included, gives thumb_300.jpg.
        if("original".equals(normalizedSize)) {
            return "original.jpg";
        }
        if(SIZE_LIST.equals(normalizedSize) || "thumb120".equals(normalizedSize) || "lthumb".equals(normalizedSize)) {
            return "thumb_120.jpg";
        }
        return "thumb_300.jpg";
    }

    private static String safePathSegment(String value, String fallback) {
        String safeValue = encodeCanonicalSegment(safe(value));
        if(safeValue.isEmpty()) {
            return fallback;
        }
        return safeValue;
    }

    private static String encodeCanonicalSegment(String value) {
        StringBuilder encoded = new StringBuilder();
        // Walks by code point so a surrogate pair is escaped as one character; Uri.encode gives
        // the UTF-8 percent escapes, and upper-casing them turns "ü" into "%C3%BC".
        for(int offset = 0; offset < value.length();) {
            int codePoint = value.codePointAt(offset);
            offset += Character.charCount(codePoint);
            if(isCanonicalPathChar(codePoint)) {
                encoded.appendCodePoint(codePoint);
            }
            else {
                String unit = new String(Character.toChars(codePoint));
                String escaped = Uri.encode(unit);
                encoded.append(escaped == null ? "" : escaped.toUpperCase());
            }
        }
        // Leading and trailing '.', '_' and '-' are removed, so "..x-" becomes "x" and "..."
        // becomes "", which the caller then replaces with its fallback.
        return trimEdgeChars(encoded.toString(), "._-");
    }

    private static String trimEdgeChars(String value, String markers) {
        int start = 0;
        int end = value.length();
        // Only the edges are trimmed; "a.b" keeps its inner dot.
        while(start < end && markers.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        while(end > start && markers.indexOf(value.charAt(end - 1)) >= 0) {
            end--;
        }
        return value.substring(start, end);
    }

    private static boolean isCanonicalPathChar(int codePoint) {
        return
            (codePoint >= 'A' && codePoint <= 'Z') ||
            (codePoint >= 'a' && codePoint <= 'z') ||
            (codePoint >= '0' && codePoint <= '9') ||
            codePoint == '.' || codePoint == '_' || codePoint == '-';
    }

    private static String safeSegment(String value) {
        // Replacements run in order: "a/../b" loses ".." to give "a//b", then loses the slashes to
        // give "ab".
        return safe(value).replace("..", "").replace("/", "").replace("\\", "");
    }
}
