/*
 * One object implements many callback interfaces, and the int mode fixed at construction picks the
 * branch that each callback method runs, so a single mode value selects a behavior in every method
 * at once. The largest path, b, turns a serialized Tink key record into a key object: it checks
 * the type URL, parses the key proto bytes, requires version 0, validates sizes where the branch
 * has them and builds the result through builder objects. The other methods mostly cast their
 * argument and return a fixed or field value, or forward to static methods of other classes. Apart
 * from mode, an instance holds no state.
 */
package ai.onnxruntime.providers;

import ai.onnxruntime.OrtProviderOptions;

import android.hardware.camera2.TotalCaptureResult;
import android.text.Editable;
import android.view.View;

import androidx.appcompat.app.i_2;
import androidx.appcompat.app.j_2;
import androidx.camera.camera2.internal.n0_2;
import androidx.camera.camera2.internal.q0_2;
import androidx.camera.camera2.internal.r0_2;
import androidx.camera.camera2.internal.u_2;
import androidx.camera.core.a0_2;
import androidx.camera.core.impl.c2_2;
import androidx.camera.core.u0_2;
import androidx.core.view.h2_2;
import androidx.drawerlayout.widget.DrawerLayout;

import c0.h_2;

import com.quadatix.rasascreenreader.TtsSettingsActivity;
import com.quadatix.rasascreenreader.assistant.VoiceEngine;
import com.quadatix.rasascreenreader.dialogs.SmsReadSettingsDialog;
import com.quadatix.rasascreenreader.untils.TTimer;
import com.google.android.gms.internal.location.l_2;
import com.google.android.material.textfield.TextInputLayout;
import com.google.crypto.tink.internal.f_2;
import com.google.crypto.tink.internal.q_2;
import com.google.crypto.tink.internal.s_2;
import com.google.crypto.tink.internal.w_2;
import com.google.crypto.tink.shaded.protobuf.k0_2;

import d4.d_2;

import h4.b1_2;
import h4.c_2;
import h4.j0_2;
import h4.p0_2;
import h4.r3_2;

import j.g_2;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.util.List;

import app.diagnostics.t6_2;

import y3.b0_2;
import y3.d0_2;
import y3.h0_2;
import y3.k_2;
import y3.m_2;
import y3.p_2;
import y3.r_2;
import y3.x_2;

