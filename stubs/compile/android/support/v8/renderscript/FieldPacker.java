/*
 * Stand-in for the RenderScript support library (a renderer): packs values little-endian.
 */
package android.support.v8.renderscript;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FieldPacker {
    private final ByteBuffer mData;

    public FieldPacker(int len) {
        mData = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN);
    }

    public void reset() {
        mData.clear();
    }

    /**
     * No padding is added before a value, where the library aligns each value to its size.
     */
    public void addI16(short v) {
        mData.putShort(v);
    }

    public void addI32(int v) {
        mData.putInt(v);
    }

    public void addF32(float v) {
        mData.putFloat(v);
    }

    public final byte[] getData() {
        return mData.array();
    }
}
