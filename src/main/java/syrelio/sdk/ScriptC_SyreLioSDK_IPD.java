/*
 * Wraps a RenderScript compute script loaded from a raw resource and mirrors its exported globals
 * in Java. Allocation globals are attached with bind_ methods and scalar or Allocation globals are
 * written with set_ methods. Each getter returns only the Java-side copy last passed in.
 * invoke_SetLutOffset hands six integers to a script function in one call. forEach_root runs the
 * root kernel over an I32 Allocation, so anything the kernel reads must be bound or set before
 * that launch.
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

public class ScriptC_SyreLioSDK_IPD extends ScriptC {
    private static final String __rs_resource_name = "thermappsdk_ipd";
    // Constructor
    public  ScriptC_SyreLioSDK_IPD(RenderScript rs) {
        // Looks up the raw resource by name in the application's own package. getIdentifier
        // returns 0 when no such resource exists, and the id is passed on unchanged to the
        // three-argument constructor.
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_SyreLioSDK_IPD(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __ALLOCATION = Element.ALLOCATION(rs);
        // The I32 element is kept for the input type check in forEach_root.
        __I32 = Element.I32(rs);
        // Zeroing these caches makes get_all_palette, get_palette_number and get_my_app return 0
        // before their setters first run. The other cached ints and references start at Java
        // defaults, 0 or null.
        mExportVar_all_palette = 0;
        mExportVar_palette_number = 0;
        mExportVar_my_app = 0;
    }

    private Element __ALLOCATION;
    private Element __I32;
    private FieldPacker __rs_fp_ALLOCATION;
    private FieldPacker __rs_fp_I32;
    /**
     * Each mExportVarIdx constant is the slot number the runtime uses to find one exported global.
     * Slots 0 to 14 must therefore stay distinct and in the script's export order, or a call
     * silently reaches a different global.
     */
    private final static int mExportVarIdx_after_hpf_data = 0;
    private Allocation mExportVar_after_hpf_data;
    /**
     * Attaches the Allocation to the script global by reference, so the script works on that
     * memory directly; null detaches it and clears the cache. The cache is assigned before
     * bindAllocation runs, so it changes even if the bind call throws.
     */
    public void bind_after_hpf_data(Allocation v) {
        mExportVar_after_hpf_data = v;
        if (v == null) bindAllocation(null, mExportVarIdx_after_hpf_data);
        else bindAllocation(v, mExportVarIdx_after_hpf_data);
    }

    /**
     * Returns the Java-side reference, not anything read back from the script.
     */
    public Allocation get_after_hpf_data() {
        return mExportVar_after_hpf_data;
    }

    private final static int mExportVarIdx_after_nucbpr_data = 1;
    private Allocation mExportVar_after_nucbpr_data;
    public void bind_after_nucbpr_data(Allocation v) {
        mExportVar_after_nucbpr_data = v;
        if (v == null) bindAllocation(null, mExportVarIdx_after_nucbpr_data);
        else bindAllocation(v, mExportVarIdx_after_nucbpr_data);
    }

    public Allocation get_after_nucbpr_data() {
        return mExportVar_after_nucbpr_data;
    }

    private final static int mExportVarIdx_bitmap = 2;
    private Allocation mExportVar_bitmap;
    /**
     * setVar writes the script first and only then is the cache updated, so a failing setVar
     * leaves get_bitmap reporting the previous Allocation. Being synchronized keeps the script
     * value and the cache in step when two threads set at once.
     */
    public synchronized void set_bitmap(Allocation v) {
        setVar(mExportVarIdx_bitmap, v);
        mExportVar_bitmap = v;
    }

    public Allocation get_bitmap() {
        return mExportVar_bitmap;
    }

    /**
     * The FieldID names this global by its slot, for APIs that take a Script.FieldID instead of a
     * direct set.
     */
    public Script.FieldID getFieldID_bitmap() {
        return createFieldID(mExportVarIdx_bitmap, null);
    }

    private final static int mExportVarIdx_palette = 3;
    private Allocation mExportVar_palette;
    public void bind_palette(Allocation v) {
        mExportVar_palette = v;
        if (v == null) bindAllocation(null, mExportVarIdx_palette);
        else bindAllocation(v, mExportVarIdx_palette);
    }

    public Allocation get_palette() {
        return mExportVar_palette;
    }

    private final static int mExportVarIdx_lut = 4;
    private Allocation mExportVar_lut;
    public void bind_lut(Allocation v) {
        mExportVar_lut = v;
        if (v == null) bindAllocation(null, mExportVarIdx_lut);
        else bindAllocation(v, mExportVarIdx_lut);
    }

    public Allocation get_lut() {
        return mExportVar_lut;
    }

    private final static int mExportVarIdx_lut_hpf = 5;
    private Allocation mExportVar_lut_hpf;
    public void bind_lut_hpf(Allocation v) {
        mExportVar_lut_hpf = v;
        if (v == null) bindAllocation(null, mExportVarIdx_lut_hpf);
        else bindAllocation(v, mExportVarIdx_lut_hpf);
    }

    public Allocation get_lut_hpf() {
        return mExportVar_lut_hpf;
    }

    private final static int mExportVarIdx_coloring_mode = 6;
    private int mExportVar_coloring_mode;
    public synchronized void set_coloring_mode(int v) {
        setVar(mExportVarIdx_coloring_mode, v);
        mExportVar_coloring_mode = v;
    }

    public int get_coloring_mode() {
        return mExportVar_coloring_mode;
    }

    public Script.FieldID getFieldID_coloring_mode() {
        return createFieldID(mExportVarIdx_coloring_mode, null);
    }

    private final static int mExportVarIdx_temperature_threshold = 7;
    private int mExportVar_temperature_threshold;
    public synchronized void set_temperature_threshold(int v) {
        setVar(mExportVarIdx_temperature_threshold, v);
        mExportVar_temperature_threshold = v;
    }

    public int get_temperature_threshold() {
        return mExportVar_temperature_threshold;
    }

    public Script.FieldID getFieldID_temperature_threshold() {
        return createFieldID(mExportVarIdx_temperature_threshold, null);
    }

    private final static int mExportVarIdx_i32_h = 8;
    private int mExportVar_i32_h;
    /**
     * invoke_SetLutOffset also receives a height and width but never touches these cached fields.
     * get_i32_h and get_i32_w therefore reflect only values passed to their own setters.
     */
    public synchronized void set_i32_h(int v) {
        setVar(mExportVarIdx_i32_h, v);
        mExportVar_i32_h = v;
    }

    public int get_i32_h() {
        return mExportVar_i32_h;
    }

    public Script.FieldID getFieldID_i32_h() {
        return createFieldID(mExportVarIdx_i32_h, null);
    }

    private final static int mExportVarIdx_i32_w = 9;
    private int mExportVar_i32_w;
    public synchronized void set_i32_w(int v) {
        setVar(mExportVarIdx_i32_w, v);
        mExportVar_i32_w = v;
    }

    public int get_i32_w() {
        return mExportVar_i32_w;
    }

    public Script.FieldID getFieldID_i32_w() {
        return createFieldID(mExportVarIdx_i32_w, null);
    }

    private final static int mExportVarIdx_all_palette = 10;
    private int mExportVar_all_palette;
    public synchronized void set_all_palette(int v) {
        setVar(mExportVarIdx_all_palette, v);
        mExportVar_all_palette = v;
    }

    public int get_all_palette() {
        return mExportVar_all_palette;
    }

    public Script.FieldID getFieldID_all_palette() {
        return createFieldID(mExportVarIdx_all_palette, null);
    }

    private final static int mExportVarIdx_palette_number = 11;
    private int mExportVar_palette_number;
    public synchronized void set_palette_number(int v) {
        setVar(mExportVarIdx_palette_number, v);
        mExportVar_palette_number = v;
    }

    public int get_palette_number() {
        return mExportVar_palette_number;
    }

    public Script.FieldID getFieldID_palette_number() {
        return createFieldID(mExportVarIdx_palette_number, null);
    }

    private final static int mExportVarIdx_my_app = 12;
    private int mExportVar_my_app;
    public synchronized void set_my_app(int v) {
        setVar(mExportVarIdx_my_app, v);
        mExportVar_my_app = v;
    }

    public int get_my_app() {
        return mExportVar_my_app;
    }

    public Script.FieldID getFieldID_my_app() {
        return createFieldID(mExportVarIdx_my_app, null);
    }

    private final static int mExportVarIdx_all_bitmaps_output = 13;
    private Allocation mExportVar_all_bitmaps_output;
    /**
     * all_bitmaps_output is written through setVar rather than bound, unlike all_palettes_holder
     * below; both routes still keep the reference in the Java cache.
     */
    public synchronized void set_all_bitmaps_output(Allocation v) {
        setVar(mExportVarIdx_all_bitmaps_output, v);
        mExportVar_all_bitmaps_output = v;
    }

    public Allocation get_all_bitmaps_output() {
        return mExportVar_all_bitmaps_output;
    }

    public Script.FieldID getFieldID_all_bitmaps_output() {
        return createFieldID(mExportVarIdx_all_bitmaps_output, null);
    }

    private final static int mExportVarIdx_all_palettes_holder = 14;
    private Allocation mExportVar_all_palettes_holder;
    public void bind_all_palettes_holder(Allocation v) {
        mExportVar_all_palettes_holder = v;
        if (v == null) bindAllocation(null, mExportVarIdx_all_palettes_holder);
        else bindAllocation(v, mExportVarIdx_all_palettes_holder);
    }

    public Allocation get_all_palettes_holder() {
        return mExportVar_all_palettes_holder;
    }

    private final static int mExportForEachIdx_root = 0;
    public Script.KernelID getKernelID_root() {
        // Kernel slot 0 with signature 1, an input-only kernel; the two null Elements add no input
        // or output element check to the KernelID.
        return createKernelID(mExportForEachIdx_root, 1, null, null);
    }

    /**
     * Runs the root kernel over every cell of ain with default launch options.
     */
    public void forEach_root(Allocation ain) {
        forEach_root(ain, null);
    }

    public void forEach_root(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        // No output Allocation and no user data are passed; a null sc covers the whole extent of
        // ain.
        forEach(mExportForEachIdx_root, ain, null, null, sc);
    }

    private final static int mExportFuncIdx_SetLutOffset = 0;
    /**
     * Packs six ints into one 24-byte buffer (6 × 4 bytes) in argument order and calls script
     * function slot 0, so the addI32 order must match the function's parameter order. A fresh
     * FieldPacker is built per call, so concurrent calls never share a buffer.
     */
    public void invoke_SetLutOffset(int offset, int coloring_mode_in, int temperature_threshold_in, int image_height_in, int image_width_in, int show_all) {
        FieldPacker SetLutOffset_fp = new FieldPacker(24);
        SetLutOffset_fp.addI32(offset);
        SetLutOffset_fp.addI32(coloring_mode_in);
        SetLutOffset_fp.addI32(temperature_threshold_in);
        SetLutOffset_fp.addI32(image_height_in);
        SetLutOffset_fp.addI32(image_width_in);
        SetLutOffset_fp.addI32(show_all);
        invoke(mExportFuncIdx_SetLutOffset, SetLutOffset_fp);
    }

}