// Callback implementation whose behavior is chosen by the index given at construction.
public final class IndexedCallbacks implements
        OrtProviderOptions.OrtProviderSupplier,
        m.a_2,
        n0_2,
        androidx.core.view.y_2,
        androidx.transition.y_2,
        SmsReadSettingsDialog.OnSaveListener,
        TTimer.OnTimerListener,
        TextInputLayout.LengthCounter,
        f_2,
        s_2 {
    /**
     * mode selects the branch in a, apply_2, b, create and onTimer; countLength,
     * onApplyWindowInsets and onSave ignore it. For example, mode 12 makes a return it.e, sends
     * apply_2 to its default wrapping branch, makes b parse an AesGcmSivKey, makes create use the
     * TensorRT options and sends onTimer to its default branch.
     */
    public final int mode;

    public IndexedCallbacks(int mode) { this.mode = mode; }

    public boolean a(c2_2 it) {
        // Only mode 13 also requires field f, so with f false and e true it returns false; modes
        // 11, 12 and every other mode return e alone.
        switch (mode) {
            case 11: return it.e;
            case 12: return it.e;
            case 13: return it.f && it.e;
            default: return it.e;
        }
    }

    @Override
    public Object apply_2(Object it) {
        switch (mode) {
            case 0: {
                // No Void instance can exist, so the cast passes only for null; any other argument
                // throws ClassCastException before TRUE is returned.
                Void unused = (Void) it;
                return Boolean.TRUE;
            }
            case 1: {
                // The result is null, but the cast still throws ClassCastException for an argument
                // of another type.
                TotalCaptureResult captureResult = (TotalCaptureResult) it;
                return null;
            }
            // contains compares with equals, so any element equal to Boolean.TRUE counts; an empty
            // list gives false, and the primitive result is boxed.
            case 3: return ((List) it).contains(Boolean.TRUE);
            case 5: {
                TotalCaptureResult captureResult = (TotalCaptureResult) it;
                int ignored = q0_2.a;
                return Boolean.FALSE;
            }
            case 7: {
                TotalCaptureResult captureResult = (TotalCaptureResult) it;
                int ignored = r0_2.a;
                return Boolean.FALSE;
            }
            case 9: {
                List l = (List) it;
                return null;
            }
            case 10: {
                List l = (List) it;
                androidx.camera.core.r0_2 result = u0_2.x;
                return null;
            }
            // Modes without a case of their own, such as 2, 4 or 12, land here and need an a0_2
            // argument, which is wrapped in a new h_2.
            default:
                return new h_2((a0_2) it);
        }
    }

    /**
     * Each case casts to w_2 and compares its type URL field a before the try, so a mismatch
     * escapes as IllegalArgumentException. It then parses the proto from field c, rejects any
     * version other than 0 and builds the result. Only parse failures of type k0_2 become the
     * "Parsing ... failed" GeneralSecurityException. InvalidAlgorithmParameterException is itself
     * a GeneralSecurityException and propagates unchanged.
     */
    @Override
    public t6_2 b(com.google.crypto.tink.internal.y_2 r) throws GeneralSecurityException {
        switch (mode) {
            // Mode 4 parses an AesEaxKey record.
            case 4: {
                w_2 serializedKey = (w_2) r;
                u_2 access = u_2.r0;
                q_2 fallbackDcgmForObfuscation = m_2.a;
                if (!serializedKey.a.equals("type.googleapis.com/google.crypto.tink.AesEaxKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesEaxParameters.parseParameters");
                }
                try {
                    h4.a0_2 trail = h4.a0_2.H(serializedKey.c, com.google.crypto.tink.shaded.protobuf.s_2.a());
                    if (trail.F() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    g_2 normalization = new g_2(9);
                    int indexValue = trail.D().size();
                    // The key length must be 16, 24 or 32; a 20-byte key fails here with "Invalid
                    // key size 20".
                    if (indexValue != 16 && indexValue != 24 && indexValue != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(indexValue)));
                    }
                    normalization.a = indexValue;
                    indexValue = trail.E().C();
                    // The IV length from the key proto's parameters must be 12 or 16, so a 24-byte
                    // IV is rejected; builder field b then holds it, and c is fixed at 16.
                    if (indexValue != 12 && indexValue != 16) {
                        throw new GeneralSecurityException(String.format("Invalid IV size in bytes %d; acceptable values have 12 or 16 bytes", Integer.valueOf(indexValue)));
                    }
                    normalization.b = indexValue;
                    normalization.c = 16;
                    // Field d comes from the record's field e as converted by m_2.a. The key bytes
                    // and field f go on a separate k_2 together with the parameters from l().
                    normalization.d = m_2.a(serializedKey.e);
                    k_2 rule = normalization.l();
                    androidx.appcompat.app.k_2 excuse = new androidx.appcompat.app.k_2((Object)null);
                    excuse.h = rule;
                    excuse.H = com.google.mlkit.common.sdkinternal.b_2.k(trail.D().g(), access);
                    excuse.I = serializedKey.f;
                    return excuse.p();
                } catch (k0_2 ex0) {
                    throw new GeneralSecurityException("Parsing AesEaxcKey failed");
                }
            }
            // Mode 8 handles AesGcmKey. Here the proto supplies only the key bytes, and builder
            // fields b and c are fixed at 12 and 16 where the EAX branch reads b from the record.
            case 8: {
                w_2 serializedKey = (w_2) r;
                u_2 access = u_2.r0;
                q_2 extractFn = r_2.a;
                if (!serializedKey.a.equals("type.googleapis.com/google.crypto.tink.AesGcmKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmParameters.parseParameters");
                }
                try {
                    j0_2 willCompute = j0_2.F(serializedKey.c, com.google.crypto.tink.shaded.protobuf.s_2.a());
                    if (willCompute.D() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    g_2 headerRead = new g_2(10);
                    int indexOfFlag = willCompute.C().size();
                    if (indexOfFlag != 16 && indexOfFlag != 24 && indexOfFlag != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported", Integer.valueOf(indexOfFlag)));
                    }
                    headerRead.a = indexOfFlag;
                    headerRead.b = 12;
                    headerRead.c = 16;
                    headerRead.d = r_2.a(serializedKey.e);
                    p_2 rule = headerRead.m();
                    androidx.appcompat.app.k_2 mapChunk = new androidx.appcompat.app.k_2((ai.onnxruntime.SharedHelpers) null);
                    mapChunk.h = rule;
                    mapChunk.H = com.google.mlkit.common.sdkinternal.b_2.k(willCompute.C().g(), access);
                    mapChunk.I = serializedKey.f;
                    return mapChunk.q();
                } catch (k0_2 e2) {
                    throw new GeneralSecurityException("Parsing AesGcmKey failed");
                }
            }
            // Mode 12 handles AesGcmSivKey, which allows only 16- or 32-byte keys, so a 24-byte
            // key that the EAX and GCM branches accept is rejected here.
            case 12: {
                w_2 serializedKey = (w_2) r;
                u_2 access = u_2.r0;
                q_2 paramUpsert = y3.w_2.a;
                if (!serializedKey.a.equals("type.googleapis.com/google.crypto.tink.AesGcmSivKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesGcmSivParameters.parseParameters");
                }
                try {
                    p0_2 keyProto = p0_2.F(serializedKey.c, com.google.crypto.tink.shaded.protobuf.s_2.a());
                    if (keyProto.D() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    l_2 result1 = new l_2();
                    int sizeInBlocks = keyProto.C().size();
                    if (sizeInBlocks != 16 && sizeInBlocks != 32) {
                        throw new InvalidAlgorithmParameterException(String.format("Invalid key size %d; only 16-byte and 32-byte AES keys are supported", Integer.valueOf(sizeInBlocks)));
                    }
                    result1.h = sizeInBlocks;
                    result1.H = y3.w_2.a(serializedKey.e);
                    y3.u_2 rule = result1.g();
                    androidx.appcompat.app.k_2 keyBlueprint = new androidx.appcompat.app.k_2((j_2) null);
                    keyBlueprint.h = rule;
                    keyBlueprint.H = com.google.mlkit.common.sdkinternal.b_2.k(keyProto.C().g(), access);
                    keyBlueprint.I = serializedKey.f;
                    return keyBlueprint.r();
                } catch (k0_2 e3) {
                    throw new GeneralSecurityException("Parsing AesGcmSivKey failed");
                }
            }
            // Modes 16 and 20 check only the type URL and version. The key bytes, the converted
            // field e and field f go straight to a static factory, with no size check in this
            // method.
            case 16: {
                w_2 serializedKey = (w_2) r;
                u_2 access = u_2.r0;
                q_2 su = b0_2.a;
                if (!serializedKey.a.equals("type.googleapis.com/google.crypto.tink.ChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to ChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    b1_2 subs = b1_2.F(serializedKey.c, com.google.crypto.tink.shaded.protobuf.s_2.a());
                    if (subs.D() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    return x_2.a(b0_2.a(serializedKey.e), com.google.mlkit.common.sdkinternal.b_2.k(subs.C().g(), access), serializedKey.f);
                } catch (k0_2 e4) {
                    throw new GeneralSecurityException("Parsing ChaCha20Poly1305Key failed");
                }
            }
            case 20: {
                w_2 serializedKey = (w_2) r;
                u_2 access = u_2.r0;
                q_2 timeTo = h0_2.a;
                if (!serializedKey.a.equals("type.googleapis.com/google.crypto.tink.XChaCha20Poly1305Key")) {
                    throw new IllegalArgumentException("Wrong type URL in call to XChaCha20Poly1305Parameters.parseParameters");
                }
                try {
                    r3_2 tpStr = r3_2.F(serializedKey.c, com.google.crypto.tink.shaded.protobuf.s_2.a());
                    if (tpStr.D() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    return d0_2.a(h0_2.a(serializedKey.e), com.google.mlkit.common.sdkinternal.b_2.k(tpStr.C().g(), access), serializedKey.f);
                } catch (k0_2 e5) {
                    throw new GeneralSecurityException("Parsing XChaCha20Poly1305Key failed");
                }
            }
            // AesCmacKey is the fallback for mode 0 and every mode not matched above, so an
            // unexpected mode reads its record as AES-CMAC and fails the type URL check on a
            // record of another kind.
            default: {
                w_2 serializedKey = (w_2) r;
                u_2 access = u_2.r0;
                q_2 oldDebugProtoKey = d4.f_2.a;
                if (!serializedKey.a.equals("type.googleapis.com/google.crypto.tink.AesCmacKey")) {
                    throw new IllegalArgumentException("Wrong type URL in call to AesCmacParameters.parseParameters");
                }
                try {
                    c_2 keyProto = c_2.H(serializedKey.c, com.google.crypto.tink.shaded.protobuf.s_2.a());
                    if (keyProto.F() != 0) {
                        throw new GeneralSecurityException("Only version 0 keys are accepted");
                    }
                    androidx.appcompat.app.k_2 normRule = new androidx.appcompat.app.k_2((i_2) null);
                    // The key size and the value from E().C() are passed to E and G with no range
                    // check in this method.
                    normRule.E(keyProto.D().size());
                    normRule.G(keyProto.E().C());
                    normRule.I = d4.f_2.a(serializedKey.e);
                    d_2 rule = normRule.k();
                    androidx.appcompat.app.k_2 keyEntry = new androidx.appcompat.app.k_2((androidx.appcompat.app.g_2) null);
                    keyEntry.h = rule;
                    keyEntry.H = com.google.mlkit.common.sdkinternal.b_2.k(keyProto.D().g(), access);
                    keyEntry.I = serializedKey.f;
                    return keyEntry.i();
                } catch (k0_2 | IllegalArgumentException e6) {
                    throw new GeneralSecurityException("Parsing AesCmacKey failed");
                }
            }
        }
    }

    /**
     * countLength ignores mode and forwards the text to the static TextInputLayout.b.
     */
    @Override
    public int countLength(Editable s) { return TextInputLayout.b(s); }

    @Override
    public long create() {
        // Mode 0 takes the CUDA provider's static d and every other mode takes the TensorRT one;
        // the long is returned unchanged.
        switch (mode) {
            case 0:  return OrtCUDAProviderOptions.d();
            default: return OrtTensorRTProviderOptions.d();
        }
    }

    @Override
    public androidx.core.view.j2_2 onApplyWindowInsets(View v, androidx.core.view.j2_2 insets) {
        int[] top = DrawerLayout.L0;
        // The view must be a DrawerLayout, or the cast throws ClassCastException.
        DrawerLayout drawer = (DrawerLayout) v;
        h2_2 wrapped = insets.a;
        // The flag is true only when the b value of wrapped.j() is positive; the returned insets
        // come from wrapped.c(), not the incoming object.
        boolean systemInsets = wrapped.j().b > 0;
        drawer.setChildInsets(insets, systemInsets);
        return wrapped.c();
    }

    @Override
    public void onSave(String content, boolean enabled, String from) {
        // onSave forwards to the static activity method whatever the mode.
        TtsSettingsActivity.onSmsSettingsSaved(content, enabled, from);
    }

    @Override
    public void onTimer() {
        // Modes 25 to 27 select the three explicit branches; any other mode, including 0, runs
        // enableSilentAssistantFromText.
        switch (mode) {
            case 25:
                VoiceEngine.enableSilentAssistantFromCommand();
                break;
            case 26:
                VoiceEngine.enableSleepAssistantFromText();
                break;
            case 27:
                VoiceEngine.enableSleepAssistantFromCommand();
                break;
            default:
                VoiceEngine.enableSilentAssistantFromText();
                break;
        }
    }

}
