/*
 * Stand-in for the RenderScript support library (a renderer): a compiled script, whose code is
 * never loaded.
 */
package android.support.v8.renderscript;

import android.content.res.Resources;

public class ScriptC extends Script {
    protected ScriptC(RenderScript rs, Resources resources, int resourceID) {
        super(rs);
    }
}
