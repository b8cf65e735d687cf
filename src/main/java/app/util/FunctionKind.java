/*
 * Two-argument Kotlin function whose behavior is chosen by kind. Each case casts the second
 * argument to CoroutineContext.Element, then returns the first argument, null, or the first
 * argument cast to SlotArrays.
 */
package app.util;

import ai.onnxruntime.SharedHelpers;
import kotlin.coroutines.CoroutineContext.Element;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;

public final class FunctionKind extends Lambda implements Function2 {
    public static final FunctionKind RETURN_FIRST = new FunctionKind(0);
    public static final FunctionKind RETURN_NULL = new FunctionKind(1);
    public static final FunctionKind RETURN_SLOTS = new FunctionKind(2);
    public final int kind;

    public FunctionKind(int i) {
        // Passes arity 2 to the Kotlin Lambda base class, matching Function2.
        super(2);
        this.kind = i;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object first, Object second) {
        switch(this.kind) {
            case 0: {
                // This cast throws ClassCastException when the second argument is not a
                // CoroutineContext.Element, although the value is unused.
                Element element = (Element) second;
                return first;
            }

            // Passes first to SharedHelpers.failCastUnlessNull and then always returns null if no
            // exception is thrown.
            case 1: {
                SharedHelpers.failCastUnlessNull(first);
                Element element = (Element) second;
                return null;
            }

            // Every kind except 0 and 1 lands here, and the result is first unchanged but cast, so
            // a non-SlotArrays argument throws ClassCastException.
            default: {
                SlotArrays slotArrays = (SlotArrays) first;
                Element element = (Element) second;
                return slotArrays;
            }
        }
    }
}
