package com.privenex.security.pro;

/**
 * The pro upgrade is bought through the store's billing service, which this build has none of:
 * every check answers unpaid.
 */
public class Upgrader {
    public boolean isPro() {
        return false;
    }
}
