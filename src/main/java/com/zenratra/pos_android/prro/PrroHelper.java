/*
 * Reads PRRO settings from two key/value tables, one filtered by the user's kasm and one by the
 * user's id, and turns them into at most two PrroConf slots. For each slot, keys are matched
 * against that slot's prefixes, the rest of the key becomes the setting name, and a user value
 * beats a kasm value for the same name. buildPrroConf then fills PrroConf fields from those names
 * with defaults and decodes Base64 secrets. The public check methods walk the user's prroConfList
 * and return the first error string, or null when a slot is usable.
 */
package com.zenratra.pos_android.prro;

import android.content.Context;
import android.util.Base64;

import com.zenratra.pos_android.R;
import com.zenratra.pos_android.data.User;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public class PrroHelper {

    /**
     * Prefixes for slot 0; a key like "prro_0_tin" matches both, and collectSuffixes keeps the
     * longer match so the setting name is "tin", not "0_tin".
     */
    private static final String[] FIRST_PRRO_PREFIXES = new String[]{"prro_", "prro_0_"};
    /**
     * Keys with these prefixes belong only to slot 1; because "prro_2_" also starts with "prro_",
     * collectSuffixes skips them when collecting for slot 0.
     */
    private static final String[] SECOND_PRRO_PREFIXES = new String[]{"prro_2_", "prro2_"};
    /**
     * Used when serverUrl is absent or blank.
     */
    private static final String DEFAULT_PRRO_SERVER_URL = "http://203.0.113.16:2000";

    /**
     * Returns null when neither slot resolved any value; otherwise slot 0 comes first, as an empty
     * placeholder if only slot 1 has values, followed by slot 1 when it has values, so list index
     * equals slotNumber. Query failures propagate to the caller.
     */
    public static List<PrroConf> getAvailablePrros(Connection connection, User user) throws Exception {
        // Each table is read in full before resolution; a repeated Nt keeps the value of the last
        // row read.
        Map<String, String> kasParams = loadConfigParams(connection,
                "SELECT Nt, Val FROM Conf_kas WHERE Kasm=" + user.kasm() + " ORDER BY Nt");

        Map<String, String> userParams = loadConfigParams(connection,
                "SELECT Nt, Val FROM Conf_user WHERE User=" + user.id() + " ORDER BY Nt");

        PrroConf prroFirst = buildPrroConf(resolveSlotParams(userParams, kasParams, FIRST_PRRO_PREFIXES), 0);
        PrroConf prroSecond = buildPrroConf(resolveSlotParams(userParams, kasParams, SECOND_PRRO_PREFIXES), 1);

        // buildPrroConf returns null for an empty map and sets hasConfigValues true otherwise, so
        // each flag means the slot had at least one non-blank value.
        boolean hasFirstConfig = prroFirst != null && prroFirst.hasConfigValues;
        boolean hasSecondConfig = prroSecond != null && prroSecond.hasConfigValues;
        if (!hasFirstConfig && !hasSecondConfig) {
            return null;
        }

        List<PrroConf> result = new ArrayList<>();
        if (hasFirstConfig || hasSecondConfig) {
            // The placeholder keeps index 0 for the first slot, so the second slot is always at
            // index 1.
            result.add(prroFirst != null ? prroFirst : createEmptySlot(0));
        }
        if (hasSecondConfig) {
            result.add(prroSecond);
        }
        return result;
    }

    /**
     * True only when the user carries a non-empty prroConfList; entries in it may still be
     * placeholders without values.
     */
    public static boolean hasAnyPrroConfig(User currentUser) {
        return currentUser != null
                && currentUser.prroConfList() != null
                && !currentUser.prroConfList().isEmpty();
    }

    /**
     * Returns the index of the first slot for which getPrroConfigError gives null, or -1 when no
     * list exists or none qualifies; with requireEnabled, inactive slots are passed over.
     */
    public static int findFirstUsablePrroIndex(Context context, User currentUser, boolean requireEnabled) {
        if (!hasAnyPrroConfig(currentUser)) {
            return -1;
        }
        List<PrroConf> prroConfs = currentUser.prroConfList();
        for (int i = 0; i < prroConfs.size(); i++) {
            if (getPrroConfigError(context, prroConfs.get(i), requireEnabled) == null) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null as soon as any slot is usable; otherwise the error of the earliest failing
     * slot, so a placeholder slot 0 reports not_all_prro_params_set even when slot 1 only fails as
     * disabled.
     */
    public static String getFirstPrroProblem(Context context, User currentUser, boolean requireEnabled) {
        if (!hasAnyPrroConfig(currentUser)) {
            return context.getString(R.string.not_all_prro_params_set);
        }
        String firstReason = null;
        for (PrroConf prroConf : currentUser.prroConfList()) {
            String reason = getPrroConfigError(context, prroConf, requireEnabled);
            if (reason == null) {
                return null;
            }
            if (firstReason == null) {
                firstReason = reason;
            }
        }
        return firstReason;
    }

    /**
     * A missing user or list, or an index past the end of the list, is reported as
     * not_all_prro_params_set instead of throwing.
     */
    public static String getPrroConfigError(Context context, User currentUser, int index, boolean requireEnabled) {
        if (currentUser == null || currentUser.prroConfList() == null || currentUser.prroConfList().size() <= index) {
            return context.getString(R.string.not_all_prro_params_set);
        }
        return getPrroConfigError(context, currentUser.prroConfList().get(index), requireEnabled);
    }

    /**
     * Checks run in order: no values, then disabled (only when requireEnabled), then incomplete
     * parameters per isAllParamsSet; null means the slot is usable.
     */
    public static String getPrroConfigError(Context context, PrroConf prroConf, boolean requireEnabled) {
        if (prroConf == null || !prroConf.hasConfigValues) {
            return context.getString(R.string.not_all_prro_params_set);
        }
        if (requireEnabled && !prroConf.isActive) {
            return context.getString(R.string.prro_disabled_in_settings);
        }
        if (!prroConf.isAllParamsSet()) {
            return context.getString(R.string.not_all_prro_params_set);
        }
        return null;
    }

    /**
     * Column Nt becomes the key and Val the value; try-with-resources closes the result set and
     * statement even when reading fails.
     */
    private static Map<String, String> loadConfigParams(Connection connection, String query) throws Exception {
        Map<String, String> params = new HashMap<>();
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                params.put(rs.getString("Nt"), rs.getString("Val"));
            }
        }
        return params;
    }

    private static HashMap<String, String> resolveSlotParams(
            Map<String, String> userParams,
            Map<String, String> kasParams,
            String[] prefixes
    ) {
        // LinkedHashSet keeps first-seen order and drops duplicates, so a name present in both
        // tables is resolved once.
        Set<String> suffixes = new LinkedHashSet<>();
        collectSuffixes(suffixes, kasParams, prefixes);
        collectSuffixes(suffixes, userParams, prefixes);

        HashMap<String, String> result = new HashMap<>();
        // Names whose every candidate value is blank or "null" are dropped, so an empty result
        // means the slot has no real settings.
        for (String suffix : suffixes) {
            String value = resolveConfigValue(userParams, kasParams, prefixes, suffix);
            if (value != null) {
                result.put(suffix, value);
            }
        }
        return result;
    }

    private static void collectSuffixes(Set<String> target, Map<String, String> source, String[] prefixes) {
        for (String key : source.keySet()) {
            // Identity comparison with the constant array: when collecting for slot 0, a key like
            // "prro_2_tin" would otherwise match "prro_" and yield the name "2_tin".
            if (prefixes != SECOND_PRRO_PREFIXES && startsWithAnyPrefix(key, SECOND_PRRO_PREFIXES)) {
                continue;
            }
            String matched = null;
            // Prefix matching ignores case and the longest match wins: for "prro_0_key" both
            // prefixes match and "prro_0_" gives the name "key".
            for (String prefix : prefixes) {
                if (StringUtils.startsWithIgnoreCase(key, prefix)
                        && (matched == null || prefix.length() > matched.length())) {
                    matched = prefix;
                }
            }
            if (matched != null) {
                // The name keeps the key's original case from the table.
                target.add(StringUtils.substring(key, matched.length()));
            }
        }
    }

    private static boolean startsWithAnyPrefix(String key, String[] prefixes) {
        for (String prefix : prefixes) {
            if (StringUtils.startsWithIgnoreCase(key, prefix)) {
                return true;
            }
        }
        return false;
    }

    // User-level values take precedence over cash register values
    private static String resolveConfigValue(
            Map<String, String> userParams,
            Map<String, String> kasParams,
            String[] prefixes,
            String suffix
    ) {
        // Each candidate key is rebuilt as prefix plus name and looked up exactly; prefixes are
        // tried in array order, so for slot 0 a user "prro_" value beats a user "prro_0_" value.
        for (String prefix : prefixes) {
            String value = normalizeConfigValue(userParams.get(prefix + suffix));
            if (value != null) {
                return value;
            }
        }
        for (String prefix : prefixes) {
            String value = normalizeConfigValue(kasParams.get(prefix + suffix));
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Blank text and the literal word "null" in any case both count as absent; other values come
     * back trimmed.
     */
    private static String normalizeConfigValue(String value) {
        String normalized = StringUtils.trimToNull(value);
        if (normalized == null || StringUtils.equalsIgnoreCase(normalized, "null")) {
            return null;
        }
        return normalized;
    }

    /**
     * Placeholder with hasConfigValues false and only the tax names and letters set, using the
     * same defaults as buildPrroConf.
     */
    private static PrroConf createEmptySlot(int slotNumber) {
        PrroConf prroConf = new PrroConf();
        prroConf.slotNumber = slotNumber;
        prroConf.hasConfigValues = false;
        prroConf.taxName1 = "ПДВ";
        prroConf.taxName2 = "Акциз";
        prroConf.taxName3 = "БЕЗ ПДВ";
        prroConf.taxLitera1 = "А";
        prroConf.taxLitera2 = "Б";
        prroConf.taxLitera3 = "В";
        return prroConf;
    }

    /**
     * Values arriving here are already trimmed and non-blank, so each default applies only when
     * its key is missing.
     */
    private static PrroConf buildPrroConf(HashMap<String, String> config, int slotNumber) {
        if (config == null || config.isEmpty()) {
            return null;
        }

        PrroConf prroConf = new PrroConf();
        prroConf.slotNumber = slotNumber;
        prroConf.hasConfigValues = true;
        prroConf.provider = parseProvider(config.get("provider"));
        // Any value other than "pin" in any case, including a missing one, selects "login".
        prroConf.checkboxAuthMode = "pin".equalsIgnoreCase(StringUtils.trimToEmpty(config.get("cb_test_auth"))) ? "pin" : "login";
        prroConf.checkboxLogin = StringUtils.trimToNull(config.get("cb_test_login"));
        prroConf.checkboxLicenseKey = decodeSecretOrRaw(config.get("cb_test_license"));
        prroConf.checkboxPassword = decodeSecretOrRaw(config.get("cb_test_pass"));
        prroConf.checkboxPin = decodeSecretOrRaw(config.get("cb_test_pin"));
        prroConf.checkboxTaxA = StringUtils.trimToNull(config.get("cb_tax_a"));
        prroConf.checkboxTaxB = StringUtils.trimToNull(config.get("cb_tax_b"));
        prroConf.orgName = StringUtils.trimToNull(config.get("orgName"));
        prroConf.tin = StringUtils.trimToNull(config.get("tin"));
        prroConf.ipn = StringUtils.trimToNull(config.get("ipn"));
        prroConf.pointName = StringUtils.trimToNull(config.get("pointName"));
        prroConf.pointAddress = StringUtils.trimToNull(config.get("pointAddress"));
        prroConf.cashDeskNum = StringUtils.defaultIfBlank(config.get("cashDeskNum"), "1");
        prroConf.cashRegNum = StringUtils.trimToNull(config.get("cashRegNum"));
        prroConf.cashier = StringUtils.trimToNull(config.get("cashier"));
        // When "active" is present only the value 1 enables the slot, and non-numeric text counts
        // as 0; when absent, the result of isCheckbox() decides, which is why provider is set
        // first.
        prroConf.isActive = config.containsKey("active")
                ? NumberUtils.toInt(config.get("active"), 0) == 1
                : prroConf.isCheckbox();
        prroConf.isForceShift = NumberUtils.toInt(config.get("force_shift"), 0) == 1;
        prroConf.serverUrl = normalizeServerUrl(StringUtils.defaultIfBlank(config.get("serverUrl"), DEFAULT_PRRO_SERVER_URL));
        prroConf.key = StringUtils.trimToNull(config.get("key"));
        // "pass" must be Base64; unlike the checkbox secrets, text that fails to decode yields
        // null rather than the raw value.
        prroConf.keyPassword = decodeKeyPass(config.get("pass"));
        prroConf.keyRole = StringUtils.defaultIfBlank(config.get("keyRole"), "personal");
        prroConf.cer = StringUtils.trimToNull(config.get("cer"));
        // The first of local_crypto or localCrypto that is present decides; if neither exists the
        // slot uses local crypto.
        prroConf.isLocalCrypto = isEnabledByDefault(config, "local_crypto", "localCrypto");
        // fiscal_quest defaults to on when missing or non-numeric, while the other integer flags
        // default to off.
        prroConf.isFiscalQuest = NumberUtils.toInt(config.get("fiscal_quest"), 1) == 1;
        prroConf.isOverallDiscount = NumberUtils.toInt(config.get("isovdiscount"), 0) == 1;
        prroConf.orderNextLocalNum = 0;
        prroConf.isTesting = NumberUtils.toInt(config.get("testing"), 0) == 1;
        // Missing or unparseable rates become 0.0.
        prroConf.aStav = NumberUtils.toDouble(config.get("astav"), 0d);
        prroConf.bStav = NumberUtils.toDouble(config.get("bstav"), 0d);
        prroConf.cStav = NumberUtils.toDouble(config.get("cstav"), 0d);
        prroConf.taxName1 = StringUtils.defaultIfBlank(config.get("name1"), "ПДВ");
        prroConf.taxName2 = StringUtils.defaultIfBlank(config.get("name2"), "Акциз");
        prroConf.taxName3 = StringUtils.defaultIfBlank(config.get("name3"), "БЕЗ ПДВ");
        prroConf.taxLitera1 = StringUtils.defaultIfBlank(config.get("litera1"), "А");
        prroConf.taxLitera2 = StringUtils.defaultIfBlank(config.get("litera2"), "Б");
        prroConf.taxLitera3 = StringUtils.defaultIfBlank(config.get("litera3"), "В");

        return prroConf;
    }

    /**
     * Anything other than "checkbox" in any case, including null or blank, maps to "evpez".
     */
    static String parseProvider(String rawProvider) {
        return "checkbox".equalsIgnoreCase(StringUtils.trimToEmpty(rawProvider))
                ? "checkbox"
                : "evpez";
    }

    /**
     * Only the first key present counts: {"localCrypto":"0"} gives false, {"localCrypto":"x"}
     * gives true through the default 1, and {} gives true.
     */
    private static boolean isEnabledByDefault(HashMap<String, String> config, String... keys) {
        for (String key : keys) {
            if (config.containsKey(key)) {
                return NumberUtils.toInt(config.get(key), 1) == 1;
            }
        }
        return true;
    }

    /**
     * Only the scheme is checked; the rest of the address is passed through unchanged.
     */
    private static String normalizeServerUrl(String serverUrl) {
        String normalized = StringUtils.trimToNull(serverUrl);
        if (normalized == null) {
            return null;
        }
        if (!StringUtils.startsWithIgnoreCase(normalized, "http://")
                && !StringUtils.startsWithIgnoreCase(normalized, "https://")) {
            return "http://" + normalized;
        }
        return normalized;
    }

    /**
     * Trims, Base64-decodes as UTF-8 and trims again; blank input, text the decoder rejects or a
     * blank decoded result gives null.
     */
    public static String decodeKeyPass(String keyPassRaw) {
        if (StringUtils.isBlank(keyPassRaw)) {
            return null;
        }
        try {
            StringBuilder value = new StringBuilder(keyPassRaw.trim());
            return StringUtils.trimToNull(new String(Base64.decode(value.toString(), Base64.DEFAULT), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Tries Base64 first and keeps the decoded text only when it is non-blank and readable;
     * otherwise the normalized raw text is returned, so a raw value that also decodes to readable
     * text comes back decoded.
     */
    public static String decodeSecretOrRaw(String raw) {
        String normalized = normalizeConfigValue(raw);
        if (normalized == null) {
            return null;
        }
        try {
            String decoded = StringUtils.trimToNull(new String(Base64.decode(normalized, Base64.DEFAULT), StandardCharsets.UTF_8));
            if (decoded != null && isReadableSecret(decoded)) {
                return decoded;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return normalized;
    }

    /**
     * Control characters other than whitespace such as tab or newline mark the decoded bytes as
     * binary rather than text.
     */
    private static boolean isReadableSecret(String value) {
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (Character.isISOControl(ch) && !Character.isWhitespace(ch)) {
                return false;
            }
        }
        return true;
    }
}
