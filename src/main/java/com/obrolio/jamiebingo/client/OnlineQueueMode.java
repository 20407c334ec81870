/*
 * Online queue modes, each with a display label; both modes share "1v1".
 */
package com.obrolio.jamiebingo.client;

public enum OnlineQueueMode {
    RANKED_1V1("1v1"),
    CASUAL_1V1("1v1");

    private final String label;

    OnlineQueueMode(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
