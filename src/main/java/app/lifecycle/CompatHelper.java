/*
 * Gathers several unrelated interface implementations in one class, whose int value selects the
 * behaviour of get() and computeResult() and is also returned as the local status code. Most
 * instance methods return fixed results. The static methods stand alone: getMode deletes emoji
 * glyph spans around a collapsed cursor, contain passes a lifecycle event to an activity's
 * lifecycle, setState attaches lifecycle reporting to an activity, and ensureInstance fills the
 * shared instance on demand. The only state is value and the static instance field.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.hardware.camera2.CaptureResult;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.view.inputmethod.InputConnection;

import androidx.camera.core.impl.CameraCaptureMetaData$AeState;
import androidx.camera.core.impl.CameraCaptureMetaData$AfState;
import androidx.camera.core.impl.CameraCaptureMetaData$AwbState;
import androidx.lifecycle.Lifecycle$Event;
import androidx.lifecycle.ReportFragment;

import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;

import app.emoji.EmojiGlyphSpan;
import app.emoji.EmojiState;
import app.modules.SelectionPolicy;
import app.modules.VersionSource;
import app.selection.SelectionResult;
import app.transport.IntOption;

import java.util.Collections;
import java.util.List;

public class CompatHelper implements androidx.appcompat.view.menu.z_2, androidx.camera.core.impl.o_2,
        com.google.android.datatransport.runtime.dagger.internal.b_2, SelectionPolicy,
        com.google.crypto.tink.shaded.protobuf.f0_2, VersionSource {
    /**
     * Read by get(), computeResult() and getLocalStatusCode(); 20 and 23 select special branches,
     * and any value is reported as the local status code.
     */
    public int value;

    public static CompatHelper instance;

    public CompatHelper(int _value) {
        this.value = _value;
    }

    public CompatHelper(int first, int second, int variant) {
        // Variant 2 takes the second value, every other variant the first.
        if (variant != 2) {
            this.value = first;
            return;
        }
        this.value = second;
    }

    @Override
    public boolean f(androidx.appcompat.view.menu.o_2 menu) {
        return false;
    }

    public ProviderInfo getProviderInfo(ResolveInfo resolveInfo) {
        // Throws on every call, so callers must not reach this on an instance of this class.
        throw new IllegalStateException("Unable to get provider info prior to API 19");
    }

    public Signature[] getSignatures(PackageManager packageManager, String str) throws PackageManager.NameNotFoundException {
        // Looks up the package by name with flags 64 and returns its signatures; an unknown name
        // raises NameNotFoundException to the caller.
        return packageManager.getPackageInfo(str, 64).signatures;
    }

    public List queryProviders(PackageManager packageManager, Intent intent) {
        return Collections.emptyList();
    }

    @Override
    public Object get() {
        // Value 20 yields the event name string, and every other value yields a fresh IntOption(1)
        // on each call, so the type returned depends on value.
        switch (this.value) {
            case 20:
                return "com.google.android.datatransport.events";
            default:
                return new IntOption(1);
        }
    }

    @Override
    public void onCloseMenu(androidx.appcompat.view.menu.o_2 menu, boolean flag) {
    }

    /**
     * Deletes text around a collapsed cursor when an EmojiGlyphSpan lies in the range reaching
     * beforeLength back and afterLength forward, and widens that range to cover those spans whole.
     * Returns true only when something was deleted. Null arguments, negative lengths, a missing or
     * non-empty selection, a broken surrogate pair in code-point mode, or no spans in range all
     * return false and leave the text unchanged.
     */
    public static boolean getMode(InputConnection inputConnection, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        Object lock = EmojiState.LOCK;
        boolean deleted = false;
        if (editable != null && inputConnection != null && beforeLength >= 0 && afterLength >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                int end;
                if (inCodePoints) {
                    // Step back over beforeLength code points; -1 on a broken surrogate pair.
                    int remaining = Math.max(beforeLength, 0);
                    int textLength = editable.length();
                    if (selectionStart < 0 || textLength < selectionStart || remaining < 0) {
                        selectionStart = -1;
                    } else {
                        boolean pendingLow = false;
                        // Example: the text is 'a' followed by a surrogate pair at 1 and 2, the
                        // cursor is at 3 and beforeLength is 1. Index 2 is a low surrogate, so
                        // pendingLow is set; index 1 is its high half, remaining reaches 0 and the
                        // start is 1. The pair therefore counts as one code point.
                        while (remaining != 0) {
                            selectionStart--;
                            if (selectionStart < 0) {
                                // Running off the front ends at 0, unless a low surrogate is still
                                // waiting for its high half.
                                selectionStart = pendingLow ? -1 : 0;
                                break;
                            }
                            char charAt = editable.charAt(selectionStart);
                            if (pendingLow) {
                                if (!Character.isHighSurrogate(charAt)) {
                                    selectionStart = -1;
                                    break;
                                }
                                remaining--;
                                pendingLow = false;
                            } else if (!Character.isSurrogate(charAt)) {
                                remaining--;
                            } else if (Character.isHighSurrogate(charAt)) {
                                selectionStart = -1;
                                break;
                            } else {
                                pendingLow = true;
                            }
                        }
                    }
                    // Step forward over afterLength code points; -1 on a broken surrogate pair.
                    int remainingAfter = Math.max(afterLength, 0);
                    // end first holds the text length as the forward bound and is then overwritten
                    // with the result; running out of text with no pending high half leaves it at
                    // the length.
                    end = editable.length();
                    if (selectionEnd < 0 || end < selectionEnd || remainingAfter < 0) {
                        end = -1;
                    } else {
                        boolean pendingHigh = false;
                        while (true) {
                            if (remainingAfter == 0) {
                                end = selectionEnd;
                                break;
                            }
                            if (selectionEnd >= end) {
                                if (pendingHigh) {
                                    end = -1;
                                }
                                break;
                            }
                            char charAt = editable.charAt(selectionEnd);
                            if (pendingHigh) {
                                if (!Character.isLowSurrogate(charAt)) {
                                    end = -1;
                                    break;
                                }
                                remainingAfter--;
                                selectionEnd++;
                                pendingHigh = false;
                            } else if (!Character.isSurrogate(charAt)) {
                                remainingAfter--;
                                selectionEnd++;
                            } else if (Character.isLowSurrogate(charAt)) {
                                end = -1;
                                break;
                            } else {
                                selectionEnd++;
                                pendingHigh = true;
                            }
                        }
                    }
                    if (selectionStart == -1 || end == -1) {
                        return deleted;
                    }
                } else {
                    // Char-unit mode clamps to the text instead of failing: cursor 5, beforeLength
                    // 2 and afterLength 4 in 6 chars give the range 3 to 6.
                    selectionStart = Math.max(selectionStart - beforeLength, 0);
                    end = Math.min(selectionEnd + afterLength, editable.length());
                }
                // The range only locates spans; if none touch it, nothing is deleted.
                EmojiGlyphSpan[] spans = editable.getSpans(selectionStart, end, EmojiGlyphSpan.class);
                if (spans != null && spans.length > 0) {
                    // Widen the range so that whole spans are removed.
                    for (EmojiGlyphSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        selectionStart = Math.min(spanStart, selectionStart);
                        end = Math.max(spanEnd, end);
                    }
                    // Clamping keeps the widened range inside the text, and the batch edit wraps
                    // the deletion as one edit for the input connection.
                    int max = Math.max(selectionStart, 0);
                    int min = Math.min(end, editable.length());
                    inputConnection.beginBatchEdit();
                    editable.delete(max, min);
                    inputConnection.endBatchEdit();
                    deleted = true;
                }
            }
        }
        return deleted;
    }

    @Override
    public int getLocalStatusCode(Context context, String str) {
        // Reports value as the local code, while getStatusCode() always reports 0. With this
        // object as its own source, the default branch of computeResult() decides -1 for a
        // positive value, 1 for a negative one and 0 for zero.
        return this.value;
    }

    @Override
    public int getStatusCode(Context context, String str, boolean flag) {
        return 0;
    }

    @Override
    public SelectionResult computeResult(Context context, String str, VersionSource source) {
        int mode = this.value;
        switch (mode) {
            // Mode 23 stops at the first non-zero code. A local code sets -1 without querying the
            // status code; otherwise a non-zero status code sets 1. When both are zero, the
            // decision is left as the constructor set it.
            case 23: {
                SelectionResult result = new SelectionResult(1);
                if ((result.localCode = source.getLocalStatusCode(context, str)) != 0) {
                    result.decision = -1;
                } else if ((result.statusCode = source.getStatusCode(context, str, true)) != 0) {
                    result.decision = 1;
                }
                return result;
            }
            default: {
                SelectionResult result = new SelectionResult(1);
                // The default mode always queries both codes, passing false to the status query
                // when a local code exists and true when it does not.
                int local = result.localCode = source.getLocalStatusCode(context, str);
                int remote;
                if (local != 0) {
                    remote = source.getStatusCode(context, str, false);
                } else {
                    remote = source.getStatusCode(context, str, true);
                }
                result.statusCode = remote;
                if (result.localCode == 0 && remote == 0) {
                    result.decision = 0;
                    return result;
                }
                // Ties go to -1: local 2 with remote 5 gives 1, local 5 with remote 5 gives -1,
                // and local 0 with remote 3 gives 1.
                result.decision = result.localCode < remote ? 1 : -1;
                return result;
            }
        }
    }

    public void clearCache() {
    }

    public void reset() {
    }

    public boolean isSpanAllowed(Spannable spannable) {
        return false;
    }

    @Override
    public androidx.camera.core.impl.b2_2 a() {
        return androidx.camera.core.impl.b2_2.b;
    }

    /**
     * Together with the methods around it, this returns fixed values: -1 here, UNKNOWN from each
     * of the three state getters and null for the capture result.
     */
    @Override
    public long b() {
        return -1L;
    }

    @Override
    public CameraCaptureMetaData$AeState h() {
        return CameraCaptureMetaData$AeState.UNKNOWN;
    }

    @Override
    public CameraCaptureMetaData$AwbState c() {
        return CameraCaptureMetaData$AwbState.UNKNOWN;
    }

    @Override
    public CameraCaptureMetaData$AfState g() {
        return CameraCaptureMetaData$AfState.UNKNOWN;
    }

    @Override
    public CaptureResult e() {
        return null;
    }

    /**
     * Forwards event only when the activity and the lifecycle it returns are both of the expected
     * types; in every other case the call does nothing.
     */
    public static void contain(Activity activity, Lifecycle$Event event) {
        xf.e("activity", activity);
        xf.e("event", event);
        if (activity instanceof androidx.lifecycle.t_2) {
            androidx.lifecycle.o_2 lifecycle = ((androidx.lifecycle.t_2) activity).getLifecycle();
            if (lifecycle instanceof androidx.lifecycle.v_2) {
                ((androidx.lifecycle.v_2) lifecycle).e(event);
            }
        }
    }

    public static void setState(Activity activity) {
        xf.e("activity", activity);
        // From API 29, a new callbacks object is registered with the activity on each call.
        if (Build.VERSION.SDK_INT >= 29) {
            androidx.lifecycle.k0_2.Companion.getClass();
            activity.registerActivityLifecycleCallbacks(new androidx.lifecycle.k0_2());
        }
        FragmentManager fragmentManager = activity.getFragmentManager();
        // The tag lookup keeps one ReportFragment per activity across repeated calls. Executing
        // pending transactions at once makes the fragment present before this method returns, so a
        // second call right after finds it.
        if (fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") == null) {
            fragmentManager.beginTransaction().add(new ReportFragment(), "androidx.lifecycle.LifecycleDispatcher.report_fragment_tag").commit();
            fragmentManager.executePendingTransactions();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls keep the
     * existing one.
     */
    public static synchronized void ensureInstance() {
        if (CompatHelper.instance == null) {
            CompatHelper.instance = new CompatHelper(0);
        }
    }
}
