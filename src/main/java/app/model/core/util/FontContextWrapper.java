/*
 * Wraps a Context and delegates everything to it without adding behavior.
 */
package app.model.core.util;

import android.content.Context;
import android.content.ContextWrapper;

public class FontContextWrapper extends ContextWrapper {
    public FontContextWrapper(Context base) {
        super(base);
    }
}
