package com.torsavio.syncml.sdk.am;

/**
 * One AM billing option: its price and the description that follows it.
 */
public class BillingOption {
    private final String price;
    private final String description;

    public BillingOption(String price, String description) {
        this.price = price;
        this.description = description;
    }
}
