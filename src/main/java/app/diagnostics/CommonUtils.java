/*
 * Static helpers with no shared state. addSuppressed and closeWithSuppressed attach a secondary
 * failure to a primary one, and they and parseIpv6 rethrow anything caught, checked or not,
 * unwrapped through sneakyThrow. canonicalizeHost sends text containing ':' to parseIpv6, which
 * fills a 16-byte array, and prints the address back with the longest zero run compressed; other
 * hosts pass through IDN and a character filter. validateComponentGraph links components by
 * provided type and counts a topological pass to detect cycles. The rest are XOR, concatenation,
 * MD5 and DataType-name helpers.
 */
package app.diagnostics;

import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;

import java.io.Closeable;
import java.lang.reflect.Method;
import java.net.IDN;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.tensorflow.lite.DataType;

public abstract class CommonUtils {
    /**
     * Skips the case where both are one object, since Throwable.addSuppressed rejects
     * self-suppression. A known PlatformSdk.sdkVersion below 19 uses the reflective Method
     * instead, or does nothing if that Method is null; a null version takes the native call.
     */
    public static final void addSuppressed(Throwable throwable, Throwable exception) {
        try {
            xf.e("<this>", throwable);
            xf.e("exception", exception);
            if (throwable != exception) {
                Integer sdkVersion = sdkinfo.PlatformSdk.sdkVersion;
                boolean nativeSupport = true;
                if (sdkVersion != null && sdkVersion.intValue() < 19) {
                    nativeSupport = false;
                }
                if (nativeSupport) {
                    throwable.addSuppressed(exception);
                    return;
                }
                Method method = throwables.SuppressedReflection.addSuppressed;
                if (method != null) {
                    method.invoke(throwable, exception);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Matches try-with-resources: with no cause a close failure propagates; with a cause it is
     * added to cause as suppressed and swallowed. A null closeable does nothing.
     */
    public static final void closeWithSuppressed(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close();
                } else {
                    try {
                        closeable.close();
                    } catch (Throwable closeException) {
                        addSuppressed(cause, closeException);
                    }
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static byte[] concatBytes(byte[]... arrays) throws GeneralSecurityException {
        int total = 0;
        for (byte[] array : arrays) {
            // Checked before adding so total cannot wrap: at total 2,147,483,640 a 10-byte array
            // fails because 2,147,483,647 - 10 = 2,147,483,637 is smaller.
            if (total > Integer.MAX_VALUE - array.length) {
                throw new GeneralSecurityException("exceeded size limit");
            }
            total += array.length;
        }
        byte[] result = new byte[total];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Returns null for malformed text. byteCount counts bytes written, compressStart is the offset
     * just past the "::" zero group, and groupStart marks the next hex group; each pass reads one
     * separator and one group of 1 to 4 hex digits, stored big-endian in two bytes.
     */
    public static final InetAddress parseIpv6(int pos, int limit, String input) {
        try {
            byte[] address = new byte[16];
            int compressStart = -1;
            int groupStart = -1;
            int byteCount = 0;
            while (pos < limit) {
                // A ninth group cannot fit.
                if (byteCount == 16) {
                    return null;
                }
                int afterColons = pos + 2;
                if (afterColons <= limit && textutil.StringExtensions.startsWithAt(input, "::", pos, false)) {
                    if (compressStart != -1) {
                        return null;
                    }
                    // "::" stands for at least one zero group, so two still-zero bytes are
                    // reserved before compressStart is set.
                    byteCount += 2;
                    compressStart = byteCount;
                    if (afterColons == limit) {
                        break;
                    }
                    groupStart = afterColons;
                } else {
                    // Every group but the first needs a leading ':', or '.' when the text turns
                    // into an embedded IPv4 tail.
                    if (byteCount != 0) {
                        if (textutil.StringExtensions.startsWithAt(input, ":", pos, false)) {
                            pos++;
                        } else if (textutil.StringExtensions.startsWithAt(input, ".", pos, false)) {
                            // the last group starts an embedded IPv4 address; re-read it as four decimal bytes
                            int ipv4Start = byteCount - 2;
                            // groupStart still points at the hex group just read, so the decimal
                            // pass reads it again and overwrites its two bytes.
                            int ipv4Index = ipv4Start;
                            boolean ipv4Valid;
                            ipv4:
                            while (true) {
                                if (groupStart < limit) {
                                    if (ipv4Index == 16) {
                                        ipv4Valid = false;
                                        break;
                                    }
                                    if (ipv4Index != ipv4Start) {
                                        if (input.charAt(groupStart) != '.') {
                                            ipv4Valid = false;
                                            break;
                                        }
                                        groupStart++;
                                    }
                                    int octet = 0;
                                    int index = groupStart;
                                    while (index < limit) {
                                        char charAt = input.charAt(index);
                                        if (xf.h(charAt, 48) < 0 || xf.h(charAt, 57) > 0) {
                                            break;
                                        }
                                        // leading zeros are rejected
                                        if (octet == 0 && groupStart != index) {
                                            ipv4Valid = false;
                                            break ipv4;
                                        }
                                        // For "255" the value runs 2, 25, 255; "256" or "2550"
                                        // passes 255 and fails.
                                        octet = octet * 10 + charAt - 48;
                                        if (octet > 255) {
                                            ipv4Valid = false;
                                            break ipv4;
                                        }
                                        index++;
                                    }
                                    if (index - groupStart == 0) {
                                        ipv4Valid = false;
                                        break;
                                    }
                                    address[ipv4Index] = (byte) octet;
                                    ipv4Index++;
                                    groupStart = index;
                                } else {
                                    // Exactly four octets are needed: "1.2.3" and "1.2.3.4.5" both
                                    // return null.
                                    ipv4Valid = ipv4Index == ipv4Start + 4;
                                    break;
                                }
                            }
                            if (!ipv4Valid) {
                                return null;
                            }
                            // Four IPv4 bytes replace a two-byte hex group, a net gain of 2; the
                            // inner loop only succeeds at limit, so the IPv4 part always ends the
                            // address.
                            byteCount += 2;
                            break;
                        } else {
                            return null;
                        }
                    }
                    groupStart = pos;
                }
                pos = groupStart;
                int groupValue = 0;
                for (; pos < limit; pos++) {
                    int digit = httpinternal.HttpUtils.parseHexDigit(input.charAt(pos));
                    if (digit == -1) {
                        break;
                    }
                    groupValue = (groupValue << 4) + digit;
                }
                int groupLength = pos - groupStart;
                // Zero digits (a stray ':') or five or more (such as "12345") is malformed.
                if (groupLength == 0 || groupLength > 4) {
                    return null;
                }
                address[byteCount++] = (byte) ((groupValue >>> 8) & 255);
                address[byteCount++] = (byte) (groupValue & 255);
            }
            // Under 16 bytes is legal only with "::": bytes after compressStart move to the end
            // and the gap is zeroed. For "1::2", byte 1 holds 1, bytes 2-3 are reserved, "2" fills
            // 4-5 and byteCount is 6; the 2-byte tail moves to 14-15 and bytes 4-13 are cleared.
            if (byteCount != 16) {
                if (compressStart == -1) {
                    return null;
                }
                int tailLength = byteCount - compressStart;
                System.arraycopy(address, compressStart, address, 16 - tailLength, tailLength);
                Arrays.fill(address, compressStart, (16 - byteCount) + compressStart, (byte) 0);
            }
            return InetAddress.getByAddress(address);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at each call and the cast is erased, so the original
     * throwable, checked or not, is thrown unchanged. It never returns; the return type only lets
     * callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Throws IllegalArgumentException when two components provide the same single-binding type, or
     * CycleException when direct dependencies loop. One node per component is filed under a key
     * for each type it provides; edges join a node to every provider of each direct dependency,
     * then a Kahn-style pass peels off nodes nothing still depends on.
     */
    public static void validateComponentGraph(ArrayList components) {
        HashMap nodesByKey = new HashMap(components.size());
        Iterator it = components.iterator();
        while (it.hasNext()) {
            components.ComponentDefinition component = (components.ComponentDefinition) it.next();
            components.ComponentNode node = new components.ComponentNode(component);
            Iterator it2 = component.providedTypes.iterator();
            while (it2.hasNext()) {
                Class providedType = (Class) it2.next();
                // kind 0 makes a single-binding key; any other kind makes a set key that accepts
                // many providers.
                boolean isSet = !(component.kind == 0);
                components.ComponentKey key = new components.ComponentKey(providedType, isSet);
                if (!nodesByKey.containsKey(key)) {
                    nodesByKey.put(key, new HashSet());
                }
                Set set = (Set) nodesByKey.get(key);
                if (!set.isEmpty() && !isSet) {
                    throw new IllegalArgumentException(String.format("Multiple components provide %s.", providedType));
                }
                set.add(node);
            }
        }
        Iterator it3 = nodesByKey.values().iterator();
        while (it3.hasNext()) {
            Iterator it4 = ((Set) it3.next()).iterator();
            while (it4.hasNext()) {
                components.ComponentNode node = (components.ComponentNode) it4.next();
                Iterator it5 = node.component.dependencies.iterator();
                while (it5.hasNext()) {
                    components.DependencySpec dependency = (components.DependencySpec) it5.next();
                    // Only injection 0 adds edges, so other dependencies can never appear in a
                    // cycle; a dependency without a provider adds none either.
                    boolean direct = dependency.injection == 0;
                    if (direct) {
                        boolean isSet = dependency.kind == 2;
                        Class targetType = dependency.targetType;
                        Set providers = (Set) nodesByKey.get(new components.ComponentKey(targetType, isSet));
                        if (providers != null) {
                            Iterator it6 = providers.iterator();
                            while (it6.hasNext()) {
                                components.ComponentNode provider = (components.ComponentNode) it6.next();
                                node.dependencies.add(provider);
                                provider.dependents.add(node);
                            }
                        }
                    }
                }
            }
        }
        // A node filed under several types is one object, so the HashSet holds it once.
        HashSet allNodes = new HashSet();
        for (Set nodes : (Collection<Set>) nodesByKey.values()) {
            allNodes.addAll(nodes);
        }
        HashSet roots = new HashSet();
        Iterator it7 = allNodes.iterator();
        while (it7.hasNext()) {
            components.ComponentNode node = (components.ComponentNode) it7.next();
            if (node.dependents.isEmpty()) {
                roots.add(node);
            }
        }
        int processed = 0;
        // Processing a root removes it from each dependency's dependents, and a dependency left
        // with none becomes a root. For A depending on B and B on A, no root exists, processed
        // stays 0 and both are reported.
        while (!roots.isEmpty()) {
            components.ComponentNode node = (components.ComponentNode) roots.iterator().next();
            roots.remove(node);
            processed++;
            Iterator it8 = node.dependencies.iterator();
            while (it8.hasNext()) {
                components.ComponentNode dependencyNode = (components.ComponentNode) it8.next();
                dependencyNode.dependents.remove(node);
                if (dependencyNode.dependents.isEmpty()) {
                    roots.add(dependencyNode);
                }
            }
        }
        // nodes left unprocessed are part of a dependency cycle
        if (processed != components.size()) {
            ArrayList cycleComponents = new ArrayList();
            Iterator it9 = allNodes.iterator();
            while (it9.hasNext()) {
                components.ComponentNode node = (components.ComponentNode) it9.next();
                if (!node.dependents.isEmpty() && !node.dependencies.isEmpty()) {
                    cycleComponents.add(node.component);
                }
            }
            throw new components.CycleException(cycleComponents);
        }
    }


    /**
     * Each call returns a new MessageDigest; a missing MD5 provider becomes an unchecked
     * RuntimeException.
     */
    public static MessageDigest md5Digest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null when host can't be canonicalized. Text with ':' is parsed as IPv6, one pair of
     * enclosing brackets skipped through the 1 and length - 1 bounds; other text is converted with
     * IDN.toASCII, lowercased and checked.
     */
    public static final String canonicalizeHost(String host) {
        InetAddress inetAddress;
        xf.e("<this>", host);
        if (textutil.StringExtensions.contains(host, ":")) {
            if (textutil.StringExtensions.startsWith(host, "[") && textutil.StringExtensions.endsWith(host, "]")) {
                inetAddress = parseIpv6(1, host.length() - 1, host);
            } else {
                inetAddress = parseIpv6(0, host.length(), host);
            }
            if (inetAddress == null) {
                return null;
            }
            byte[] address = inetAddress.getAddress();
            if (address.length == 16) {
                // find the longest run of zero groups to compress with "::"
                int longestRunOffset = -1;
                int longestRunLength = 0;
                int runEnd;
                for (int runStart = 0; runStart < address.length; runStart = runEnd + 2) {
                    runEnd = runStart;
                    while (runEnd < 16 && address[runEnd] == 0 && address[runEnd + 1] == 0) {
                        runEnd += 2;
                    }
                    int runLength = runEnd - runStart;
                    // Runs need at least two groups (4 bytes), and the strict > keeps the earliest
                    // of equal runs: in 1:0:0:2:0:0:3:4 the run at bytes 2-5 is compressed, not
                    // the one at 8-11.
                    if (runLength > longestRunLength && runLength >= 4) {
                        longestRunOffset = runStart;
                        longestRunLength = runLength;
                    }
                }
                buffers.SegmentBuffer buffer = new buffers.SegmentBuffer();
                int index = 0;
                while (index < address.length) {
                    // One ':' here plus the separator before the next group makes "::"; a run
                    // reaching byte 16 has no next group, so the second ':' is written here.
                    if (index == longestRunOffset) {
                        buffer.writeByte(':');
                        index += longestRunLength;
                        if (index == 16) {
                            buffer.writeByte(':');
                        }
                    } else {
                        if (index > 0) {
                            buffer.writeByte(':');
                        }
                        buffer.writeHex(((address[index] & 255) << 8) | (address[index + 1] & 255));
                        index += 2;
                    }
                }
                return buffer.readUtf8();
            } else if (address.length == 4) {
                return inetAddress.getHostAddress();
            } else {
                throw new AssertionError("Invalid IPv6 address: '" + host + "'");
            }
        } else {
            try {
                // IDN.toASCII throws IllegalArgumentException for names it can't convert; that
                // case returns null.
                String ascii = IDN.toASCII(host);
                xf.d("toASCII(host)", ascii);
                // Locale.US keeps lowercasing independent of the device locale, whose case rules
                // could differ.
                Locale locale = Locale.US;
                xf.d("US", locale);
                String lowerCase = ascii.toLowerCase(locale);
                xf.d("this as java.lang.String).toLowerCase(locale)", lowerCase);
                if (lowerCase.length() == 0) {
                    return null;
                }
                int length = lowerCase.length();
                boolean invalid = false;
                for (int i = 0; i < length; i++) {
                    char charAt = lowerCase.charAt(i);
                    // Space, '#', '%', '/', ':', '?', '@', '[', '\' and ']' are also rejected.
                    if (xf.h(charAt, 31) <= 0 || xf.h(charAt, 127) >= 0 || textutil.StringExtensions.indexOfDefault(" #%/:?@[\\]", charAt, 0, false, 6) != -1) {
                        invalid = true;
                        break;
                    }
                }
                if (invalid) {
                    return null;
                }
                return lowerCase;
            } catch (IllegalArgumentException e) {
                // not a valid internationalized host name
            }
            return null;
        }
    }

    /**
     * UINT8 and INT8 both map to "byte"; any type not listed throws IllegalArgumentException, and
     * a null argument fails the switch with NullPointerException.
     */
    public static String dataTypeName(DataType dataType) {
        switch (dataType) {
            case FLOAT32:
                return "float";
            case INT32:
                return "int";
            case UINT8:
            case INT8:
                return "byte";
            case INT16:
                return "short";
            case INT64:
                return "long";
            case BOOL:
                return "bool";
            case STRING:
                return "string";
            default:
                throw new IllegalArgumentException("DataType error: DataType " + dataType + " is not supported yet");
        }
    }

    public static final void xorBuffers(ByteBuffer output, ByteBuffer x, ByteBuffer y, int length) {
        // Each buffer needs length bytes remaining from its position; length 0 passes and writes
        // nothing.
        if (length < 0 || x.remaining() < length || y.remaining() < length || output.remaining() < length) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        for (int i = 0; i < length; i++) {
            // Relative get and put leave all three positions advanced by length.
            output.put((byte) (x.get() ^ y.get()));
        }
    }

    public static final byte[] xorBytesRange(int xOffset, int yOffset, int length, byte[] x, byte[] y) {
        // Written so xOffset + length is never computed and cannot overflow: x.length 10, length 4
        // and xOffset 7 throw because 10 - 4 = 6 < 7.
        if (length < 0 || x.length - length < xOffset || y.length - length < yOffset) {
            throw new IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.");
        }
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[i] = (byte) (x[i + xOffset] ^ y[i + yOffset]);
        }
        return result;
    }

    public static final byte[] xorBytes(byte[] x, byte[] y) {
        // Equal lengths mean the full-range call never fails its bounds check.
        if (x.length != y.length) {
            throw new IllegalArgumentException("The lengths of x and y should match.");
        }
        return xorBytesRange(0, 0, x.length, x, y);
    }
}
