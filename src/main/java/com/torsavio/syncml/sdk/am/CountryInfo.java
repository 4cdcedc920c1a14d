package com.torsavio.syncml.sdk.am;

/**
 * One country of the AM country list: its code and dialing code (an entry "code:dialingCode"),
 * with the long-code prefix and SMS prefix from the parallel lists, either may be null.
 */
public class CountryInfo {
    private final String countryCode;
    private final String dialingCode;
    private final String prefix;
    private final String smsPrefix;

    public CountryInfo(String countryCode, String dialingCode, String prefix, String smsPrefix) {
        this.countryCode = countryCode;
        this.dialingCode = dialingCode;
        this.prefix = prefix;
        this.smsPrefix = smsPrefix;
    }

    public String getDialingCode() {
        return dialingCode;
    }
}
