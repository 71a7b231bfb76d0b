package com.selnenix.core.util;

/**
 * Splits a UK postcode into its outward code (area and district, "SW1A") and its inward code (sector and
 * unit, the last three characters, "1AA").
 */
public class PostCodeSplitterUtil {

    private String outCode;

    private String inCode;

    public PostCodeSplitterUtil(String postCode) {
        // Null leaves both codes null, and so does an empty or all-space code.
        if (postCode == null) {
            return;
        }
        String code = postCode.replaceAll("\\s", "").toUpperCase();
        // "sw1a 1aa" becomes "SW1A1AA", which splits into "SW1A" and "1AA". Four characters or
        // fewer count as an outward code only.
        if (code.length() > 4) {
            outCode = code.substring(0, code.length() - 3);
            inCode = code.substring(code.length() - 3);
        } else if (!code.isEmpty()) {
            outCode = code;
            inCode = "";
        }
    }

    public String getOutCode() {
        return outCode;
    }

    public String getInCode() {
        return inCode;
    }
}
