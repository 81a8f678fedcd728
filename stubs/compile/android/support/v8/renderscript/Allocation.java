/*
 * Stand-in for the RenderScript support library (a renderer): an allocation is a little-endian
 * byte buffer that keeps what is copied into it and gives it back. Kernels never write it.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Allocation extends BaseObj {
    public static final int USAGE_SCRIPT = 0x0001;

    public enum MipmapControl { MIPMAP_NONE, MIPMAP_FULL, MIPMAP_ON_SYNC_TO_TEXTURE }

    private final Type mType;
    private final ByteBuffer mData;

    private Allocation(RenderScript rs, Element element, int count) {
        super(rs);
        mType = new Type(rs, element, count);
        mData = ByteBuffer.allocate(count * element.mBytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static Allocation createSized(RenderScript rs, Element e, int count, int usage) {
        return new Allocation(rs, e, count);
    }

    public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
        Allocation a = new Allocation(rs, Element.RGBA_8888(rs), b.getWidth() * b.getHeight());
        a.copyFrom(b);
        return a;
    }

    public Type getType() {
        return mType;
    }

    public void copyFrom(byte[] d) {
        mData.clear();
        mData.put(d, 0, Math.min(d.length, mData.capacity()));
    }

    /**
     * Unlike the support library, which checks the element's data type and throws when the array
     * is smaller than the allocation, this copies any int array and fills only as far as the
     * shorter of the two.
     */
    public void copyFrom(int[] d) {
        mData.clear();
        mData.asIntBuffer().put(d, 0, Math.min(d.length, mData.capacity() / 4));
    }

    public void copyFrom(float[] d) {
        mData.clear();
        mData.asFloatBuffer().put(d, 0, Math.min(d.length, mData.capacity() / 4));
    }

    public void copyFrom(Bitmap b) {
        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        copyFrom(pixels);
    }

    public void copyTo(int[] d) {
        mData.clear();
        mData.asIntBuffer().get(d, 0, Math.min(d.length, mData.capacity() / 4));
    }
}
