package app.util;

import ai.onnxruntime.a_2;
import context.ContextElement;
import functions.BinaryFunction;
import lambdas.FunctionBase;

/**
 * Kind 0 returns the first argument, kind 1 returns null, and any other kind returns the first
 * argument cast to SlotArrays.
 */
public final class FunctionKind extends FunctionBase implements BinaryFunction {
    public static final FunctionKind RETURN_FIRST = new FunctionKind(0);
    public static final FunctionKind RETURN_NULL = new FunctionKind(1);
    public static final FunctionKind RETURN_SLOTS = new FunctionKind(2);
    public final int kind;

    public FunctionKind(int i) {
        super(2);
        this.kind = i;
    }

    @Override // functions.BinaryFunction
    public final Object apply(Object first, Object second) {
        switch(this.kind) {
            case 0: {
                // This cast throws ClassCastException when the second argument is not a
                // ContextElement, although the value is unused.
                ContextElement element = (ContextElement) second;
                return first;
            }

            case 1: {
                a_2.A(first);
                ContextElement element = (ContextElement) second;
                return null;
            }

            default: {
                SlotArrays slotArrays = (SlotArrays) first;
                ContextElement element = (ContextElement) second;
                return slotArrays;
            }
        }
    }
}
