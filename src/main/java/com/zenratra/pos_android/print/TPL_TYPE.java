/*
 * Names the template kinds and builds a lowercase template name from the kind, a caller's name and
 * a locale.
 */
package com.zenratra.pos_android.print;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public enum TPL_TYPE {
    ORDER,
    CHECK,
    RETURN_CHECK,
    FISCAL_CHECK;

    public String getName(String name, Locale lang) {
        // A Ukrainian or null locale adds no suffix. So CHECK.getName("main", Locale.ENGLISH)
        // gives template_check_main_en, while getDefaultName("main") gives template_check_main.
        final String langSuffix = lang != null && !lang.getLanguage().equals(new Locale("uk").getLanguage()) ?
                "_" + lang.getLanguage() :
                "";

        return StringUtils.lowerCase("template_" + toString() + "_" + name + langSuffix);
    }

    public String getDefaultName(String name) {
        return getName(name, null);
    }
}
