/*
 * Stand-in for the RenderScript support library (a renderer): its runtime exception.
 */
package android.support.v8.renderscript;

public class RSRuntimeException extends RuntimeException {
    public RSRuntimeException(String message) {
        super(message);
    }
}
