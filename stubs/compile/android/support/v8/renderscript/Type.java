/*
 * Stand-in for the RenderScript support library (a renderer): the element and count of an
 * allocation.
 */
package android.support.v8.renderscript;

public class Type extends BaseObj {
    private final Element mElement;
    private final int mCount;

    Type(RenderScript rs, Element element, int count) {
        super(rs);
        mElement = element;
        mCount = count;
    }

    public Element getElement() {
        return mElement;
    }

    public int getCount() {
        return mCount;
    }
}
