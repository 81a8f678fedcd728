/*
 * Stand-in for the RenderScript support library (a renderer, not served by any registry here).
 * Plain: the base of every object a script can hold.
 */
package android.support.v8.renderscript;

public class BaseObj {
    final RenderScript mRS;

    BaseObj(RenderScript rs) {
        mRS = rs;
    }

    /** Nothing is held outside the Java heap, so there is nothing to free. */
    public void destroy() {
    }
}
