package com.zenratra.pos_android.prro.POSTerminal.check;

/** Text for the XML documents that the check classes format. */
final class XmlText {
    private XmlText() {
    }

    static String escape(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
