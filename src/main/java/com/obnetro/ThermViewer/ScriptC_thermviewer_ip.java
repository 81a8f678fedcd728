/*
 * Wraps a compiled RenderScript program so Java code can write its globals, attach buffers to its
 * pointer globals, launch its kernels and call its invokable functions. Each exported global has a
 * fixed slot index. set_ methods push a value through setVar under that index and cache it, get_
 * methods return only that Java-side cache, and getFieldID_ methods return a handle for the same
 * slot. bind_ methods attach an Allocation, forEach_ methods check the input element type before
 * launching a kernel, and invoke_ methods pack arguments into a FieldPacker.
 */
package com.obnetro.ThermViewer;

import android.content.res.Resources;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.FieldPacker;
import android.support.v8.renderscript.RSRuntimeException;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.Script;
import android.support.v8.renderscript.ScriptC;

/**
 * ScriptC supplies setVar, bindAllocation, forEach, invoke and the handle factories; all of them
 * address the script by the integer indices declared in this class.
 */
@SuppressWarnings({"CheckReturnValue", "EmptyCatchBlock", "PMD.ExcessivePublicCount", "PMD.SwitchStmtsShouldHaveDefault", "PMD.SwitchDensity"})
public class ScriptC_thermviewer_ip extends ScriptC {
    // Base name of the raw resource that holds the compiled script; the one-argument constructor
    // looks it up in the application's own package.
    private static final String __rs_resource_name = "thermviewer_ip";
    // Constructor
    public  ScriptC_thermviewer_ip(RenderScript rs) {
        // Resolves the resource id at run time with getIdentifier, which returns 0 when the
        // package has no raw resource of that name.
        this(rs,
             rs.getApplicationContext().getResources(),
             rs.getApplicationContext().getResources().getIdentifier(
             __rs_resource_name, "raw",
             rs.getApplicationContext().getPackageName()));
    }

    // Loads the script from the given resource, then builds the Element descriptors that the array
    // setters and kernel launchers compare against or pass to setVar.
    public  ScriptC_thermviewer_ip(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __I32 = Element.I32(rs);
        __F32 = Element.F32(rs);
        __SCRIPT = Element.SCRIPT(rs);
        __ALLOCATION = Element.ALLOCATION(rs);
        // Initial values of the script globals
        mExportVar_IC_MODE = 0;
        // These assignments only seed the Java-side caches and send nothing through setVar. Until
        // a setter is called, get_ methods report these defaults; for example get_width() returns
        // 384 and get_height() returns 288.
        mExportVar_clear_ripples = 0;
        mExportVar_width = 384;
        mExportVar_height = 288;
        mExportVar_Flip = 0;
        mExportVar_compress = 0;
        mExportVar_radius = 1;
        mExportVar_aprec = 7;
        mExportVar_zprec = 5;
        mExportVar_gray = 0;
        mExportVar_yuvType = 81938;
        mExportVar_yuvLen = 0;
        mExportVar_yuvMapTrue = 0;
    }

    // Slot 0 of the script's exported variables. Every mExportVarIdx_ constant must match the
    // script's order of exported globals, otherwise values land in the wrong variable.
    private final static int mExportVarIdx_histo = 0;
    private int[] mExportVar_histo;
    // Packs exactly 256 ints of 4 bytes each into a 1024-byte buffer and sends them as a
    // one-dimensional I32 array. Entries past index 255 are ignored. A shorter array throws
    // ArrayIndexOutOfBoundsException during packing, after the cache field has already been
    // replaced and before setVar runs.
    public synchronized void set_histo(int[] v) {
        mExportVar_histo = v;
        FieldPacker fp = new FieldPacker(1024);
        for (int ct1 = 0; ct1 < 256; ct1++) {
            fp.addI32(v[ct1]);
        }
        // The dimension array gives setVar the element count, so the script receives a 256-element
        // array rather than a single value.
        int[] __dimArr = new int[1];
        __dimArr[0] = 256;
        setVar(mExportVarIdx_histo, fp, __I32, __dimArr);
    }

    // Returns the same array reference last passed to set_histo, not data read back from the
    // script; later edits to that array reach the script only through another set_histo call.
    public int[] get_histo() {
        return mExportVar_histo;
    }

    // Returns a handle to this global's slot for RenderScript APIs that take a Script.FieldID.
    public Script.FieldID getFieldID_histo() {
        return createFieldID(mExportVarIdx_histo, null);
    }

