// Stand-in for the chat emoji/function panel: editing rules for text holding emoji.
package org.kymjs.chat.emoji;

import android.text.Editable;
import android.widget.EditText;

public final class DisplayRules {

    private DisplayRules() {
    }

    /** Like the delete key: removes the selection, or else the one character (a whole emoji) before the cursor. */
    public static void backspace(EditText editText) {
        Editable text = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(editText.getSelectionStart(), editText.getSelectionEnd());
        if (end < 0) {
            start = end = text.length();
        }
        if (start != end) {
            text.delete(start, end);
        } else if (start > 0) {
            text.delete(Character.offsetByCodePoints(text, start, -1), start);
        }
    }
}
