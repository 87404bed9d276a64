// Stand-in for the chat emoji/function panel: holds the soft keyboard listener type the chat screens implement.
package org.kymjs.chat;

public final class SoftKeyboardStateHelper {

    private SoftKeyboardStateHelper() {
    }

    public interface SoftKeyboardStateListener {

        void onSoftKeyboardOpened(int keyboardHeightInPx);

        void onSoftKeyboardClosed();
    }
}