    private final static int mExportVarIdx_remapArray = 1;
    private float[] mExportVar_remapArray;
    // Same packing as set_histo but with 32-bit floats: 256 values, 1024 bytes, F32 elements; an
    // array with fewer than 256 entries throws before setVar runs.
    public synchronized void set_remapArray(float[] v) {
        mExportVar_remapArray = v;
        FieldPacker fp = new FieldPacker(1024);
        for (int ct1 = 0; ct1 < 256; ct1++) {
            fp.addF32(v[ct1]);
        }
        int[] __dimArr = new int[1];
        __dimArr[0] = 256;
        setVar(mExportVarIdx_remapArray, fp, __F32, __dimArr);
    }

    public float[] get_remapArray() {
        return mExportVar_remapArray;
    }

    public Script.FieldID getFieldID_remapArray() {
        return createFieldID(mExportVarIdx_remapArray, null);
    }

    private final static int mExportVarIdx_size = 2;
    private int mExportVar_size;
    // Scalar setters push the value first and cache it second, so if setVar throws, the cached
    // value keeps its previous state.
    public synchronized void set_size(int v) {
        setVar(mExportVarIdx_size, v);
        mExportVar_size = v;
    }

    public int get_size() {
        return mExportVar_size;
    }

    public Script.FieldID getFieldID_size() {
        return createFieldID(mExportVarIdx_size, null);
    }

    private final static int mExportVarIdx_gScript = 3;
    private Script mExportVar_gScript;
    // Script-typed global: setVar passes the Script object to the runtime, and the field keeps the
    // same reference for get_gScript.
    public synchronized void set_gScript(Script v) {
        setVar(mExportVarIdx_gScript, v);
        mExportVar_gScript = v;
    }

    public Script get_gScript() {
        return mExportVar_gScript;
    }

    public Script.FieldID getFieldID_gScript() {
        return createFieldID(mExportVarIdx_gScript, null);
    }

    private final static int mExportVarIdx_allocation_row = 4;
    private Allocation mExportVar_allocation_row;
    // Allocation-typed global that is set by value through setVar, unlike the pixels and yuv
    // buffers further down, which are attached with bindAllocation.
    public synchronized void set_allocation_row(Allocation v) {
        setVar(mExportVarIdx_allocation_row, v);
        mExportVar_allocation_row = v;
    }

    public Allocation get_allocation_row() {
        return mExportVar_allocation_row;
    }

    public Script.FieldID getFieldID_allocation_row() {
        return createFieldID(mExportVarIdx_allocation_row, null);
    }

    private final static int mExportVarIdx_allocation_col = 5;
    private Allocation mExportVar_allocation_col;
    public synchronized void set_allocation_col(Allocation v) {
        setVar(mExportVarIdx_allocation_col, v);
        mExportVar_allocation_col = v;
    }

    public Allocation get_allocation_col() {
        return mExportVar_allocation_col;
    }

    public Script.FieldID getFieldID_allocation_col() {
        return createFieldID(mExportVarIdx_allocation_col, null);
    }

    private final static int mExportVarIdx_IC_MODE = 6;
    private int mExportVar_IC_MODE;
    public synchronized void set_IC_MODE(int v) {
        setVar(mExportVarIdx_IC_MODE, v);
        mExportVar_IC_MODE = v;
    }

    public int get_IC_MODE() {
        return mExportVar_IC_MODE;
    }

    public Script.FieldID getFieldID_IC_MODE() {
        return createFieldID(mExportVarIdx_IC_MODE, null);
    }

    private final static int mExportVarIdx_clear_ripples = 7;
    private int mExportVar_clear_ripples;
    public synchronized void set_clear_ripples(int v) {
        setVar(mExportVarIdx_clear_ripples, v);
        mExportVar_clear_ripples = v;
    }

    public int get_clear_ripples() {
        return mExportVar_clear_ripples;
    }

    public Script.FieldID getFieldID_clear_ripples() {
        return createFieldID(mExportVarIdx_clear_ripples, null);
    }

    private final static int mExportVarIdx_width = 8;
    private int mExportVar_width;
    // Changing width or height only updates the script globals. The Allocations bound below are
    // not resized here, so keeping their sizes consistent is up to the caller.
    public synchronized void set_width(int v) {
        setVar(mExportVarIdx_width, v);
        mExportVar_width = v;
    }

    public int get_width() {
        return mExportVar_width;
    }

    public Script.FieldID getFieldID_width() {
        return createFieldID(mExportVarIdx_width, null);
    }

