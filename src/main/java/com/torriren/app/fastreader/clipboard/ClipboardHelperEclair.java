/*
 * Reads clipboard text through the older text-only android.text.ClipboardManager, which it fetches
 * from the clipboard system service at construction. getText converts the CharSequence to a
 * String, or returns null when the clipboard holds no text.
 */
package com.torriren.app.fastreader.clipboard;

import android.content.Context;
import android.text.ClipboardManager;

@SuppressWarnings("deprecation")
public class ClipboardHelperEclair extends ClipboardHelper {

    private ClipboardManager mClipboardManager;

    public ClipboardHelperEclair(Context context) {
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public boolean hasText() {
        return mClipboardManager.hasText();
    }

    public String getText() {
        CharSequence cText = mClipboardManager.getText();
        return cText == null ? null : cText.toString();
    }
}
