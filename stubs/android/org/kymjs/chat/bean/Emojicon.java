// Stand-in for the chat emoji/function panel: one emoji key.
package org.kymjs.chat.bean;

public class Emojicon {
    private final String value;

    public Emojicon(String value) {
        this.value = value;
    }

    /** The text the emoji inserts. */
    public String getValue() {
        return value;
    }
}
