/*
 * Stand-in for the RenderScript support library (a renderer): element kinds with their sizes.
 */
package android.support.v8.renderscript;

public class Element extends BaseObj {
    final String mKind;
    final int mBytes;

    private Element(RenderScript rs, String kind, int bytes) {
        super(rs);
        mKind = kind;
        mBytes = bytes;
    }

    /**
     * Each call makes a new element, where the library caches one per context. isCompatible here
     * compares only the kind name.
     */
    public static Element U8(RenderScript rs) { return new Element(rs, "U8", 1); }

    public static Element I16(RenderScript rs) { return new Element(rs, "I16", 2); }

    public static Element I32(RenderScript rs) { return new Element(rs, "I32", 4); }

    public static Element F32(RenderScript rs) { return new Element(rs, "F32", 4); }

    public static Element RGBA_8888(RenderScript rs) { return new Element(rs, "RGBA_8888", 4); }

    public static Element ALLOCATION(RenderScript rs) { return new Element(rs, "ALLOCATION", 4); }

    public static Element SCRIPT(RenderScript rs) { return new Element(rs, "SCRIPT", 4); }

    public boolean isCompatible(Element e) {
        return e != null && mKind.equals(e.mKind);
    }
}
