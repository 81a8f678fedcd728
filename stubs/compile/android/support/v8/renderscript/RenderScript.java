/*
 * Stand-in for the RenderScript support library (a renderer): a context that only remembers the
 * application context. No kernel ever runs.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
    private final Context mApplicationContext;

    private RenderScript(Context context) {
        mApplicationContext = context.getApplicationContext();
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }

    public final Context getApplicationContext() {
        return mApplicationContext;
    }
}
