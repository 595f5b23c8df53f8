package com.dalratro.call.thailand.billing.util;

/**
 * Stand-in for the Google Play billing helper (a billing service, not rebuilt): the purchases the
 * account owns. It owns none.
 */
public class Inventory {

    public boolean hasPurchase(String sku) {
        return false;
    }

    public Purchase getPurchase(String sku) {
        return null;
    }
}
