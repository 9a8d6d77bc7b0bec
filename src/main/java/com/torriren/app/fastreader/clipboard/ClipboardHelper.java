/*
 * Chooses a clipboard reader by platform version: the ClipData-based reader from Honeycomb on, and
 * the older text-only reader before that. Both expose hasText and getText.
 */
package com.torriren.app.fastreader.clipboard;

import android.content.Context;
import android.os.Build;

public abstract class ClipboardHelper {

    public static ClipboardHelper createInstance(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            return new ClipboardHelperHoneycomb(context);
        else
            return new ClipboardHelperEclair(context);
    }

    public abstract boolean hasText();

    public abstract String getText();
}
