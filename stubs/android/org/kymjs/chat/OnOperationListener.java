// Stand-in for the chat emoji/function panel: what the panel tells the chat screen.
package org.kymjs.chat;

import org.kymjs.chat.bean.Emojicon;
import org.kymjs.chat.bean.Faceicon;

public interface OnOperationListener {

    void send(String content);

    void selectedFace(Faceicon content);

    void selectedEmoji(Emojicon emoji);

    void selectedBackSpace(Emojicon back);

    void sendEmoji();

    /** index: position of the tapped button on the function page. */
    void selectedFunction(int index);
}
