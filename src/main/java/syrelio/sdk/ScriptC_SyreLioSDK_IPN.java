/*
 * Wraps a second RenderScript compute script and mirrors its exported globals in Java. Slots 0 to
 * 12 are Allocations attached with bind_ methods, and slots 13 to 28 are float, int and short
 * values written with set_ methods. Getters return only the Java copy last passed in. The short
 * setters reuse one 2-byte FieldPacker, and every set_ method is synchronized on the instance,
 * which serializes use of that packer. forEach_root launches the root kernel over an I32
 * Allocation, so the bound Allocations and scalar globals must be in place before each launch.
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

public class ScriptC_SyreLioSDK_IPN extends ScriptC {
    private static final String __rs_resource_name = "thermappsdk_ipn";
    // Constructor
    public  ScriptC_SyreLioSDK_IPN(RenderScript rs) {
        // Finds the raw resource by name in the application package; getIdentifier yields 0 when
        // it is absent, and that id is passed straight to the next constructor.
        this(rs,
            rs.getApplicationContext().getResources(),
            rs.getApplicationContext().getResources().getIdentifier(
                __rs_resource_name, "raw",
                rs.getApplicationContext().getPackageName()));
    }

    public  ScriptC_SyreLioSDK_IPN(RenderScript rs, Resources resources, int id) {
        super(rs, resources, id);
        __F32 = Element.F32(rs);
        __I16 = Element.I16(rs);
        // Only offset and TDFadap_Th get explicit cache values here. get_offset returns 0 and
        // get_TDFadap_Th returns 16.0f until their setters run, while the other float and short
        // caches start at Java's 0.
        mExportVar_offset = 0;
        // I32 is the element forEach_root checks its input against.
        __I32 = Element.I32(rs);
        mExportVar_TDFadap_Th = 16.0f;
    }

    private Element __F32;
    private Element __I16;
    private Element __I32;
    private FieldPacker __rs_fp_F32;
    /**
     * Starts null and is created on first use by whichever short setter runs first. Float and int
     * setters use setVar overloads that need no packer.
     */
    private FieldPacker __rs_fp_I16;
    private FieldPacker __rs_fp_I32;
    /**
     * Each slot number must equal the script's export index for that global; a mismatch binds or
     * writes the wrong variable without any error.
     */
    private final static int mExportVarIdx_square_nuc = 0;
    private Allocation mExportVar_square_nuc;
    /**
     * bindAllocation gives the script a reference to this Allocation, so later changes to its
     * contents are seen by the kernel without binding again. Passing null unbinds the slot and
     * nulls the cache.
     */
    public void bind_square_nuc(Allocation v) {
        mExportVar_square_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_square_nuc);
        else bindAllocation(v, mExportVarIdx_square_nuc);
    }

    /**
     * Returns the cached reference only; nothing is queried from the script.
     */
    public Allocation get_square_nuc() {
        return mExportVar_square_nuc;
    }

    private final static int mExportVarIdx_linear_nuc = 1;
    private Allocation mExportVar_linear_nuc;
    public void bind_linear_nuc(Allocation v) {
        mExportVar_linear_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_linear_nuc);
        else bindAllocation(v, mExportVarIdx_linear_nuc);
    }

    public Allocation get_linear_nuc() {
        return mExportVar_linear_nuc;
    }

    private final static int mExportVarIdx_offset_nuc = 2;
    private Allocation mExportVar_offset_nuc;
    public void bind_offset_nuc(Allocation v) {
        mExportVar_offset_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_offset_nuc);
        else bindAllocation(v, mExportVarIdx_offset_nuc);
    }

    public Allocation get_offset_nuc() {
        return mExportVar_offset_nuc;
    }

    private final static int mExportVarIdx_tfpa_nuc = 3;
    private Allocation mExportVar_tfpa_nuc;
    public void bind_tfpa_nuc(Allocation v) {
        mExportVar_tfpa_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tfpa_nuc);
        else bindAllocation(v, mExportVarIdx_tfpa_nuc);
    }

    public Allocation get_tfpa_nuc() {
        return mExportVar_tfpa_nuc;
    }

    private final static int mExportVarIdx_tfpa_sq_nuc = 4;
    private Allocation mExportVar_tfpa_sq_nuc;
    public void bind_tfpa_sq_nuc(Allocation v) {
        mExportVar_tfpa_sq_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tfpa_sq_nuc);
        else bindAllocation(v, mExportVarIdx_tfpa_sq_nuc);
    }

    public Allocation get_tfpa_sq_nuc() {
        return mExportVar_tfpa_sq_nuc;
    }

    private final static int mExportVarIdx_tfpa_X_pix_nuc = 5;
    private Allocation mExportVar_tfpa_X_pix_nuc;
    public void bind_tfpa_X_pix_nuc(Allocation v) {
        mExportVar_tfpa_X_pix_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_tfpa_X_pix_nuc);
        else bindAllocation(v, mExportVarIdx_tfpa_X_pix_nuc);
    }

    public Allocation get_tfpa_X_pix_nuc() {
        return mExportVar_tfpa_X_pix_nuc;
    }

    private final static int mExportVarIdx_vgsk_nuc = 6;
    private Allocation mExportVar_vgsk_nuc;
    public void bind_vgsk_nuc(Allocation v) {
        mExportVar_vgsk_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_vgsk_nuc);
        else bindAllocation(v, mExportVarIdx_vgsk_nuc);
    }

    public Allocation get_vgsk_nuc() {
        return mExportVar_vgsk_nuc;
    }

    private final static int mExportVarIdx_vgsk_sq_nuc = 7;
    private Allocation mExportVar_vgsk_sq_nuc;
    public void bind_vgsk_sq_nuc(Allocation v) {
        mExportVar_vgsk_sq_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_vgsk_sq_nuc);
        else bindAllocation(v, mExportVarIdx_vgsk_sq_nuc);
    }

    public Allocation get_vgsk_sq_nuc() {
        return mExportVar_vgsk_sq_nuc;
    }

    private final static int mExportVarIdx_vgsk_X_pix_nuc = 8;
    private Allocation mExportVar_vgsk_X_pix_nuc;
    public void bind_vgsk_X_pix_nuc(Allocation v) {
        mExportVar_vgsk_X_pix_nuc = v;
        if (v == null) bindAllocation(null, mExportVarIdx_vgsk_X_pix_nuc);
        else bindAllocation(v, mExportVarIdx_vgsk_X_pix_nuc);
    }

    public Allocation get_vgsk_X_pix_nuc() {
        return mExportVar_vgsk_X_pix_nuc;
    }

    /**
     * Like the other Allocation globals, binding shares the memory instead of copying it, so the
     * Allocation has to stay alive and filled while kernels run.
     */
    private final static int mExportVarIdx_delta_t_therm_tfpa = 9;
    private Allocation mExportVar_delta_t_therm_tfpa;
    public void bind_delta_t_therm_tfpa(Allocation v) {
        mExportVar_delta_t_therm_tfpa = v;
        if (v == null) bindAllocation(null, mExportVarIdx_delta_t_therm_tfpa);
        else bindAllocation(v, mExportVarIdx_delta_t_therm_tfpa);
    }

    public Allocation get_delta_t_therm_tfpa() {
        return mExportVar_delta_t_therm_tfpa;
    }

    private final static int mExportVarIdx_transient_offset = 10;
    private Allocation mExportVar_transient_offset;
    public void bind_transient_offset(Allocation v) {
        mExportVar_transient_offset = v;
        if (v == null) bindAllocation(null, mExportVarIdx_transient_offset);
        else bindAllocation(v, mExportVarIdx_transient_offset);
    }

    public Allocation get_transient_offset() {
        return mExportVar_transient_offset;
    }

    private final static int mExportVarIdx_after_nuc_data = 11;
    private Allocation mExportVar_after_nuc_data;
    public void bind_after_nuc_data(Allocation v) {
        mExportVar_after_nuc_data = v;
        if (v == null) bindAllocation(null, mExportVarIdx_after_nuc_data);
        else bindAllocation(v, mExportVarIdx_after_nuc_data);
    }

    public Allocation get_after_nuc_data() {
        return mExportVar_after_nuc_data;
    }

    /**
     * raw_data is a bound global, separate from the ain argument of forEach_root; the two may or
     * may not be the same Allocation.
     */
    private final static int mExportVarIdx_raw_data = 12;
    private Allocation mExportVar_raw_data;
    public void bind_raw_data(Allocation v) {
        mExportVar_raw_data = v;
        if (v == null) bindAllocation(null, mExportVarIdx_raw_data);
        else bindAllocation(v, mExportVarIdx_raw_data);
    }

    public Allocation get_raw_data() {
        return mExportVar_raw_data;
    }

    private final static int mExportVarIdx_Tfpa = 13;
    private float mExportVar_Tfpa;
    /**
     * Floats go straight to setVar(int, float), which writes the 4-byte value itself, and the
     * cache is updated only after setVar returns.
     */
    public synchronized void set_Tfpa(float v) {
        setVar(mExportVarIdx_Tfpa, v);
        mExportVar_Tfpa = v;
    }

    public float get_Tfpa() {
        return mExportVar_Tfpa;
    }

    public Script.FieldID getFieldID_Tfpa() {
        return createFieldID(mExportVarIdx_Tfpa, null);
    }

    private final static int mExportVarIdx_Vgsk = 14;
    private float mExportVar_Vgsk;
    public synchronized void set_Vgsk(float v) {
        setVar(mExportVarIdx_Vgsk, v);
        mExportVar_Vgsk = v;
    }

    public float get_Vgsk() {
        return mExportVar_Vgsk;
    }

    public Script.FieldID getFieldID_Vgsk() {
        return createFieldID(mExportVarIdx_Vgsk, null);
    }

    /**
     * Setting Tfpa leaves TfpaSQ and its cache unchanged; each has its own slot and setter, and
     * the same holds for Vgsk and VgskSQ.
     */
    private final static int mExportVarIdx_TfpaSQ = 15;
    private float mExportVar_TfpaSQ;
    public synchronized void set_TfpaSQ(float v) {
        setVar(mExportVarIdx_TfpaSQ, v);
        mExportVar_TfpaSQ = v;
    }

    public float get_TfpaSQ() {
        return mExportVar_TfpaSQ;
    }

    public Script.FieldID getFieldID_TfpaSQ() {
        return createFieldID(mExportVarIdx_TfpaSQ, null);
    }

    private final static int mExportVarIdx_VgskSQ = 16;
    private float mExportVar_VgskSQ;
    public synchronized void set_VgskSQ(float v) {
        setVar(mExportVarIdx_VgskSQ, v);
        mExportVar_VgskSQ = v;
    }

    public float get_VgskSQ() {
        return mExportVar_VgskSQ;
    }

    public Script.FieldID getFieldID_VgskSQ() {
        return createFieldID(mExportVarIdx_VgskSQ, null);
    }

    private final static int mExportVarIdx_DeltaT = 17;
    private float mExportVar_DeltaT;
    public synchronized void set_DeltaT(float v) {
        setVar(mExportVarIdx_DeltaT, v);
        mExportVar_DeltaT = v;
    }

    public float get_DeltaT() {
        return mExportVar_DeltaT;
    }

    public Script.FieldID getFieldID_DeltaT() {
        return createFieldID(mExportVarIdx_DeltaT, null);
    }

    /**
     * The five DistParam globals occupy slots 18 to 22 and are written one call each; no setter
     * writes them together.
     */
    private final static int mExportVarIdx_DistParam1 = 18;
    private float mExportVar_DistParam1;
    public synchronized void set_DistParam1(float v) {
        setVar(mExportVarIdx_DistParam1, v);
        mExportVar_DistParam1 = v;
    }

    public float get_DistParam1() {
        return mExportVar_DistParam1;
    }

    public Script.FieldID getFieldID_DistParam1() {
        return createFieldID(mExportVarIdx_DistParam1, null);
    }

    private final static int mExportVarIdx_DistParam2 = 19;
    private float mExportVar_DistParam2;
    public synchronized void set_DistParam2(float v) {
        setVar(mExportVarIdx_DistParam2, v);
        mExportVar_DistParam2 = v;
    }

    public float get_DistParam2() {
        return mExportVar_DistParam2;
    }

    public Script.FieldID getFieldID_DistParam2() {
        return createFieldID(mExportVarIdx_DistParam2, null);
    }

    private final static int mExportVarIdx_DistParam3 = 20;
    private float mExportVar_DistParam3;
    public synchronized void set_DistParam3(float v) {
        setVar(mExportVarIdx_DistParam3, v);
        mExportVar_DistParam3 = v;
    }

    public float get_DistParam3() {
        return mExportVar_DistParam3;
    }

    public Script.FieldID getFieldID_DistParam3() {
        return createFieldID(mExportVarIdx_DistParam3, null);
    }

    private final static int mExportVarIdx_DistParam4 = 21;
    private float mExportVar_DistParam4;
    public synchronized void set_DistParam4(float v) {
        setVar(mExportVarIdx_DistParam4, v);
        mExportVar_DistParam4 = v;
    }

    public float get_DistParam4() {
        return mExportVar_DistParam4;
    }

    public Script.FieldID getFieldID_DistParam4() {
        return createFieldID(mExportVarIdx_DistParam4, null);
    }

    private final static int mExportVarIdx_DistParam5 = 22;
    private float mExportVar_DistParam5;
    public synchronized void set_DistParam5(float v) {
        setVar(mExportVarIdx_DistParam5, v);
        mExportVar_DistParam5 = v;
    }

    public float get_DistParam5() {
        return mExportVar_DistParam5;
    }

    public Script.FieldID getFieldID_DistParam5() {
        return createFieldID(mExportVarIdx_DistParam5, null);
    }

    private final static int mExportVarIdx_Comp_en = 23;
    private short mExportVar_Comp_en;
    /**
     * Script.setVar has no short overload, so the value goes through the shared 2-byte packer:
     * reset it if it exists, otherwise allocate it, add one I16, then hand the packer to setVar.
     * Because the packer is shared with three other setters, dropping synchronized would let one
     * call reset the buffer before another call's setVar reads it.
     */
    public synchronized void set_Comp_en(short v) {
        if (__rs_fp_I16!= null) {
            __rs_fp_I16.reset();
        } else {
            __rs_fp_I16 = new FieldPacker(2);
        }
        // For example, v = 1 leaves exactly two bytes in the packer, since the reset above cleared
        // any earlier value.
        __rs_fp_I16.addI16(v);
        setVar(mExportVarIdx_Comp_en, __rs_fp_I16);
        mExportVar_Comp_en = v;
    }

    public short get_Comp_en() {
        return mExportVar_Comp_en;
    }

    public Script.FieldID getFieldID_Comp_en() {
        return createFieldID(mExportVarIdx_Comp_en, null);
    }

    private final static int mExportVarIdx_THversion = 24;
    private short mExportVar_THversion;
    /**
     * Same packer route as set_Comp_en, writing slot 24. The packer keeps these bytes until the
     * next short setter resets it.
     */
    public synchronized void set_THversion(short v) {
        if (__rs_fp_I16!= null) {
            __rs_fp_I16.reset();
        } else {
            __rs_fp_I16 = new FieldPacker(2);
        }
        __rs_fp_I16.addI16(v);
        setVar(mExportVarIdx_THversion, __rs_fp_I16);
        mExportVar_THversion = v;
    }

    public short get_THversion() {
        return mExportVar_THversion;
    }

    public Script.FieldID getFieldID_THversion() {
        return createFieldID(mExportVarIdx_THversion, null);
    }

    private final static int mExportVarIdx_Thermal = 25;
    private short mExportVar_Thermal;
    /**
     * Slot 25, written through the shared I16 packer like the other short globals.
     */
    public synchronized void set_Thermal(short v) {
        if (__rs_fp_I16!= null) {
            __rs_fp_I16.reset();
        } else {
            __rs_fp_I16 = new FieldPacker(2);
        }
        __rs_fp_I16.addI16(v);
        setVar(mExportVarIdx_Thermal, __rs_fp_I16);
        mExportVar_Thermal = v;
    }

    public short get_Thermal() {
        return mExportVar_Thermal;
    }

    public Script.FieldID getFieldID_Thermal() {
        return createFieldID(mExportVarIdx_Thermal, null);
    }

    private final static int mExportVarIdx_offset = 26;
    private int mExportVar_offset;
    /**
     * Ints use setVar(int, int) directly, with no packer; the cache starts at 0 from the
     * constructor.
     */
    public synchronized void set_offset(int v) {
        setVar(mExportVarIdx_offset, v);
        mExportVar_offset = v;
    }

    public int get_offset() {
        return mExportVar_offset;
    }

    public Script.FieldID getFieldID_offset() {
        return createFieldID(mExportVarIdx_offset, null);
    }

    private final static int mExportVarIdx_TDFadap_Th = 27;
    private float mExportVar_TDFadap_Th;
    /**
     * The 16.0f from the constructor only sets the Java cache. A value reaches the script's
     * TDFadap_Th only through this call.
     */
    public synchronized void set_TDFadap_Th(float v) {
        setVar(mExportVarIdx_TDFadap_Th, v);
        mExportVar_TDFadap_Th = v;
    }

    public float get_TDFadap_Th() {
        return mExportVar_TDFadap_Th;
    }

    public Script.FieldID getFieldID_TDFadap_Th() {
        return createFieldID(mExportVarIdx_TDFadap_Th, null);
    }

    private final static int mExportVarIdx_NoiseCleaning = 28;
    private short mExportVar_NoiseCleaning;
    /**
     * Last of the short setters, writing slot 28 through the same reset-or-create packer sequence.
     */
    public synchronized void set_NoiseCleaning(short v) {
        if (__rs_fp_I16!= null) {
            __rs_fp_I16.reset();
        } else {
            __rs_fp_I16 = new FieldPacker(2);
        }
        __rs_fp_I16.addI16(v);
        setVar(mExportVarIdx_NoiseCleaning, __rs_fp_I16);
        mExportVar_NoiseCleaning = v;
    }

    public short get_NoiseCleaning() {
        return mExportVar_NoiseCleaning;
    }

    public Script.FieldID getFieldID_NoiseCleaning() {
        return createFieldID(mExportVarIdx_NoiseCleaning, null);
    }

    private final static int mExportForEachIdx_root = 0;
    /**
     * Kernel slot 0 of this script with signature 1, an input-only kernel. Slot numbers are per
     * script, so this is unrelated to kernel slot 0 in ScriptC_SyreLioSDK_IPD.
     */
    public Script.KernelID getKernelID_root() {
        return createKernelID(mExportForEachIdx_root, 1, null, null);
    }

    public void forEach_root(Allocation ain) {
        forEach_root(ain, null);
    }

    /**
     * Checks that ain holds 32-bit signed ints before launching; an F32 Allocation, for example,
     * throws RSRuntimeException and nothing runs. No output Allocation is passed, and a null sc
     * covers the whole of ain.
     */
    public void forEach_root(Allocation ain, Script.LaunchOptions sc) {
        // check ain
        if (!ain.getType().getElement().isCompatible(__I32)) {
            throw new RSRuntimeException("Type mismatch with I32!");
        }
        forEach(mExportForEachIdx_root, ain, null, null, sc);
    }

}
