/*
 * Adapts fixed static methods to java.util.function.Function, so one class can stand in for many
 * mapping callbacks. Each instance is tied to one target by its final kind, and apply forwards its
 * single argument to that target and returns the result unchanged. Because the Function is raw,
 * callers see Object and must cast the result themselves.
 */
package ai.onnxruntime;

import com.quadatix.rasascreenreader.untils.TextToSpeechFormatter;
import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;
import java.util.regex.Matcher;

// Function whose behavior is chosen by the index given at construction.
public final class IndexedFunction implements Function {
    /**
     * Selects the target in apply: 0 takes a String, 1 to 9 take a Matcher, and every other value
     * takes a DynamicScheme.
     */
    public final int kind;
    /**
     * No range check happens here, so an unlisted kind is only noticed when apply runs, and even
     * then it is routed to the default target rather than rejected.
     */
    public IndexedFunction(int kind) { this.kind = kind; }

    /**
     * A null argument passes every cast below, so null reaches whichever target method the kind
     * selects.
     */
    @Override
    public final Object apply(Object obj) {
        // An argument of the wrong type for the chosen index fails with ClassCastException.
        switch (kind) {
            // Index 0 is the only branch that calls TensorInfo, passing the String on as is.
            case 0: return TensorInfo.a((String) obj);
            // Indexes 1 to 9 do not follow the method letters in order: for example, 1 calls f and
            // 6 calls a. Renumbering a case reroutes every caller that uses that index.
            case 1: return TextToSpeechFormatter.f((Matcher) obj);
            case 2: return TextToSpeechFormatter.e((Matcher) obj);
            case 3: return TextToSpeechFormatter.h((Matcher) obj);
            case 4: return TextToSpeechFormatter.b((Matcher) obj);
            case 5: return TextToSpeechFormatter.d((Matcher) obj);
            case 6: return TextToSpeechFormatter.a((Matcher) obj);
            case 7: return TextToSpeechFormatter.i((Matcher) obj);
            case 8: return TextToSpeechFormatter.c((Matcher) obj);
            case 9: return TextToSpeechFormatter.g((Matcher) obj);
            // From here on, every case and the default need a DynamicScheme. For example, kind 12
            // calls f2.
            case 10: return MaterialDynamicColors.d((DynamicScheme) obj);
            case 11: return MaterialDynamicColors.o((DynamicScheme) obj);
            case 12: return MaterialDynamicColors.f2((DynamicScheme) obj);
            case 13: return MaterialDynamicColors.O0((DynamicScheme) obj);
            case 14: return MaterialDynamicColors.K1((DynamicScheme) obj);
            case 15: return MaterialDynamicColors.J((DynamicScheme) obj);
            case 16: return MaterialDynamicColors.R0((DynamicScheme) obj);
            case 17: return MaterialDynamicColors.y1((DynamicScheme) obj);
            case 18: return MaterialDynamicColors.p((DynamicScheme) obj);
            case 19: return MaterialDynamicColors.d0((DynamicScheme) obj);
            case 20: return MaterialDynamicColors.k0((DynamicScheme) obj);
            case 21: return MaterialDynamicColors.T0((DynamicScheme) obj);
            case 22: return MaterialDynamicColors.H((DynamicScheme) obj);
            case 23: return MaterialDynamicColors.L0((DynamicScheme) obj);
            case 24: return MaterialDynamicColors.z1((DynamicScheme) obj);
            case 25: return MaterialDynamicColors.s0((DynamicScheme) obj);
            case 26: return MaterialDynamicColors.T1((DynamicScheme) obj);
            case 27: return MaterialDynamicColors.g0((DynamicScheme) obj);
            case 28: return MaterialDynamicColors.E((DynamicScheme) obj);
            // Any index outside 0 to 28, negative ones included, ends here.
            default: return MaterialDynamicColors.s1((DynamicScheme) obj);
        }
    }
}
