/*
 * Gathers static helpers, mostly for distinguished-name text. toEscapedString writes a value
 * either as its text with special characters backslash-escaped, or as '#' plus its encoded bytes.
 * appendAttribute prefixes that with a label looked up for the attribute type. toDisplayString
 * starts from the escaped form and reduces it for comparison. The remaining helpers format
 * durations and log lines, check a radix, name granularity codes, compare characters, inspect
 * elliptic-curve parameters and invoke a method through a MethodHandles lookup with full access.
 */
package app.diagnostics;

import asn1.DecodingException;
import asn1.Encodable;
import asn1.PrimitiveValue;
import asn1.TextValue;
import asn1.UniversalText;
import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;
import hex.HexCodec;
import naming.TypedAttribute;
import ranges.IntInterval;
import scheduling.JobQueue;
import scheduling.JobRunner;
import scheduling.ScheduledJob;
import text.AsciiStrings;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.spec.ECField;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Logger;

public abstract class DistinguishedNameUtil {
    /**
     * Set by invokeDefault on its first call and reused afterwards, so the reflective constructor
     * lookup happens once.
     */
    public static Constructor cachedConstructor;

    public static final void logFormatted(ScheduledJob rdn, JobQueue msg, String title) {
        Logger logger = JobRunner.Companion.getLogger();
        String logEventId = msg.name;
        // %-22s left-justifies the title to at least 22 characters, so "start" gains 17 trailing
        // spaces; longer titles are kept whole.
        String paddedTitle = String.format("%-22s", Arrays.copyOf(new Object[]{title}, 1));
        xf.d("format(format, *args)", paddedTitle);
        String rdnString = rdn.name;
        // Logged line: queue name, space, padded title, colon, job name; Logger.fine drops it
        // unless FINE is enabled.
        logger.fine(logEventId + " " + paddedTitle + ": " + rdnString);
    }

    public static void appendAttribute(StringBuffer strBuf, TypedAttribute attrNameAndValue, Hashtable lookUp) {
        // The table maps an attribute type to a short label; a type with no entry falls back to
        // the type's id.
        String tag = (String) lookUp.get(attrNameAndValue.type);
        if (null != tag) {
            strBuf.append(tag);
        } else {
            strBuf.append(attrNameAndValue.type.id);
        }
        strBuf.append('=');
        strBuf.append(toEscapedString(attrNameAndValue.value));
    }

    // Canonical form: hex values are decoded, letters lowercased, escaped edge spaces trimmed, double spaces collapsed.
    public static String toDisplayString(Encodable value) {
        String unescString = toEscapedString(value);

        // Only the hex form can start with '#', because toEscapedString puts a backslash before
        // text beginning with '#'. A parsed value that is not a TextValue leaves the '#' string
        // unchanged.
        if (unescString.length() > 0 && unescString.charAt(0) == '#') {
            try {
                byte[] bytes;
                try {
                    bytes = HexCodec.ENCODER.i(unescString.length() - 1, unescString);
                } catch (Exception decodeError) {
                    throw new DecodingException(1, "exception decoding Hex string: " + decodeError.getMessage(), decodeError);
                }

                PrimitiveValue aIn = PrimitiveValue.fromBytes(bytes);

                if (aIn instanceof TextValue) {
                    unescString = ((TextValue) aIn).getString();
                }
            } catch (IOException e) {
                throw new IllegalStateException("unknown encoding in name: " + e);
            }
        }

        int lastChar;
        int lower = AsciiStrings.flags;
        char[] chars = unescString.toCharArray();
        boolean changed = false;
        // Only ASCII A to Z are lowered, by adding 32; other letters keep their case, and a new
        // String is built only if a character changed.
        for (int i = 0; i != chars.length; i++) {
            char c = chars[i];
            if (65 <= c && 90 >= c) {
                chars[i] = (char) (c + 97 - 65);
                changed = true;
            }
        }
        if (changed) {
            unescString = new String(chars);
        }
        int length = unescString.length();
        // Strings shorter than two characters skip trimming and collapsing. Backslash-space pairs
        // at either edge are dropped, e.g. "\ a\ " becomes "a", while other escapes such as "\,"
        // remain.
        if (length >= 0x02) {
            int index = 0x00;
            lastChar = length - 0x01;
            for (; (index < lastChar && unescString.charAt(index) == 0x005C) && unescString.charAt(index + 0x01) == 0x0020; index += 0x02) {
                ;
            }
            int start = index + 0x01;
            int end;
            for (end = lastChar; end > start && unescString.charAt(end - 0x01) == 0x005C && unescString.charAt(end) == 0x0020; end -= 0x02) {
                ;
            }
            if (0x00 < index || end < lastChar) {
                unescString = unescString.substring(index, end + 0x01);
            }

            // Runs of spaces shrink to one, e.g. "a   b" becomes "a b"; the rebuild is skipped
            // when no double space exists.
            if (0x00 <= unescString.indexOf("  ")) {
                char[] spacedChars = unescString.toCharArray();
                StringBuffer bufStrBuf = new StringBuffer();
                char last = spacedChars[0], next;
                bufStrBuf.append(last);
                for (int in = 0x01; in < spacedChars.length; in++) {
                    next = spacedChars[in];
                    if (last != 0x0020 || next != 0x0020) {
                        bufStrBuf.append(next);
                        last = next;
                    }
                }
                unescString = bufStrBuf.toString();
            }
        }
        return unescString;
    }

