// Stand-in for the chat emoji/function panel: one picture from a face folder.
package org.kymjs.chat.bean;

public class Faceicon {
    private final String path;

    public Faceicon(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