    private final static int mExportVarIdx_height = 9;
    private int mExportVar_height;
    public synchronized void set_height(int v) {
        setVar(mExportVarIdx_height, v);
        mExportVar_height = v;
    }

    public int get_height() {
        return mExportVar_height;
    }

    public Script.FieldID getFieldID_height() {
        return createFieldID(mExportVarIdx_height, null);
    }

    private final static int mExportVarIdx_Flip = 10;
    private int mExportVar_Flip;
    public synchronized void set_Flip(int v) {
        setVar(mExportVarIdx_Flip, v);
        mExportVar_Flip = v;
    }

    public int get_Flip() {
        return mExportVar_Flip;
    }

    public Script.FieldID getFieldID_Flip() {
        return createFieldID(mExportVarIdx_Flip, null);
    }

    private final static int mExportVarIdx_compress = 11;
    private int mExportVar_compress;
    public synchronized void set_compress(int v) {
        setVar(mExportVarIdx_compress, v);
        mExportVar_compress = v;
    }

    public int get_compress() {
        return mExportVar_compress;
    }

    public Script.FieldID getFieldID_compress() {
        return createFieldID(mExportVarIdx_compress, null);
    }

    private final static int mExportVarIdx_radius = 12;
    private int mExportVar_radius;
    public synchronized void set_radius(int v) {
        setVar(mExportVarIdx_radius, v);
        mExportVar_radius = v;
    }

    public int get_radius() {
        return mExportVar_radius;
    }

    public Script.FieldID getFieldID_radius() {
        return createFieldID(mExportVarIdx_radius, null);
    }

    private final static int mExportVarIdx_aprec = 13;
    private int mExportVar_aprec;
    public synchronized void set_aprec(int v) {
        setVar(mExportVarIdx_aprec, v);
        mExportVar_aprec = v;
    }

    public int get_aprec() {
        return mExportVar_aprec;
    }

    public Script.FieldID getFieldID_aprec() {
        return createFieldID(mExportVarIdx_aprec, null);
    }

    private final static int mExportVarIdx_zprec = 14;
    private int mExportVar_zprec;
    public synchronized void set_zprec(int v) {
        setVar(mExportVarIdx_zprec, v);
        mExportVar_zprec = v;
    }

    public int get_zprec() {
        return mExportVar_zprec;
    }

    public Script.FieldID getFieldID_zprec() {
        return createFieldID(mExportVarIdx_zprec, null);
    }

