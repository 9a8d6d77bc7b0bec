/*
 * Reads text from the primary clip using android.content.ClipboardManager. Both methods first
 * check hasPrimaryClip and then look only at the clip's first item. hasText is true when that item
 * carries text, and getText returns the text as a String, or null otherwise.
 */
package com.torriren.app.fastreader.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelperHoneycomb extends ClipboardHelper {

    private ClipboardManager mClipboardManager;

    public ClipboardHelperHoneycomb(Context context) {
        mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public boolean hasText() {
        boolean result = false;
        if (mClipboardManager.hasPrimaryClip()) {
            // Only item 0 is examined, and text on any later item is ignored.
            ClipData.Item item = mClipboardManager.getPrimaryClip().getItemAt(0);
            if (item.getText() != null)
                result = true;
        }
        return result;
    }

    public String getText() {
        String result = null;
        if (mClipboardManager.hasPrimaryClip()) {
            ClipData.Item item = mClipboardManager.getPrimaryClip().getItemAt(0);
            CharSequence cText = item.getText();
            if (cText != null)
                result = cText.toString();
        }
        return result;
    }
}