    public static String granularityName(int granularityValue) {
        if (granularityValue != 0) {
            if (granularityValue != 1) {
                if (granularityValue != 2) {
                    throw new IllegalArgumentException();
                }
                return "GRANULARITY_FINE";
            }
            return "GRANULARITY_COARSE";
        }
        return "GRANULARITY_PERMISSION_LEVEL";
    }

    public static final void checkRadix(int radix) {
        int range = radix;
        boolean b = false;
        // Accepts 2 through 36 inclusive, since 0x25 is 37; the error message embeds an
        // IntInterval from 2 to 36.
        if (2 <= range && range < 0x25) {
            b = true;
        }
        if (b) {
            return;
        }
        throw new IllegalArgumentException(ai.onnxruntime.SharedHelpers.builder("radix ", radix, " was not in valid range ").append(new IntInterval(2, 0x24)).toString());
    }

    public static final boolean isWhitespaceLike(char ch) {
        // isSpaceChar adds Unicode space characters such as the non-breaking space, which
        // isWhitespace rejects.
        return Character.isWhitespace(ch) || Character.isSpaceChar(ch);
    }

    public static int getFieldBitLength(EllipticCurve curve) throws GeneralSecurityException {
        ECParameterSpec knownSpec = com.google.crypto.tink.internal.a_2.a;
        ECField fieldParams = curve.getField();
        if (fieldParams instanceof ECFieldFp) {
            // Returns the bit length of p minus 1, e.g. p = 23 gives 22, binary 10110, so 5;
            // fields other than prime fields throw.
            return ((ECFieldFp) fieldParams).getP().subtract(BigInteger.ONE).bitLength();
        }
        throw new GeneralSecurityException("Only curves over prime order fields are supported");
    }

    public static final boolean charsMatch(char first, char second, boolean ignoreCase) {
        if (first == second) {
            return true;
        }
        if (!ignoreCase) {
            return false;
        }
        // With ignoreCase, the chars match when their uppercase forms agree or when the lowercase
        // forms of those uppercase forms agree, e.g. 'a' and 'A'.
        char upFirst = Character.toUpperCase(first);
        char upSecond = Character.toUpperCase(second);
        return upFirst == upSecond || Character.toLowerCase(upFirst) == Character.toLowerCase(upSecond);
    }