    private final static int mExportVarIdx_pixels0 = 15;
    private Allocation mExportVar_pixels0;
    // Binds the Allocation to the script's pointer global in slot 15, so script code can access
    // its elements directly. The reference is cached first, and a null argument is passed on to
    // bindAllocation as null. Unlike the set_ methods, the bind_ methods are not synchronized.
    public void bind_pixels0(Allocation v) {
        mExportVar_pixels0 = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixels0);
        else bindAllocation(v, mExportVarIdx_pixels0);
    }

    // Returns the cached Allocation, or null if nothing has been bound yet.
    public Allocation get_pixels0() {
        return mExportVar_pixels0;
    }

    private final static int mExportVarIdx_pixels1 = 16;
    private Allocation mExportVar_pixels1;
    public void bind_pixels1(Allocation v) {
        mExportVar_pixels1 = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixels1);
        else bindAllocation(v, mExportVarIdx_pixels1);
    }

    public Allocation get_pixels1() {
        return mExportVar_pixels1;
    }

    private final static int mExportVarIdx_pixels2 = 17;
    private Allocation mExportVar_pixels2;
    public void bind_pixels2(Allocation v) {
        mExportVar_pixels2 = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixels2);
        else bindAllocation(v, mExportVarIdx_pixels2);
    }

    public Allocation get_pixels2() {
        return mExportVar_pixels2;
    }

    private final static int mExportVarIdx_pixels3 = 18;
    private Allocation mExportVar_pixels3;
    public void bind_pixels3(Allocation v) {
        mExportVar_pixels3 = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixels3);
        else bindAllocation(v, mExportVarIdx_pixels3);
    }

    public Allocation get_pixels3() {
        return mExportVar_pixels3;
    }

    private final static int mExportVarIdx_pixelsSP = 19;
    private Allocation mExportVar_pixelsSP;
    // Same binding pattern as bind_pixels0, for slot 19; each bind_ method addresses its own slot,
    // so the buffers can be bound in any order.
    public void bind_pixelsSP(Allocation v) {
        mExportVar_pixelsSP = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixelsSP);
        else bindAllocation(v, mExportVarIdx_pixelsSP);
    }

    public Allocation get_pixelsSP() {
        return mExportVar_pixelsSP;
    }

    private final static int mExportVarIdx_pixelsIC = 20;
    private Allocation mExportVar_pixelsIC;
    public void bind_pixelsIC(Allocation v) {
        mExportVar_pixelsIC = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixelsIC);
        else bindAllocation(v, mExportVarIdx_pixelsIC);
    }

    public Allocation get_pixelsIC() {
        return mExportVar_pixelsIC;
    }

    private final static int mExportVarIdx_pixelsRI = 21;
    private Allocation mExportVar_pixelsRI;
    public void bind_pixelsRI(Allocation v) {
        mExportVar_pixelsRI = v;
        if (v == null) bindAllocation(null, mExportVarIdx_pixelsRI);
        else bindAllocation(v, mExportVarIdx_pixelsRI);
    }

    public Allocation get_pixelsRI() {
        return mExportVar_pixelsRI;
    }

    private final static int mExportVarIdx_gray = 22;
    private int mExportVar_gray;
    public synchronized void set_gray(int v) {
        setVar(mExportVarIdx_gray, v);
        mExportVar_gray = v;
    }

    public int get_gray() {
        return mExportVar_gray;
    }

    public Script.FieldID getFieldID_gray() {
        return createFieldID(mExportVarIdx_gray, null);
    }

    private final static int mExportVarIdx_argbData = 23;
    private Allocation mExportVar_argbData;
    public void bind_argbData(Allocation v) {
        mExportVar_argbData = v;
        if (v == null) bindAllocation(null, mExportVarIdx_argbData);
        else bindAllocation(v, mExportVarIdx_argbData);
    }

    public Allocation get_argbData() {
        return mExportVar_argbData;
    }

    private final static int mExportVarIdx_yuvData = 24;
    private Allocation mExportVar_yuvData;
    // Binds the yuv input buffer in slot 24; yuvLen and yuvType are separate scalar globals and
    // are not derived from this Allocation.
    public void bind_yuvData(Allocation v) {
        mExportVar_yuvData = v;
        if (v == null) bindAllocation(null, mExportVarIdx_yuvData);
        else bindAllocation(v, mExportVarIdx_yuvData);
    }

    public Allocation get_yuvData() {
        return mExportVar_yuvData;
    }

    private final static int mExportVarIdx_yuvMap = 25;
    private Allocation mExportVar_yuvMap;
    public void bind_yuvMap(Allocation v) {
        mExportVar_yuvMap = v;
        if (v == null) bindAllocation(null, mExportVarIdx_yuvMap);
        else bindAllocation(v, mExportVarIdx_yuvMap);
    }

    public Allocation get_yuvMap() {
        return mExportVar_yuvMap;
    }

    private final static int mExportVarIdx_yuvType = 26;
    private int mExportVar_yuvType;
    // The value is forwarded unchanged; the constructor's default exists only in the Java cache
    // until this setter is called.
    public synchronized void set_yuvType(int v) {
        setVar(mExportVarIdx_yuvType, v);
        mExportVar_yuvType = v;
    }

    public int get_yuvType() {
        return mExportVar_yuvType;
    }

    public Script.FieldID getFieldID_yuvType() {
        return createFieldID(mExportVarIdx_yuvType, null);
    }

    private final static int mExportVarIdx_yuvLen = 27;
    private int mExportVar_yuvLen;
    public synchronized void set_yuvLen(int v) {
        setVar(mExportVarIdx_yuvLen, v);
        mExportVar_yuvLen = v;
    }

    public int get_yuvLen() {
        return mExportVar_yuvLen;
    }

    public Script.FieldID getFieldID_yuvLen() {
        return createFieldID(mExportVarIdx_yuvLen, null);
    }

    private final static int mExportVarIdx_yuvMapTrue = 28;
    private int mExportVar_yuvMapTrue;
    public synchronized void set_yuvMapTrue(int v) {
        setVar(mExportVarIdx_yuvMapTrue, v);
        mExportVar_yuvMapTrue = v;
    }

    public int get_yuvMapTrue() {
        return mExportVar_yuvMapTrue;
    }

    public Script.FieldID getFieldID_yuvMapTrue() {
        return createFieldID(mExportVarIdx_yuvMapTrue, null);
    }

    private final static int mExportForEachIdx_horizontal = 1;
    public Script.KernelID getKernelID_horizontal() {
        // Returns a KernelID handle for this kernel slot, for use where RenderScript takes a
        // Script.KernelID; the slot number must match the script's kernel order.
        return createKernelID(mExportForEachIdx_horizontal, 33, null, null);
    }

    // Launches over the whole input Allocation by passing null launch options.
    public void forEach_horizontal(Allocation ain) {
        forEach_horizontal(ain, null);
    }

    // Throws RSRuntimeException unless the input's element is compatible with a 32-bit signed int.
    // The launch passes no output Allocation, so the kernel returns nothing through an output
    // buffer.
    public void forEach_horizontal(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_horizontal, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_HpfLut = 2;
    public Script.KernelID getKernelID_HpfLut() {
        return createKernelID(mExportForEachIdx_HpfLut, 33, null, null);
    }

    public void forEach_HpfLut(Allocation ain) {
        forEach_HpfLut(ain, null);
    }

    // Same I32 check and input-only launch as forEach_horizontal; LaunchOptions can limit the
    // launch to a range of cells instead of the whole input.
    public void forEach_HpfLut(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_HpfLut, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_sharpen = 3;
    public Script.KernelID getKernelID_sharpen() {
        return createKernelID(mExportForEachIdx_sharpen, 33, null, null);
    }

    public void forEach_sharpen(Allocation ain) {
        forEach_sharpen(ain, null);
    }

    // Same I32 check and input-only launch, on kernel slot 3.
    public void forEach_sharpen(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_sharpen, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_alignment = 4;
    public Script.KernelID getKernelID_alignment() {
        return createKernelID(mExportForEachIdx_alignment, 33, null, null);
    }

    public void forEach_alignment(Allocation ain) {
        forEach_alignment(ain, null);
    }

    public void forEach_alignment(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_alignment, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_BicubicInterpolation = 5;
    public Script.KernelID getKernelID_BicubicInterpolation() {
        return createKernelID(mExportForEachIdx_BicubicInterpolation, 33, null, null);
    }

    public void forEach_BicubicInterpolation(Allocation ain) {
        forEach_BicubicInterpolation(ain, null);
    }

    // Same I32 check and input-only launch, on kernel slot 5; an input with another element type
    // fails before any script work starts.
    public void forEach_BicubicInterpolation(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_BicubicInterpolation, ain, null, null, sc);
    }

    private final static int mExportForEachIdx_argb2yuv = 6;
    public Script.KernelID getKernelID_argb2yuv() {
        return createKernelID(mExportForEachIdx_argb2yuv, 33, null, null);
    }

    public void forEach_argb2yuv(Allocation ain) {
        forEach_argb2yuv(ain, null);
    }

    // Same I32 check and input-only launch, on kernel slot 6.
    public void forEach_argb2yuv(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_argb2yuv, ain, null, null, sc);
    }

    private final static int mExportFuncIdx__pixels = 0;
    // Packs i and then len into an 8-byte buffer. FieldPacker writes the values in sequence, so
    // this order must match the order of the script function's parameters.
    public void invoke__pixels(int i, int len) {
        FieldPacker _pixels_fp = new FieldPacker(4 + 4);
        _pixels_fp.addI32(i);
        _pixels_fp.addI32(len);
        invoke(mExportFuncIdx__pixels, _pixels_fp);
    }

    private final static int mExportFuncIdx_intAlpha = 1;
    // Sends one 4-byte int as the only argument of the script function in slot 1.
    public void invoke_intAlpha(int a) {
        FieldPacker intAlpha_fp = new FieldPacker(4);
        intAlpha_fp.addI32(a);
        invoke(mExportFuncIdx_intAlpha, intAlpha_fp);
    }

    private final static int mExportFuncIdx_searchMinMax = 2;
    // Sends one 4-byte int as the only argument of the script function in slot 2.
    public void invoke_searchMinMax(int m) {
        FieldPacker searchMinMax_fp = new FieldPacker(4);
        searchMinMax_fp.addI32(m);
        invoke(mExportFuncIdx_searchMinMax, searchMinMax_fp);
    }

    private FieldPacker __rs_fp_I32;
    private FieldPacker __rs_fp_F32;
    private FieldPacker __rs_fp_SCRIPT;
    private FieldPacker __rs_fp_ALLOCATION;
    // Element descriptors built once in the constructor. __I32 is the type every forEach_ input is
    // checked against, and __I32 and __F32 describe the packed arrays sent by set_histo and
    // set_remapArray.
    private Element __I32;
    private Element __F32;
    private Element __SCRIPT;
    private Element __ALLOCATION;
}
