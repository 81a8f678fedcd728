/*
 * Stand-in for the RenderScript support library (a renderer): a script keeps the variables and
 * bindings it is given. Kernels and invokables do not run.
 */
package android.support.v8.renderscript;

import java.util.HashMap;
import java.util.Map;

public class Script extends BaseObj {
    final Map<Integer, Object> mVars = new HashMap<Integer, Object>();
    final Map<Integer, Allocation> mBindings = new HashMap<Integer, Allocation>();

    Script(RenderScript rs) {
        super(rs);
    }

    public static final class FieldID extends BaseObj {
        FieldID(RenderScript rs) { super(rs); }
    }

    public static final class KernelID extends BaseObj {
        KernelID(RenderScript rs) { super(rs); }
    }

    public static final class LaunchOptions {
    }

    protected FieldID createFieldID(int slot, Element e) {
        return new FieldID(mRS);
    }

    protected KernelID createKernelID(int slot, int sig, Element ein, Element eout) {
        return new KernelID(mRS);
    }

    public void bindAllocation(Allocation va, int slot) {
        mBindings.put(slot, va);
    }

    public void setVar(int index, float v) { mVars.put(index, v); }

    public void setVar(int index, int v) { mVars.put(index, v); }

    public void setVar(int index, BaseObj o) { mVars.put(index, o); }

    public void setVar(int index, FieldPacker v) { mVars.put(index, v.getData().clone()); }

    /**
     * The element and dimensions are ignored here, where the library passes them on; only the
     * packed bytes are kept, as with the plain overload.
     */
    public void setVar(int index, FieldPacker v, Element e, int[] dims) { setVar(index, v); }

    protected void invoke(int slot, FieldPacker v) {
    }

    protected void forEach(int slot, Allocation ain, Allocation aout, FieldPacker v, LaunchOptions sc) {
    }
}
