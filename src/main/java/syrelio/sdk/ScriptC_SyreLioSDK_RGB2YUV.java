/*
 * Wraps a RenderScript script loaded from a raw resource so Java code can fill its globals and
 * launch its root kernel. Four allocations and three scalars are each pushed to the script at a
 * fixed export slot, and a copy is kept so the getters return the last value set without querying
 * the script. forEach_root checks that the input allocation holds 32-bit integers and then runs
 * the kernel over it.
 */
package syrelio.sdk;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

public class ScriptC_SyreLioSDK_RGB2YUV extends ScriptC {
    private static final String __rs_resource_name = "thermappsdk_rgb2yuv";
    // Constructor
    public  ScriptC_SyreLioSDK_RGB2YUV(RenderScript rs) {
        // Finds the resource id by name in the application's package; getIdentifier returns 0 when
        // no raw resource has that name, and that 0 is passed on to the second constructor
        // unchanged.
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_SyreLioSDK_RGB2YUV(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        // Built once here and reused: int32Element is what forEach_root compares each input
        // allocation against.
        int32Element = Element.I32(rs);
        int16Element = Element.I16(rs);
    }

    /**
     * Reused by set_sp so each call does not allocate; it is created on the first call with room
     * for exactly one 16-bit value.
     */
    private FieldPacker shortPacker;
    private FieldPacker intPacker;
    private Element int32Element;
    private Element int16Element;

    private Allocation mExportVar_aRGB;
    /**
     * Keeps the reference for get_aRGB and binds it to slot 0; passing null detaches the script's
     * global.
     */
    public void bind_aRGB(Allocation v) {
        mExportVar_aRGB = v;
        if (v == null) bindAllocation(null, mExportVarIdx_aRGB);
        else bindAllocation(v, mExportVarIdx_aRGB);
    }
    public Allocation get_aRGB() {
        return mExportVar_aRGB;
    }
    private Allocation mExportVar_yuvBuffer;
    public void bind_yuvBuffer(Allocation v) {
        mExportVar_yuvBuffer = v;
        if (v == null) bindAllocation(null, mExportVarIdx_yuvBuffer);
        else bindAllocation(v, mExportVarIdx_yuvBuffer);
    }
    public Allocation get_yuvBuffer() {
        return mExportVar_yuvBuffer;
    }
    private Allocation mExportVar_uIndexArr;
    public void bind_uIndexArr(Allocation v) {
        mExportVar_uIndexArr = v;
        if (v == null) bindAllocation(null, mExportVarIdx_uIndexArr);
        else bindAllocation(v, mExportVarIdx_uIndexArr);
    }
    public Allocation get_uIndexArr() {
        return mExportVar_uIndexArr;
    }
    private Allocation mExportVar_uvIndexArr;
    public void bind_uvIndexArr(Allocation v) {
        mExportVar_uvIndexArr = v;
        if (v == null) bindAllocation(null, mExportVarIdx_uvIndexArr);
        else bindAllocation(v, mExportVarIdx_uvIndexArr);
    }
    public Allocation get_uvIndexArr() {
        return mExportVar_uvIndexArr;
    }
    private int mExportVar_width;
    /**
     * Sends the value to the script first, then caches it; get_width reads only the cached copy.
     */
    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }
    public int get_width() {
        return mExportVar_width;
    }
    /**
     * Gives a handle to the width global by its slot index, so it can be referred to outside
     * direct setter calls.
     */
    public FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }
    private int mExportVar_height;
    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }
    public int get_height() {
        return mExportVar_height;
    }
    public FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }
    private short mExportVar_sp;
    /**
     * Goes through a FieldPacker rather than an int setVar so the script receives exactly two
     * bytes for its 16-bit global.
     */
    public synchronized void set_sp(short v) {
        if (shortPacker != null) {
            // Rewinds the packer to offset 0; without this the second call's addI16 would write
            // past the 2-byte buffer.
            shortPacker.reset();
        } else {
            shortPacker = new FieldPacker(2);
        }
        shortPacker.addI16(v);
        setVar(mExportVarIdx_sp, shortPacker);
        mExportVar_sp = v;
    }
    public short get_sp() {
        return mExportVar_sp;
    }
    public FieldID getFieldID_sp() {
        return createFieldID(mExportVarIdx_sp, null);
    }
    private static final int mExportForEachIdx_root = 0;
    public KernelID getKernelID_root() {
        // Handle to the root kernel at forEach slot 0.
        return createKernelID(mExportForEachIdx_root, 1, null, null);
    }
    public void forEach_root(Allocation ain) {
        forEach_root(ain, null);
    }
    /**
     * Rejects any input whose element is not compatible with I32, so an allocation of 8-bit RGBA
     * elements throws RSRuntimeException before launch; no output allocation is passed to forEach.
     */
    public void forEach_root(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(int32Element)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_root, ain, null, null, sc);
    }
    /**
     * These indices must match the order of the script's exported globals; a wrong value binds or
     * sets a different variable.
     */
    private final static int mExportVarIdx_aRGB = 0;
    private final static int mExportVarIdx_yuvBuffer = 1;
    private final static int mExportVarIdx_uIndexArr = 2;
    private final static int mExportVarIdx_uvIndexArr = 3;
    private final static int mExportVarIdx_width = 4;
    private final static int mExportVarIdx_height = 5;
    private final static int mExportVarIdx_sp = 6;
}