    public static String toEscapedString(Encodable value) {
        StringBuffer buf = new StringBuffer();
        int end, index;
        // Non-text values, and UniversalText values, become '#' followed by HexCodec output of
        // their encoded bytes; a failed encoding throws IllegalArgumentException.
        if (!(value instanceof TextValue) || value instanceof UniversalText) {
            try {
                buf.append('#');
                byte[] ila = value.toPrimitive().getEncoded();
                com.google.android.gms.internal.location.l_2 encoder = HexCodec.ENCODER;
                buf.append(AsciiStrings.fromBytes(HexCodec.encode(ila, ila.length)));
            } catch (IOException e) {
                throw new IllegalArgumentException("Other value has no encoded form");
            }
        } else {
            String rawStr = ((TextValue) value).getString();
            // A backslash before a leading '#' keeps plain text from being read as the hex form.
            if (rawStr.length() > 0 && rawStr.charAt(0) == '#') {
                buf.append('\\');
            }
            buf.append(rawStr);
        }
        end = buf.length();
        // The scan starts at 2 when the buffer begins with backslash and '#', so that '#' is not
        // escaped again. index and end both step past each inserted backslash, e.g. "a,b" becomes
        // "a\,b".
        for (index = ((buf.length() < 0x02 || (buf.charAt(0) != '\\')) || buf.charAt(0x01) != '#') ? 0x00 : 0x02; index != end; index++) {
            char ch = buf.charAt(index);
            if (ch == ',' || ch == '\"' || ch == '\\' || ch == '+' || ch == '<' || ch == '=' || ch == '>' || ch == ';') {
                buf.insert(index, "\\");
                index++;
                end++;
            }
        }

        if (buf.length() > 0) {
            int added = 0x00;
            // Each leading space gets a backslash, stepping two places per pair. The trailing loop
            // stops at added, so an all-space value is not escaped twice, e.g. " x " becomes "\ x\
            // ".
            for (; buf.length() > added && buf.charAt(added) == 0x0020; added += 0x02) {
                buf.insert(added, "\\");
            }

            int endBuf = buf.length() - 0x01;
            while (endBuf >= added && buf.charAt(endBuf) == 0x0020) {
                buf.insert(endBuf, '\\');
                endBuf--;
            }
        }

        return buf.toString();
    }

    // Calls the given (default) method on the target through a lookup with full private access.
    public static Object invokeDefault(Method method, Class retType, Object arg0, Object[] args) throws Throwable {
        Constructor ctor = cachedConstructor;
        if (ctor == null) {
            ctor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class, Integer.TYPE);
            ctor.setAccessible(true);
            cachedConstructor = ctor;
        }

        // Mode -1 sets every access bit. unreflectSpecial, with retType as the special caller,
        // runs method without virtual dispatch; arg0 is bound as the receiver and args follow.
        return ((MethodHandles.Lookup) ctor.newInstance(retType, -1))
                .unreflectSpecial(method, retType)
                .bindTo(arg0)
                .invokeWithArguments(args);
    }

    public static final String formatDuration(long nanos) {
        String formatted;
        // The unit is chosen by magnitude and rounding is half away from zero. The 999500 cutoffs
        // move values that would round to 1000 into the larger unit. E.g. 1499999 ns gives
        // (1499999 + 500000) / 1000000 = 1 ms, and -1500 ns gives -2 µs.
        if (nanos <= -999500000) {
            formatted = (nanos - 500000000) / 1000000000 + " s ";
        } else if (nanos <= -999500) {
            formatted = (nanos - 500000) / 1000000 + " ms";
        } else if (nanos <= 0) {
            formatted = (nanos - 500) / 1000 + " \u00b5s";
        } else if (nanos < 999500) {
            formatted = (nanos + 500) / 1000 + " \u00b5s";
        } else if (nanos < 999500000) {
            formatted = (nanos + 500000) / 1000000 + " ms";
        } else {
            formatted = (nanos + 500000000) / 1000000000 + " s ";
        }
        // Width 6 right-aligns, so "1 ms" gains two leading spaces; the seconds label has a
        // trailing space so it matches the two-letter units.
        String result = String.format("%6s", Arrays.copyOf(new Object[]{formatted}, 1));
        xf.d("format(format, *args)", result);
        return result;
    }

    public static boolean isKnownCurve(ECParameterSpec eCParameterSpec) {
        // Returns true as soon as a_2.b returns true for the spec paired with a_2.a, then a_2.b,
        // then a_2.c; checking stops at the first match.
        return com.google.crypto.tink.internal.a_2.b(eCParameterSpec, com.google.crypto.tink.internal.a_2.a) ? true
                : com.google.crypto.tink.internal.a_2.b(eCParameterSpec, com.google.crypto.tink.internal.a_2.b) ? true
                : com.google.crypto.tink.internal.a_2.b(eCParameterSpec, com.google.crypto.tink.internal.a_2.c);
    }
}
