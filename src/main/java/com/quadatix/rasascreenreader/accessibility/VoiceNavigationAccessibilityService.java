/*
 * Runs an accessibility service that turns recognised spoken Persian phrases into screen actions:
 * moving accessibility focus, clicking, scrolling, global actions such as Home and Back, and
 * injected key presses, each announced through the text-to-speech queue. Text reaches
 * handleVoiceCommand either directly through getInstance() or as a "command" extra to
 * onStartCommand. It is normalised and matched against the VoiceCommand keywords in declaration
 * order, and the first match runs its action on this service. Most node work is posted to a
 * main-looper Handler, while key injection runs on a fresh thread. A translucent, untouchable
 * overlay view is moved over the focused node's screen bounds after focus changes and
 * accessibility events, and the service recycles the AccessibilityNodeInfo copies it keeps when
 * they are replaced or on destroy.
 */
package com.quadatix.rasascreenreader.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.app.UiAutomation;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import ai.onnxruntime.SharedHelpers;

import com.quadatix.rasascreenreader.PublicVals;
import com.quadatix.rasascreenreader.R;
import com.quadatix.rasascreenreader.services.CGataTextToSpeech;
import com.quadatix.rasascreenreader.untils.Logger;
import com.quadatix.rasascreenreader.untils.StrUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VoiceNavigationAccessibilityService
        extends AccessibilityService
{
    private static final String TAG = "VoiceNavAccessibility";
    /**
     * Passed as raw action ids to performAction in setAccessibilityFocus: the first is tried on
     * the target before ACTION_FOCUS, the second is sent to whichever node held focus before, when
     * that node is not the target.
     */
    private static final int ACTION_A11Y_FOCUS = 0x40;
    private static final int ACTION_CLEAR_A11Y_FOCUS = 0x80;
    /**
     * Delays on the main handler. A content change waits 150 ms before calling updateBorder, which
     * waits FOCUS_DELAY_MS more, so the border moves about 350 ms after the event. A window-state
     * change waits 300 ms before re-checking the keyboard.
     */
    private static final int BORDER_UPDATE_DELAY_MS = 150;
    private static final int FOCUS_DELAY_MS = 200;
    private static final int KEYBOARD_CHECK_DELAY_MS = 300;
    /**
     * Set at the end of onCreate and cleared in onDestroy only while it still points at the object
     * being destroyed, so destroying an older instance late leaves a newer one published.
     */
    private static VoiceNavigationAccessibilityService instance;
    /**
     * Main-looper handler: navigation, click, scroll and read commands post their work here, and
     * the border layout is changed only inside runnables posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WindowManager windowManager;
    private FrameLayout focusBorderView;
    private WindowManager.LayoutParams focusBorderParams;
    /**
     * Gate checked by handleVoiceCommand; it starts true and changes only through setActive.
     */
    private boolean isActive = true;
    /**
     * Owned copies collected in depth-first pre-order; every rebuild recycles the old entries
     * first. currentFocusIndex points into this list, with -1 meaning no known position.
     */
    private final List<AccessibilityNodeInfo> currentFocusableNodes = new ArrayList<>();
    private int currentFocusIndex = -1;
    /**
     * Last result of checkKeyboardVisibility, compared with the fresh result in
     * handleWindowStateChanged to detect the open and close transitions.
     */
    private boolean isKeyboardVisible = false;
    /**
     * Obtained in onCreate and may stay null, in which case sendKeyViaUiAutomation reports failure
     * at once.
     */
    private UiAutomation uiAutomation;
    /**
     * Owned copy of the last node focused while no keyboard was detected, used by onKeyboardClosed
     * to return focus; a replaced copy is recycled first.
     */
    private AccessibilityNodeInfo lastFocusedBeforeKeyboard = null;

    private boolean canHandleCommands() {
        return isActive;
    }

    /**
     * The input-method window check is returned whenever the InputMethodManager is available. The
     * focused-node check runs only when the service is null or the call throws.
     */
    private boolean checkKeyboardVisibility() {
        // Method 1: Input Method Manager
        try {
            // An empty getWindows() list, for example, yields false here without ever reaching the
            // focused-node check below.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                for (AccessibilityWindowInfo window : getWindows())
                    if (window.getType() == AccessibilityWindowInfo.TYPE_INPUT_METHOD)
                        return true;
                return false;
            }

        } catch (Exception e) {
            // Failures from getSystemService or getWindows fall through to the focused-node check.
            SharedHelpers.logError(e, new StringBuilder("Error checking keyboard visibility: "), TAG);
        }

        // Method 2: Check focused node
        AccessibilityNodeInfo focused = getFocusedNode();
        if (focused != null) {
            // Only a focused node whose class name is exactly android.widget.EditText counts as a
            // visible keyboard. The node is recycled here because getFocusedNode hands ownership
            // to its caller.
            String className = focused.getClassName() != null ? focused.getClassName().toString() : "";
            boolean isKeyboard = "android.widget.EditText".equals(className);
            focused.recycle();
            return isKeyboard;
        }
        return false;
    }

    private void cleanup() {
        // clearFocusableNodes() recycles the cached nodes itself
        clearFocusableNodes();
        if (lastFocusedBeforeKeyboard != null) {
            lastFocusedBeforeKeyboard.recycle();
            lastFocusedBeforeKeyboard = null;
        }
    }

    private void clearFocusableNodes() {
        // The field is final and initialised, so the null test never fails; the emptiness check
        // only skips work.
        if (currentFocusableNodes != null && !currentFocusableNodes.isEmpty()) {
            for (AccessibilityNodeInfo node : currentFocusableNodes)
                if (node != null)
                    node.recycle();

            currentFocusableNodes.clear();
        }
    }

    /**
     * Pre-order walk: a node is added before its children, so list order follows the tree top to
     * bottom. Entries are copies, and each child fetched with getChild is recycled once its
     * subtree is done. An exception partway leaves the entries already added in the list.
     */
    private void collectFocusableNodes(AccessibilityNodeInfo node, List<AccessibilityNodeInfo> nodes) {
        if (node == null) return;
        try {
            if (isValidFocusableNode(node))
                nodes.add(AccessibilityNodeInfo.obtain(node));

            // Children are walked even when the parent qualified, so a clickable container and its
            // labelled children can all appear as separate entries.
            int childCount = node.getChildCount();
            for (int i = 0; i < childCount; i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    collectFocusableNodes(child, nodes);
                    child.recycle();
                }
            }
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("Error collecting focusable nodes: "), TAG);
        }
    }

    /**
     * Used only to label the log line in onAccessibilityEvent; event types outside the handled
     * five print their numeric value.
     */
    private String eventToString(int eventType) {
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                return "VIEW_FOCUSED";
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                return "VIEW_CLICKED";
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                return "VIEW_SELECTED";
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                return "WINDOW_STATE_CHANGED";
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                return "WINDOW_CONTENT_CHANGED";
            default:
                return "UNKNOWN(" + eventType + ")";
        }
    }

    /**
     * Returns a new copy of the first qualifying node in pre-order, or null. The caller must
     * recycle the result; the node passed in is not recycled here, and errors are logged and
     * treated as not found.
     */
    private AccessibilityNodeInfo findFirstFocusableNode(AccessibilityNodeInfo node) {
        if (node == null)
            return null;
        try {
            if (isValidFocusableNode(node))
                return AccessibilityNodeInfo.obtain(node);

            for (int i = 0; i < node.getChildCount(); i++) {
                AccessibilityNodeInfo child = node.getChild(i);
                if (child != null) {
                    AccessibilityNodeInfo result = findFirstFocusableNode(child);
                    child.recycle();
                    if (result != null)
                        return result;
                }
            }

        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("Error finding first focusable: "), TAG);
        }
        return null;
    }

    /**
     * Same pre-order search with isKeyboardKey as the test, but without a try block, so exceptions
     * reach the caller.
     */
    private AccessibilityNodeInfo findFirstKeyboardKey(AccessibilityNodeInfo node) {
        if (node == null) return null;
        if (isKeyboardKey(node))
            return AccessibilityNodeInfo.obtain(node);

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                AccessibilityNodeInfo result = findFirstKeyboardKey(child);
                child.recycle();
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Last-resort search used by getFocusedNode when neither findFocus call finds anything; a node
     * with either the input-focus or the accessibility-focus flag matches, first in pre-order.
     */
    private AccessibilityNodeInfo findFocusedNode(AccessibilityNodeInfo node) {
        if (node == null) return null;
        if (node.isFocused() || node.isAccessibilityFocused())
            return AccessibilityNodeInfo.obtain(node);

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                AccessibilityNodeInfo result = findFocusedNode(child);
                child.recycle();
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Pre-order search for any scrollable node, returning a copy that the caller owns; the
     * starting node itself is returned as a copy if it scrolls.
     */
    private AccessibilityNodeInfo findScrollableInTree(AccessibilityNodeInfo node) {
        if (node == null)
            return null;
        if (node.isScrollable())
            return AccessibilityNodeInfo.obtain(node);

        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo child = node.getChild(i);
            if (child != null) {
                AccessibilityNodeInfo result = findScrollableInTree(child);
                child.recycle();
                if (result != null)
                    return result;
            }
        }
        return null;
    }

    /**
     * Prefers the focused node or its nearest scrollable ancestor, then falls back to the first
     * scrollable node in the active window. The returned node is owned by the caller, which
     * recycles it after scrolling.
     */
    private AccessibilityNodeInfo findScrollableNode() {
        AccessibilityNodeInfo focused = getFocusedNode();
        if (focused != null) {
            if (focused.isScrollable())
                return focused;

            // Each non-scrollable ancestor is recycled before moving up, so only the returned node
            // stays alive.
            AccessibilityNodeInfo node = focused.getParent();
            focused.recycle();
            while (node != null) {
                if (node.isScrollable())
                    return node;

                AccessibilityNodeInfo parent = node.getParent();
                node.recycle();
                node = parent;
            }
        }
        // Reached when nothing is focused or no focused ancestor scrolls.
        AccessibilityNodeInfo root = this.getRootInActiveWindow();
        if (root != null) {
            AccessibilityNodeInfo scrollable = findScrollableInTree(root);
            root.recycle();
            return scrollable;
        }
        return null;
    }

    /**
     * Focuses the first pre-order node that passes isValidFocusableNode in the active window,
     * announces it and moves the border. Unlike focusLastElement it neither rebuilds
     * currentFocusableNodes nor sets currentFocusIndex; the next node-list step finds its position
     * again from the actual focus.
     */
    private boolean focusFirstElement() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null)
            return false;
        AccessibilityNodeInfo firstNode = findFirstFocusableNode(root);
        if (firstNode != null) {
            boolean success = setAccessibilityFocus(firstNode);
            if (success) {
                String desc = getNodeDescription(firstNode);
                Logger.d(TAG, "✓ Focused first element: " + desc);
                speakDescription(PublicVals.getContext().getResources().getString(R.string.first_element_colon) + desc);
                updateFocusBorder(firstNode);
            }
            // The copy and the root are both released before returning, whether or not focus was
            // taken.
            firstNode.recycle();
            root.recycle();
            return success;
        }
        root.recycle();
        return false;
    }

    /**
     * Rebuilds the list and focuses its last entry. That node stays owned by
     * currentFocusableNodes, so it is not recycled here.
     */
    private boolean focusLastElement() {
        updateFocusableNodesList();
        if (currentFocusableNodes.isEmpty())
            return false;

        AccessibilityNodeInfo lastNode = currentFocusableNodes.get(currentFocusableNodes.size() - 1);
        boolean success = setAccessibilityFocus(lastNode);
        if (success) {
            currentFocusIndex = currentFocusableNodes.size() - 1;
            String desc = getNodeDescription(lastNode);
            Logger.d(TAG, "✓ Focused last element: " + desc);
            speakDescription(PublicVals.getContext().getResources().getString(R.string.last_element_colon) + desc);
            updateFocusBorder(lastNode);
        }

        return success;
    }

    /**
     * Joins every keyword of every VoiceCommand, each passed through StrUtils.addDoubleQuotes,
     * with a comma between neighbours and none at the end; keywords a and b give the converted a,
     * a comma, then the converted b.
     */
    public static String getAllVoiceCommandsSTR(){
        String[] allCommads = getAllVoiceCommands();
        StringBuilder cmds = new StringBuilder();
        for (int i=0; i<allCommads.length; i++){
            if (i>0)
                cmds.append(",");

            cmds.append(StrUtils.addDoubleQuotes(allCommads[i]));
        }

        return cmds.toString();
    }

    /**
     * Keywords come out in enum declaration order, then array order, including a keyword that two
     * commands share, with zero-width non-joiners kept as written.
     */
    public static String[] getAllVoiceCommands() {
        List<String> commands = new ArrayList<>();
        for (VoiceCommand vc : VoiceCommand.values())
            Collections.addAll(commands, vc.keywords);

        return commands.toArray(new String[0]);
    }

    /**
     * Builds the long form spoken by readCurrentElement: the translated short class name and a
     * colon, then the content description, else the text, else a no-content string, then checked
     * state for checkable nodes and a disabled marker. An enabled, checked android.widget.CheckBox
     * labelled Agree gives the check-box label, ": Agree, " and the checked string.
     */
    private String getDetailedNodeDescription(AccessibilityNodeInfo node) {
        if (node == null)
            return PublicVals.getContext().getResources().getString(R.string.unknown);

        StringBuilder description = new StringBuilder();
        if (node.getClassName() != null) {
            String className = node.getClassName().toString();
            int lastDot = className.lastIndexOf('.');
            if (lastDot >= 0)
                className = className.substring(lastDot + 1);

            description.append(translateClassName(className)).append(": ");
        }

        CharSequence contentDesc = node.getContentDescription();
        if (contentDesc != null && contentDesc.length() > 0)
            description.append(contentDesc);
        else {
            CharSequence text = node.getText();
            if (text != null && text.length() > 0)
                description.append(text);
            else
                description.append(PublicVals.getContext().getResources().getString(R.string.no_content));
        }

        if (node.isCheckable()) {
            description.append(", ");
            description.append(node.isChecked() ?
                    PublicVals.getContext().getResources().getString(R.string.checked) :
                    PublicVals.getContext().getResources().getString(R.string.unchecked));
        }
        if (!node.isEnabled())
            description.append(", " + PublicVals.getString(R.string.disabled));

        return description.toString();
    }

    /**
     * Tries accessibility focus first, then input focus, then a tree search for either flag. The
     * returned node belongs to the caller and must be recycled; only the root is recycled here.
     */
    private AccessibilityNodeInfo getFocusedNode() {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) return null;
        AccessibilityNodeInfo focused = root.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
        if (focused == null)
            focused = root.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);

        if (focused == null)
            focused = findFocusedNode(root);

        root.recycle();
        return focused;
    }

    public static VoiceNavigationAccessibilityService getInstance() {
        return instance;
    }

    /**
     * Short form used after navigation and clicks: a content description wins over text, then
     * comes the translated short class name, then a generic element string. The class name is cut
     * after its last dot, so android.widget.Button becomes Button before translation, while a name
     * without a dot is used whole.
     */
    private String getNodeDescription(AccessibilityNodeInfo node) {
        if (node == null)
            return PublicVals.getContext().getResources().getString(R.string.unknown);

        CharSequence desc = node.getContentDescription();
        if (desc != null && desc.length() > 0)
            return desc.toString();

        CharSequence text = node.getText();
        if (text != null && text.length() > 0)
            return text.toString();

        if (node.getClassName() != null) {
            String className = node.getClassName().toString();
            int lastDot = className.lastIndexOf('.');
            if (lastDot >= 0)
                className = className.substring(lastDot + 1);

            return translateClassName(className);
        }
        return PublicVals.getContext().getResources().getString(R.string.element);
    }

    /**
     * Moves the border to the newly focused node and, while no keyboard is detected, keeps a copy
     * as the node to return to after the keyboard closes. A copy is needed because
     * onAccessibilityEvent recycles the event source right after this returns.
     */
    private void handleViewFocused(AccessibilityNodeInfo node) {
        if (node != null) {
            updateFocusBorder(node);
            if (!isKeyboardVisible) {
                if (lastFocusedBeforeKeyboard != null)
                    lastFocusedBeforeKeyboard.recycle();

                lastFocusedBeforeKeyboard = AccessibilityNodeInfo.obtain(node);
            }
        }
    }

    private void handleViewInteraction() {
        updateBorder();
    }

    /**
     * Every content-change event schedules its own border update, and that update waits
     * FOCUS_DELAY_MS more before reading focus.
     */
    private void handleWindowContentChanged() {
        handler.postDelayed(this::updateBorder, BORDER_UPDATE_DELAY_MS);
    }

    /**
     * After KEYBOARD_CHECK_DELAY_MS the keyboard state is read again and compared with the stored
     * one; only a change fires onKeyboardOpened or onKeyboardClosed, and the border is refreshed
     * either way.
     */
    private void handleWindowStateChanged(AccessibilityEvent event) {
        handler.postDelayed(() -> {
            boolean wasKeyboardVisible = isKeyboardVisible;
            isKeyboardVisible = checkKeyboardVisibility();
            if (wasKeyboardVisible && !isKeyboardVisible)
                onKeyboardClosed();
            else if (!wasKeyboardVisible && isKeyboardVisible)
                onKeyboardOpened();

            updateBorder();
        }, KEYBOARD_CHECK_DELAY_MS);
    }

    /**
     * Both tests must hold: the class name contains Button or Key, and the package name contains
     * inputmethod or keyboard. The comparisons are case-sensitive substring checks.
     */
    private boolean isKeyboardKey(AccessibilityNodeInfo node) {
        if (node == null) return false;
        String className = node.getClassName() != null ? node.getClassName().toString() : "";
        String packageName = node.getPackageName() != null ? node.getPackageName().toString() : "";
        return (className.contains("Button") || className.contains("Key")) &&
                (packageName.contains("inputmethod") || packageName.contains("keyboard"));
    }

    /**
     * Media and volume keys are the only codes that sendKeyEvent retries through the media-button
     * broadcast.
     */
    private boolean isMediaKey(int keyCode){
        return keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
                keyCode == KeyEvent.KEYCODE_MEDIA_NEXT ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS ||
                keyCode == KeyEvent.KEYCODE_MEDIA_STOP ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
                keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE;
    }

    /**
     * Filter for the node list and the first-element search. A node must be visible, enabled,
     * offer an action or carry text or a content description, measure at least 10 pixels each way,
     * and have no Decorator, Background or Divider in its class name. A clickable strip 9 pixels
     * wide and 200 high is therefore dropped.
     */
    private boolean isValidFocusableNode(AccessibilityNodeInfo node) {
        if (node == null)
            return false;
        if (!node.isVisibleToUser())
            return false;
        if (!node.isEnabled())
            return false;
        boolean hasAction = node.isClickable() ||
                node.isFocusable() ||
                node.isCheckable() ||
                node.isLongClickable() ||
                node.isScrollable();
        boolean hasContent = (node.getText() != null && node.getText().length() > 0) ||
                (node.getContentDescription() != null && node.getContentDescription().length() > 0);
        if (!hasAction && !hasContent)
            return false;

        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        if (bounds.width() < 10 || bounds.height() < 10)
            return false;

        if (node.getClassName() != null) {
            String className = node.getClassName().toString();
            if (className.contains("Decorator") ||
                    className.contains("Background") ||
                    className.contains("Divider"))
                return false;
        }
        return true;
    }

    /**
     * Static check using the same normalisation and substring rule as handleVoiceCommand, so it
     * returns true exactly when some command would match; it does not look at isActive. Null text
     * returns false.
     */
    public static boolean isVoiceCommand(String text) {
        if (text == null) return false;
        String normalized = text.toLowerCase()
                .replace("\u200C", "")
                .replace("ي", "ی")
                .replace("ك", "ک")
                .trim();
        for (VoiceCommand vc : VoiceCommand.values())
            for (String keyword : vc.keywords)
                if (normalized.contains(keyword.replace("\u200C", "")))
                    return true;

        return false;
    }
    private boolean isVolumeKey(int keyCode){
        return keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                keyCode == KeyEvent.KEYCODE_VOLUME_MUTE;
    }

    /**
     * Directional moves try focusSearch first. If that fails, a global D-pad action runs and a
     * generic moved message is spoken, since the new target is not known yet, and updateBorder
     * reads focus again after FOCUS_DELAY_MS.
     */
    private void navigateDown() {
        handler.post(() -> {
            Logger.d(TAG, "↓ Navigate Down");
            if (navigateUsingFocusSearch(View.FOCUS_DOWN))
                return;

            if (performGlobalAction(GLOBAL_ACTION_DPAD_DOWN)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.moved_to_down));
                updateBorder();
                return;
            }
            speakDescription(PublicVals.getContext().getResources().getString(R.string.down_element_not_found));
        });
    }

    private void navigateLeft() {
        handler.post(() -> {
            Logger.d(TAG, "← Navigate Left");
            if (navigateUsingFocusSearch(View.FOCUS_LEFT))
                return;

            if (performGlobalAction(GLOBAL_ACTION_DPAD_LEFT)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.moved_to_left));
                updateBorder();
                return;
            }
            speakDescription(PublicVals.getContext().getResources().getString(R.string.left_element_not_found));
        });
    }

    /**
     * Next and previous step through the cached node list, wrapping at the ends, rather than using
     * focusSearch; the D-pad global action is only a fallback when the list is empty or no entry
     * accepts focus.
     */
    private void navigateNext() {
        handler.post(() -> {
            Logger.d(TAG, "→ Navigate Next");
            if (navigateUsingNodeList(1))
                return;

            if (performGlobalAction(GLOBAL_ACTION_DPAD_DOWN)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.moved_to_next));
                updateBorder();
                return;
            }
            speakDescription(PublicVals.getContext().getResources().getString(R.string.next_element_not_found));
        });
    }

    private void navigatePrevious() {
        handler.post(() -> {
            Logger.d(TAG, "← Navigate Previous");
            if (navigateUsingNodeList(-1))
                return;

            if (performGlobalAction(GLOBAL_ACTION_DPAD_UP)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.moved_to_previous));
                updateBorder();
                return;
            }
            speakDescription(PublicVals.getContext().getResources().getString(R.string.previous_element_not_found));
        });
    }

    private void navigateRight() {
        handler.post(() -> {
            Logger.d(TAG, "→ Navigate Right");
            if (navigateUsingFocusSearch(View.FOCUS_RIGHT))
                return;

            if (performGlobalAction(GLOBAL_ACTION_DPAD_RIGHT)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.moved_to_right));
                updateBorder();
                return;
            }
            speakDescription(PublicVals.getContext().getResources().getString(R.string.right_element_not_found));
        });
    }

    /**
     * focusFirstElement already queues its own announcement with the description, so a successful
     * jump queues this shorter message behind it.
     */
    private void navigateToFirst() {
        handler.post(() -> {
            Logger.d(TAG, "⇤ Navigate to First");
            if (focusFirstElement()) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.first_element));
                updateBorder();
            } else
                speakDescription(PublicVals.getContext().getResources().getString(R.string.first_element_not_found));
        });
    }

    /**
     * As with navigateToFirst, the announcement made inside focusLastElement comes first and this
     * message is queued behind it.
     */
    private void navigateToLast() {
        handler.post(() -> {
            Logger.d(TAG, "⇥ Navigate to Last");
            if (focusLastElement()) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.last_element));
                updateBorder();
            } else
                speakDescription(PublicVals.getContext().getResources().getString(R.string.last_element_not_found));
        });
    }

    private void navigateUp() {
        handler.post(() -> {
            Logger.d(TAG, "↑ Navigate Up");
            if (navigateUsingFocusSearch(View.FOCUS_UP))
                return;

            if (performGlobalAction(GLOBAL_ACTION_DPAD_UP)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.moved_to_up));
                updateBorder();
                return;
            }
            speakDescription(PublicVals.getContext().getResources().getString(R.string.up_element_not_found));
        });
    }

    /**
     * Asks the platform for the node next to the current focus in the given View direction. With
     * nothing focused it focuses the first element instead and returns that result. A missing next
     * node, or one equal to the current focus, returns false so the caller can try the D-pad
     * action.
     */
    private boolean navigateUsingFocusSearch(int direction) {
        AccessibilityNodeInfo currentFocus = getFocusedNode();
        if (currentFocus == null)
            return focusFirstElement();

        try {
            AccessibilityNodeInfo nextFocus = currentFocus.focusSearch(direction);
            if (nextFocus != null && !nodesEqual(nextFocus, currentFocus)) {
                boolean success = setAccessibilityFocus(nextFocus);
                if (success) {
                    String desc = getNodeDescription(nextFocus);
                    Logger.d(TAG, "✓ Focused via focusSearch: " + desc);
                    speakDescription(desc);
                    updateFocusBorder(nextFocus);
                }
                nextFocus.recycle();
                currentFocus.recycle();
                return success;
            }
            // Both nodes are recycled on every path, including the one where focus does not move.
            if (nextFocus != null)
                nextFocus.recycle();

            currentFocus.recycle();
        } catch (Exception e) {
            Logger.e(TAG, "Error in focusSearch: " + e.getMessage());
            currentFocus.recycle();
        }
        return false;
    }

    /**
     * Rebuilds the list, locates the current focus in it, then moves one entry in the given
     * direction, wrapping around. The caller passes 1 for next and -1 for previous.
     */
    private boolean navigateUsingNodeList(int direction) {
        try {
            updateFocusableNodesList();

            if (currentFocusableNodes.isEmpty()) {
                Logger.d(TAG, "No focusable nodes found");
                return false;
            }
            AccessibilityNodeInfo currentFocus = getFocusedNode();
            if (currentFocus != null) {
                for (int i = 0; i < currentFocusableNodes.size(); i++) {
                    if (nodesEqual(currentFocusableNodes.get(i), currentFocus)) {
                        currentFocusIndex = i;
                        break;
                    }
                }
                currentFocus.recycle();
            }
            // With five nodes and focus at index 4, direction 1 gives 5, which wraps to 0. If the
            // focused node is not in the list, the index stays -1 from the rebuild, so 1 gives 0
            // and -1 gives -2, which wraps to the last entry.
            int nextIndex = currentFocusIndex + direction;
            if (nextIndex >= currentFocusableNodes.size())
                nextIndex = 0;
            else if (nextIndex < 0)
                nextIndex = currentFocusableNodes.size() - 1;

            AccessibilityNodeInfo nextNode = currentFocusableNodes.get(nextIndex);
            boolean success = setAccessibilityFocus(nextNode);
            if (success) {
                currentFocusIndex = nextIndex;
                String desc = getNodeDescription(nextNode);
                Logger.d(TAG, "✓ Focused node " + (nextIndex + 1) + "/" + currentFocusableNodes.size() + ": " + desc);
                speakDescription(desc);
                updateFocusBorder(nextNode);
            } else {
                // If the chosen node refuses focus, every other entry is tried once, stepping
                // further in the same direction; positive overflow uses a plain modulo and
                // negatives are shifted into range. With five nodes, nextIndex 0 and direction -1,
                // step 1 gives -1, and ((-1 % 5) + 5) % 5 = 4.
                Logger.d(TAG, "⚠ Focus failed on node " + nextIndex + ", trying next in direction");
                for (int step = 1; step < currentFocusableNodes.size(); step++) {
                    int tryIndex = nextIndex + (direction * step);
                    if (tryIndex >= currentFocusableNodes.size()) {
                        tryIndex = tryIndex % currentFocusableNodes.size();
                    } else if (tryIndex < 0) {
                        int positiveMod = ((tryIndex % currentFocusableNodes.size()) + currentFocusableNodes.size()) % currentFocusableNodes.size();
                        tryIndex = positiveMod;
                    }
                    AccessibilityNodeInfo tryNode = currentFocusableNodes.get(tryIndex);
                    if (setAccessibilityFocus(tryNode)) {
                        currentFocusIndex = tryIndex;
                        String desc = getNodeDescription(tryNode);
                        Logger.d(TAG, "✓ Focused fallback node " + (tryIndex + 1) + "/" + currentFocusableNodes.size() + ": " + desc);
                        speakDescription(desc);
                        updateFocusBorder(tryNode);
                        return true;
                    }
                }
            }
            // True here means the first choice took focus; when the fallback loop finds no taker,
            // the method still returns false.
            return success;
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("Error in navigateUsingNodeList: "), TAG);
            return false;
        }
    }


    /**
     * Relies on AccessibilityNodeInfo.equals, so two separately obtained copies of the same
     * on-screen node compare equal; null on either side is never equal.
     */
    private boolean nodesEqual(AccessibilityNodeInfo a, AccessibilityNodeInfo b) {
        if (a == null || b == null)
            return false;

        return a.equals(b);
    }

    /**
     * Lower-cases with the default locale, drops zero-width non-joiners, maps the Arabic forms of
     * yeh and kaf to their Persian forms, and trims. The text must not be null; handleVoiceCommand
     * checks for null before calling.
     */
    private String normalize(String text) {
        return text.toLowerCase()
                .replace("\u200C", "")
                .replace("ي", "ی")
                .replace("ك", "ک")
                .trim();
    }

    /**
     * After FOCUS_DELAY_MS, focus goes back to the node saved by handleViewFocused. The saved copy
     * is kept, not recycled, so a later close can use it again. With no saved node, the first
     * element is focused instead.
     */
    private void onKeyboardClosed() {
        Logger.d(TAG, "⌨ Keyboard closed");
        handler.postDelayed(() -> {
            if (lastFocusedBeforeKeyboard != null) {
                if (setAccessibilityFocus(lastFocusedBeforeKeyboard)) {
                    Logger.d(TAG, "✓ Restored focus to previous element");
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.keyboard_closed));
                    updateFocusBorder(lastFocusedBeforeKeyboard);
                }
            } else
                focusFirstElement();
        }, FOCUS_DELAY_MS);
    }

    /**
     * After FOCUS_DELAY_MS the active window is searched for the first node that isKeyboardKey
     * accepts and focus moves there; if none is found, nothing is spoken.
     */
    private void onKeyboardOpened() {
        Logger.d(TAG, "⌨ Keyboard opened");
        handler.postDelayed(() -> {
            AccessibilityNodeInfo root = getRootInActiveWindow();
            if (root != null) {
                AccessibilityNodeInfo firstKey = findFirstKeyboardKey(root);
                if (firstKey != null) {
                    if (setAccessibilityFocus(firstKey)) {
                        Logger.d(TAG, "✓ Focused on keyboard key");
                        speakDescription(PublicVals.getContext().getResources().getString(R.string.keyboard_opened));
                        updateFocusBorder(firstKey);
                    }
                    firstKey.recycle();
                }
                root.recycle();
            }
        }, FOCUS_DELAY_MS);
    }

    /**
     * Global actions run on the calling thread, speak a success or an error string, and refresh
     * the border only on success; performBack, performHome and performRecents follow the same
     * pattern.
     */
    private void openNotifications() {
        Logger.d(TAG, "Action: NOTIFICATIONS");
        boolean success = performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS);
        speakDescription(PublicVals.getContext().getResources().getString(success ? R.string.notifications : R.string.notifications_error));
        if (success)
            updateBorder();
    }

    private void openPowerDialog() {
        Logger.d(TAG, "Action: POWER_DIALOG");
        boolean success = performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        speakDescription(PublicVals.getContext().getResources().getString(success ? R.string.power_dialog : R.string.power_dialog_error));
        if (success)
            updateBorder();
    }

    private void openQuickSettings() {
        Logger.d(TAG, "Action: QUICK_SETTINGS");
        boolean success = performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        speakDescription(PublicVals.getContext().getResources().getString(success ? R.string.quick_settings : R.string.quick_settings_error));
        if (success)
            updateBorder();
    }

    private void performBack(){
        Logger.d(TAG, "Action: BACK");
        boolean success = performGlobalAction(GLOBAL_ACTION_BACK);
        speakDescription(PublicVals.getContext().getResources().getString(success ? R.string.back : R.string.back_error));
        if (success)
            updateBorder();
    }

    /**
     * Clicks the focused node if it is clickable, else the nearest clickable ancestor whose click
     * succeeds, else performs a D-pad center global action. Ancestors that fail are recycled while
     * walking up, and the focused node is recycled on every exit.
     */
    private void performClick() {
        handler.post(() -> {
            AccessibilityNodeInfo focused = getFocusedNode();
            if (focused == null) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.no_element_focused));
                return;
            }
            if (focused.isClickable() && focused.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                String desc = getNodeDescription(focused);
                Logger.d(TAG, "✓ Clicked: " + desc);
                speakDescription(PublicVals.getContext().getResources().getString(R.string.clicked_colon) + desc);
                focused.recycle();
                return;
            }
            // Fall back to the nearest clickable ancestor
            AccessibilityNodeInfo parent = focused.getParent();
            while (parent != null) {
                if (parent.isClickable() && parent.performAction(AccessibilityNodeInfo.ACTION_CLICK)) {
                    String desc = getNodeDescription(parent);
                    Logger.d(TAG, "✓ Clicked parent: " + desc);
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.clicked_colon) + desc);
                    parent.recycle();
                    focused.recycle();
                    return;
                }
                AccessibilityNodeInfo grandParent = parent.getParent();
                parent.recycle();
                parent = grandParent;
            }
            if (performGlobalAction(GLOBAL_ACTION_DPAD_CENTER)) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.selected));
                focused.recycle();
                return;
            }
            focused.recycle();
            speakDescription(PublicVals.getContext().getResources().getString(R.string.element_not_clickable));
        });
    }

    private void performHome(){
        Logger.d(TAG, "Action: HOME");
        boolean success = performGlobalAction(GLOBAL_ACTION_HOME);
        speakDescription(PublicVals.getContext().getResources().getString(success ? R.string.home : R.string.home_error));
        if (success)
            updateBorder();
    }

    /**
     * Unlike performClick there is no ancestor fallback: only the focused node itself is
     * long-clicked, with separate messages for a node that is not long-clickable and for a failed
     * action.
     */
    private void performLongClick() {
        handler.post(() -> {
            AccessibilityNodeInfo focused = getFocusedNode();
            if (focused == null) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.no_element_focused));
                return;
            }
            if (focused.isLongClickable()) {
                if (focused.performAction(AccessibilityNodeInfo.ACTION_LONG_CLICK)) {
                    String desc = getNodeDescription(focused);
                    Logger.d(TAG, "✓ Long clicked: " + desc);
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.long_clicked_colon) + desc);
                } else
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.long_click_error));
            } else
                speakDescription(PublicVals.getContext().getResources().getString(R.string.element_not_long_clickable));

            focused.recycle();
        });
    }

    private void performRecents(){
        Logger.d(TAG, "Action: RECENTS");
        boolean success = performGlobalAction(GLOBAL_ACTION_RECENTS);
        speakDescription(PublicVals.getContext().getResources().getString(success ? R.string.recents : R.string.recents_error));
        if (success)
            updateBorder();
    }

    /**
     * Speaks the detailed description of whatever getFocusedNode returns, including checked and
     * disabled state.
     */
    private void readCurrentElement() {
        handler.post(() -> {
            AccessibilityNodeInfo focused = getFocusedNode();
            if (focused == null) {
                speakDescription(PublicVals.getContext().getResources().getString(R.string.no_element_focused));
                return;
            }
            String description = getDetailedNodeDescription(focused);
            Logger.d(TAG, "Reading: " + description);
            speakDescription(description);
            focused.recycle();
        });
    }

    /**
     * Removes only the focus border view; any exception from removeView is logged and swallowed.
     */
    private void removeOverlay(){
        if (windowManager != null) {
            try {
                if (focusBorderView != null)
                    windowManager.removeView(focusBorderView);

                Logger.d(TAG, "✓ Overlays removed");
            } catch (Exception e) {
                SharedHelpers.logError(e, new StringBuilder("✗ Error removing overlays: "), TAG);
            }
        }
    }

    /**
     * Scrolls forward on the node findScrollableNode picks; scrollUp mirrors this with the
     * backward action.
     */
    private void scrollDown() {
        handler.post(() -> {
            AccessibilityNodeInfo scrollable = findScrollableNode();
            if (scrollable != null) {
                if (scrollable.performAction(AccessibilityNodeInfo.ACTION_SCROLL_FORWARD)) {
                    Logger.d(TAG, "✓ Scrolled down");
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.scrolled_down));
                } else
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.cant_scroll_down));

                scrollable.recycle();
            } else
                speakDescription(PublicVals.getContext().getResources().getString(R.string.no_scrollable_element));
        });
    }

    private void scrollUp(){
        handler.post(() -> {
            AccessibilityNodeInfo scrollable = findScrollableNode();
            if (scrollable != null) {
                if (scrollable.performAction(AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD)) {
                    Logger.d(TAG, "✓ Scrolled up");
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.scrolled_up));
                } else
                    speakDescription(PublicVals.getContext().getResources().getString(R.string.cant_scroll_up));

                scrollable.recycle();
            } else
                speakDescription(PublicVals.getContext().getResources().getString(R.string.no_scrollable_element));
        });
    }

    /**
     * Key helpers queue their spoken label first and then hand the code to sendKeyEvent, which
     * returns at once because the injection runs on its own thread.
     */
    private void sendKeyBackspace() {
        Logger.d(TAG, "Key: BACKSPACE");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.delete_key));
        sendKeyEvent(KeyEvent.KEYCODE_DEL);
    }

    private void sendKeyComma() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.comma_key));
        sendKeyEvent(KeyEvent.KEYCODE_COMMA);
    }

    private void sendKeyDot() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.dot_key));
        sendKeyEvent(KeyEvent.KEYCODE_PERIOD);
    }

    private void sendKeyEnter() {
        Logger.d(TAG, "Key: ENTER");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.enter_key));
        sendKeyEvent(KeyEvent.KEYCODE_ENTER);
    }

    private void sendKeyEquals() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.equals_key));
        sendKeyEvent(KeyEvent.KEYCODE_EQUALS);
    }

    private void sendKeyEsc() {
        Logger.d(TAG, "Key: ESC");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.esc_key));
        sendKeyEvent(KeyEvent.KEYCODE_ESCAPE);
    }

    /**
     * Runs on a new thread because sendKeyViaShell blocks on waitFor. The first method that
     * succeeds stops the chain and posts a border refresh 300 ms later on the main handler; if all
     * fail, only an error is logged.
     */
    private void sendKeyEvent(int keyCode){
        new Thread(() -> {
            // Try shell, then UiAutomation, then a media-button broadcast for media/volume keys
            boolean success = sendKeyViaShell(keyCode);
            if (!success)
                success = sendKeyViaUiAutomation(keyCode);

            if (!success && (isMediaKey(keyCode) || isVolumeKey(keyCode)))
                success = sendKeyViaBroadcast(keyCode);

            if (success)
                handler.postDelayed(this::updateBorder, 300);
            else
                Logger.e(TAG, "✗ All methods failed for keyCode: " + keyCode);
        }).start();
    }

    private void sendKeyMediaNext() {
        Logger.d(TAG, "Key: MEDIA_NEXT");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.next_track));
        sendKeyEvent(KeyEvent.KEYCODE_MEDIA_NEXT);
    }

    private void sendKeyMediaPlayPause() {
        Logger.d(TAG, "Key: MEDIA_PLAY_PAUSE");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.play_pause));
        sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
    }

    private void sendKeyMediaPrev() {
        Logger.d(TAG, "Key: MEDIA_PREV");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.previous_track));
        sendKeyEvent(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
    }

    private void sendKeyMediaStop() {
        Logger.d(TAG, "Key: MEDIA_STOP");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.stop));
        sendKeyEvent(KeyEvent.KEYCODE_MEDIA_STOP);
    }

    private void sendKeyMinus() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.minus_key));
        sendKeyEvent(KeyEvent.KEYCODE_MINUS);
    }

    private void sendKeyMute() {
        Logger.d(TAG, "Key: MUTE");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.mute));
        sendKeyEvent(KeyEvent.KEYCODE_VOLUME_MUTE);
    }

    /**
     * Relies on KEYCODE_0 through KEYCODE_9 being consecutive, so number 3 yields KEYCODE_3; the
     * shown callers pass only 0 to 9.
     */
    private void sendKeyNumber(int number) {
        Logger.d(TAG, "Key: NUMBER_" + number);
        speakDescription(PublicVals.getContext().getResources().getString(R.string.number_key) + number);
        sendKeyEvent(KeyEvent.KEYCODE_0 + number);
    }

    private void sendKeyPlus() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.plus_key));
        sendKeyEvent(KeyEvent.KEYCODE_PLUS);
    }

    private void sendKeyPound() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.pound_key));
        sendKeyEvent(KeyEvent.KEYCODE_POUND);
    }

    private void sendKeySpace() {
        Logger.d(TAG, "Key: SPACE");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.space_key));
        sendKeyEvent(KeyEvent.KEYCODE_SPACE);
    }

    private void sendKeyStar() {
        speakDescription(PublicVals.getContext().getResources().getString(R.string.star_key));
        sendKeyEvent(KeyEvent.KEYCODE_STAR);
    }

    /**
     * Sends a down and then an up KeyEvent as ACTION_MEDIA_BUTTON broadcasts, reusing one Intent
     * and replacing its key extra between the sends. sendBroadcast returns nothing, so success
     * here only means that neither send threw.
     */
    private boolean sendKeyViaBroadcast(int keyCode) {
        try {
            Intent downIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            long eventTime = System.currentTimeMillis();
            KeyEvent downEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_DOWN, keyCode, 0);
            KeyEvent upEvent = new KeyEvent(eventTime, eventTime, KeyEvent.ACTION_UP, keyCode, 0);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, downEvent);
            sendBroadcast(downIntent);
            downIntent.putExtra(Intent.EXTRA_KEY_EVENT, upEvent);
            sendBroadcast(downIntent);
            Logger.d(TAG, "✓ Broadcast success: " + keyCode);
            return true;
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Broadcast failed: "), TAG);
            return false;
        }
    }

    /**
     * Runs the input keyevent command with the code and waits for it to finish; only exit code 0
     * counts as success. The process is destroyed in finally whatever the outcome.
     */
    private boolean sendKeyViaShell(int keyCode) {
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("input keyevent " + keyCode);
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                Logger.d(TAG, "✓ Shell success: " + keyCode);
                return true;
            }
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Shell failed: "), TAG);
        } finally {
            if (process != null)
                process.destroy();
        }
        return false;
    }

    /**
     * Injects a down then an up event and waits for each; because of &&, the up event is not
     * injected when the down injection fails.
     */
    private boolean sendKeyViaUiAutomation(int keyCode) {
        if (uiAutomation == null)
            return false;
        try {
            long now = System.currentTimeMillis();
            KeyEvent downEvent = new KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0);
            KeyEvent upEvent = new KeyEvent(now, now, KeyEvent.ACTION_UP, keyCode, 0);
            boolean success = uiAutomation.injectInputEvent(downEvent, true)
                    && uiAutomation.injectInputEvent(upEvent, true);
            if (success)
                Logger.d(TAG, "✓ UiAutomation success: " + keyCode);

            return success;
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ UiAutomation failed: "), TAG);
            return false;
        }
    }

    private void sendKeyVolumeDown() {
        Logger.d(TAG, "Key: VOLUME_DOWN");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.volume_down));
        sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
    }

    private void sendKeyVolumeUp() {
        Logger.d(TAG, "Key: VOLUME_UP");
        speakDescription(PublicVals.getContext().getResources().getString(R.string.volume_up));
        sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
    }

    /**
     * Clears accessibility focus from the currently focused node unless it is the target, then
     * asks the target for accessibility focus, falling back to input focus. Returns whether either
     * action succeeded; the target itself is not recycled here.
     */
    private boolean setAccessibilityFocus(AccessibilityNodeInfo node) {
        if (node == null)
            return false;

        AccessibilityNodeInfo currentFocus = getFocusedNode();
        if (currentFocus != null) {
            if (!currentFocus.equals(node))
                currentFocus.performAction(ACTION_CLEAR_A11Y_FOCUS);

            currentFocus.recycle();
        }

        boolean success = node.performAction(ACTION_A11Y_FOCUS);
        if (!success)
            success = node.performAction(AccessibilityNodeInfo.ACTION_FOCUS);

        return success;
    }

    /**
     * Inflates the border view and adds it as a zero-size overlay that takes neither focus nor
     * touches; gravity TOP | START makes the x and y set later offsets from the screen's top-left.
     * Needs the windowManager fetched in setupOverlay, so onCreate calls setupOverlay first.
     */
    private void setupFocusBorder() {
        if (windowManager == null)
            return;
        try {
            focusBorderView = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.accessibility_focus_border, null);
            focusBorderParams = new WindowManager.LayoutParams(
                    0,
                    0,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            focusBorderParams.gravity = Gravity.TOP | Gravity.START;
            windowManager.addView(focusBorderView, focusBorderParams);
            Logger.d(TAG, "✓ Focus border setup complete");
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Error setting up focus border: "), TAG);
        }
    }

    /**
     * Fetches the WindowManager on which setupFocusBorder, removeOverlay, hideOverlay and
     * showOverlay depend.
     */
    private void setupOverlay() {
        try {
            windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            WindowManager.LayoutParams overlayParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
            overlayParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            overlayParams.y = 100;
            Logger.d(TAG, "✓ Overlay setup complete");
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Error setting up overlay: "), TAG);
        }
    }

    /**
     * Queued rather than flushed, so an element's description is not cut off by the "moved" or
     * "first element" message that follows it.
     */
    private void speakDescription(String description) {
        Logger.d(TAG, "🔊 " + description);
        CGataTextToSpeech.SayToQueue(this, description);
    }

    /**
     * Maps a short class name to a localised label; the three layout classes share one label, and
     * any other name is returned unchanged.
     */
    private String translateClassName(String className){
        switch (className){
            case "Button":
                return PublicVals.getContext().getResources().getString(R.string.button);
            case "EditText":
                return PublicVals.getContext().getResources().getString(R.string.edit_text);
            case "CheckBox":
                return PublicVals.getContext().getResources().getString(R.string.check_box);
            case "RadioButton":
                return PublicVals.getContext().getResources().getString(R.string.radio_button);
            case "Spinner":
                return PublicVals.getContext().getResources().getString(R.string.spinner);
            case "Switch":
                return PublicVals.getContext().getResources().getString(R.string.Strswitch);
            case "ImageView":
                return PublicVals.getContext().getResources().getString(R.string.image_view);
            case "ImageButton":
                return PublicVals.getContext().getResources().getString(R.string.image_button);
            case "ListView":
                return PublicVals.getContext().getResources().getString(R.string.list_view);
            case "GridView":
                return PublicVals.getContext().getResources().getString(R.string.grid_view);
            case "ScrollView":
                return PublicVals.getContext().getResources().getString(R.string.scroll_view);
            case "LinearLayout":
                return PublicVals.getContext().getResources().getString(R.string.layout);
            case "RelativeLayout":
                return PublicVals.getContext().getResources().getString(R.string.layout);
            case "FrameLayout":
                return PublicVals.getContext().getResources().getString(R.string.layout);
            case "TextView":
                return PublicVals.getContext().getResources().getString(R.string.text_view);
            case "SeekBar":
                return PublicVals.getContext().getResources().getString(R.string.seek_bar);
            case "ProgressBar":
                return PublicVals.getContext().getResources().getString(R.string.progress_bar);
            default:
                return className;
        }
    }

    /**
     * Reads focus again after FOCUS_DELAY_MS instead of using a known node, for actions whose
     * resulting focus is not known yet, such as D-pad moves and global actions.
     */
    private void updateBorder(){
        handler.postDelayed(() -> {
            AccessibilityNodeInfo focused = getFocusedNode();
            if (focused != null) {
                updateFocusBorder(focused);
                focused.recycle();
            }
        }, FOCUS_DELAY_MS);
    }

    /**
     * Does nothing unless the voice-command setting is on. The border sits 4 pixels outside the
     * node on each side: bounds with left 100, top 200, width 300 and height 50 give x 96, y 196,
     * width 308 and height 58. The bounds are read before posting, and the layout change runs on
     * the main handler.
     */
    private void updateFocusBorder(AccessibilityNodeInfo node) {
        if (!PublicVals.getSettings().isChVoiceCommand())
            return;

        if (node == null || focusBorderView == null) {
            hideFocusBorder();
            return;
        }
        Rect bounds = new Rect();
        node.getBoundsInScreen(bounds);
        // Bounds with zero width or height hide the border instead of drawing a frame around
        // nothing.
        if (bounds.isEmpty()) {
            hideFocusBorder();
            return;
        }
        handler.post(() -> {
            try {
                focusBorderParams.x = bounds.left - 4;
                focusBorderParams.y = bounds.top - 4;
                focusBorderParams.width = bounds.width() + 8;
                focusBorderParams.height = bounds.height() + 8;
                windowManager.updateViewLayout(focusBorderView, focusBorderParams);
                // The background is set and visibility restored on each update, so a border hidden
                // by hideFocusBorder or hideOverlay reappears when focus moves.
                focusBorderView.setBackgroundResource(R.drawable.focus_border_drawable);
                focusBorderView.setVisibility(View.VISIBLE);
                Logger.d(TAG, "Border updated: " + bounds);
            } catch (Exception e) {
                SharedHelpers.logError(e, new StringBuilder("Error updating border: "), TAG);
            }
        });
    }

    /**
     * Recycles the old copies, resets currentFocusIndex to -1 and collects fresh copies from the
     * active window; with no active root, the list stays empty.
     */
    private void updateFocusableNodesList() {
        clearFocusableNodes();
        currentFocusIndex = -1;

        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root != null) {
            collectFocusableNodes(root, currentFocusableNodes);
            root.recycle();

            Logger.d(TAG, "Updated focusable nodes list: " + currentFocusableNodes.size() + " nodes");
        }
    }

    private void updateOverlayText(String text){
        if(!PublicVals.getSettings().isChVoiceCommand())
            return;

    }

    /**
     * Normalises the text and runs the first VoiceCommand, in declaration order, whose keyword
     * appears anywhere in it. Because matching is by substring, order settles overlaps: KEY_ENTER
     * precedes ACTION_CLICK and both list the same Enter keyword, so that word sends the Enter
     * key. Unmatched text speaks an unknown-command message; null text or an inactive service does
     * nothing.
     */
    public void handleVoiceCommand(String recognizedText) {
        if (!canHandleCommands() || recognizedText == null)
            return;

        String normalizedText = normalize(recognizedText);
        for (VoiceCommand command : VoiceCommand.values())
            if (command.matches(normalizedText)) {
                // The action runs on the calling thread; navigation, click, scroll and read
                // actions post to the handler themselves, while global actions and key helpers
                // start immediately.
                command.action.execute(this);
                Logger.d(TAG, "✓ Executed command: " + command.name());
                return;
            }

        Logger.d(TAG, "⚠ Unknown command: " + recognizedText);
        speakDescription( PublicVals.getContext().getResources().getString(R.string.unknown_command));
    }

    /**
     * The visibility change is posted, so it runs on the main thread whichever thread calls this.
     */
    public void hideFocusBorder() {
        if (focusBorderView != null)
            handler.post(() -> {
                try {
                    focusBorderView.setVisibility(View.GONE);
                } catch (Exception e) {
                    SharedHelpers.logError(e, new StringBuilder("Error hiding border: "), TAG);
                }
            });
    }

    /**
     * Unlike hideFocusBorder, this changes visibility on the calling thread without posting.
     */
    public void hideOverlay(){
        if (windowManager == null)
            return;
        try {
            if (focusBorderView != null)
                focusBorderView.setVisibility(View.GONE);

            Logger.d(TAG, "✓ Overlays hide");
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Error hiding overlays: "), TAG);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events are ignored unless both the voice-assistant and the voice-command settings are
        // on.
        if (!PublicVals.getSettings().getVoiceAssistant())
            return;

        if (!PublicVals.getSettings().isChVoiceCommand())
            return;

        int eventType = event.getEventType();
        Logger.d(TAG, "Event: " + eventToString(eventType));
        // The source is recycled after dispatch, so any handler that keeps a node must hold its
        // own copy, as handleViewFocused does.
        AccessibilityNodeInfo source = event.getSource();
        switch (eventType) {
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                handleViewFocused(source);
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                handleViewInteraction();
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                handleWindowStateChanged(event);
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                handleWindowContentChanged();
                break;
        }
        if (source != null)
            source.recycle();
    }

    /**
     * setupOverlay must run before setupFocusBorder, which needs the WindowManager it fetches;
     * instance is published last, after the border and UiAutomation are set up.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        Logger.d(TAG, "✓ Voice Navigation Accessibility Service Created");
        setupOverlay();
        setupFocusBorder();
        try {
            uiAutomation = getSystemService(UiAutomation.class);
            Logger.d(TAG, "✓ UiAutomation initialized");
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Cannot get UiAutomation: "), TAG);
        }
        instance = this;
    }

    /**
     * Releases the cached and saved nodes, removes the border view, and clears instance only if it
     * still points at this service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanup();
        clearFocusableNodes();
        removeOverlay();
        if (instance == this)
            instance = null;
        Logger.d(TAG, "Service destroyed");
    }

    @Override
    public void onInterrupt(){
        Logger.d(TAG, "Service interrupted");
    }

    /**
     * Takes a command string from an intent extra named command. With the voice-command setting
     * off, or with no such extra, nothing runs, and START_STICKY is returned on every path.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!PublicVals.getSettings().isChVoiceCommand())
            return START_STICKY;

        if (intent != null && intent.hasExtra("command")) {
            String command = intent.getStringExtra("command");
            Logger.d(TAG, "Received voice command: " + command);
            handleVoiceCommand(command);
            updateOverlayText(command);
        }
        return START_STICKY;
    }

    /**
     * Turns handleVoiceCommand on or off; onAccessibilityEvent and the border updates are not
     * gated by it.
     */
    public void setActive(boolean active) {
        isActive = active;
    }

    /**
     * Shows the border view directly on the calling thread; updateFocusBorder also makes it
     * visible each time it moves.
     */
    public void showOverlay(){
        if (windowManager == null)
            return;
        try {
            if (focusBorderView != null)
                focusBorderView.setVisibility(View.VISIBLE);

            Logger.d(TAG, "✓ Overlays show");
        } catch (Exception e) {
            SharedHelpers.logError(e, new StringBuilder("✗ Error showing overlays: "), TAG);
        }
    }

    /**
     * Each constant pairs keywords with an action on the service. Order matters because
     * handleVoiceCommand takes the first constant with any keyword inside the text, so a short
     * keyword listed earlier wins over a longer phrase listed later that contains it.
     */
    public enum VoiceCommand {
        KEY_BACKSPACE(new String[]{
                "پاک کن", "حذف کن", "بک اسپیس", "دیلیت"
        }, svc -> svc.sendKeyBackspace()),
        KEY_SPACE(new String[]{"فاصله", "اسپیس"}, svc -> svc.sendKeySpace()),
        KEY_ENTER(new String[]{"اینتر", "خط جدید"}, svc -> svc.sendKeyEnter()),
        KEY_ESC(new String[]{"خروج", "کنسل", "بستن", "اسکیپ"}, svc -> svc.sendKeyEsc()),
        SYSTEM_HOME(new String[]{
                "خانه", "صفحه اصلی", "هوم"
        }, svc -> svc.performHome()),
        SYSTEM_BACK(new String[]{
                "بازگشت", "بک", "برگشت"
        }, svc -> svc.performBack()),
        SYSTEM_RECENTS(new String[]{
                "برنامه\u200cهای اخیر", "برنامه\u200cهای باز", "ریسنز"
        }, svc -> svc.performRecents()),
        SYSTEM_NOTIFICATIONS(new String[]{
                "اعلان", "اعلان\u200cها", "نوتیفیکیشن"
        }, svc -> svc.openNotifications()),
        SYSTEM_QUICK_SETTINGS(new String[]{
                "تنظیمات سریع", "کوئیک ستینگ"
        }, svc -> svc.openQuickSettings()),
        SYSTEM_POWER_DIALOG(new String[]{
                "منوی خاموشی", "پاور"
        }, svc -> svc.openPowerDialog()),
        VOLUME_UP(new String[]{
                "بلندتر", "صدا بالا", "صدای بیشتر"
        }, svc -> svc.sendKeyVolumeUp()),
        VOLUME_DOWN(new String[]{
                "آهسته\u200cتر", "صدا پایین", "صدای کمتر"
        }, svc -> svc.sendKeyVolumeDown()),
        VOLUME_MUTE(new String[]{
                "بی\u200cصدا", "مات", "سکوت"
        }, svc -> svc.sendKeyMute()),
        MEDIA_STOP(new String[]{
                "استاپ", "متوقف کن"
        }, svc -> svc.sendKeyMediaStop()),
        MEDIA_PLAY_PAUSE(new String[]{
                "پخش", "توقف", "پلی", "پاز"
        }, svc -> svc.sendKeyMediaPlayPause()),
        MEDIA_NEXT(new String[]{
                "آهنگ بعدی", "ترک بعدی", "نکست"
        }, svc -> svc.sendKeyMediaNext()),
        MEDIA_PREV(new String[]{
                "آهنگ قبلی", "ترک قبلی", "قبلی مدیا"
        }, svc -> svc.sendKeyMediaPrev()),
        KEY_STAR(new String[]{"ستاره"}, svc -> svc.sendKeyStar()),
        KEY_POUND(new String[]{"شارپ", "هشتگ"}, svc -> svc.sendKeyPound()),
        KEY_PLUS(new String[]{"بعلاوه", "پلاس"}, svc -> svc.sendKeyPlus()),
        KEY_MINUS(new String[]{"منها", "مینوس"}, svc -> svc.sendKeyMinus()),
        KEY_EQUALS(new String[]{"مساوی"}, svc -> svc.sendKeyEquals()),
        KEY_DOT(new String[]{"نقطه"}, svc -> svc.sendKeyDot()),
        KEY_COMMA(new String[]{"ویرگول", "کاما"}, svc -> svc.sendKeyComma()),
        READ_CURRENT(new String[]{
                "بخوان", "چیه اینجا", "این چیه", "بخون"
        }, svc -> svc.readCurrentElement()),
        SCROLL_UP(new String[]{
                "اسکرول بالا", "صفحه بالا"
        }, svc -> svc.scrollUp()),
        SCROLL_DOWN(new String[]{
                "اسکرول پایین", "صفحه پایین"
        }, svc -> svc.scrollDown()),
        /**
         * NAV_PREVIOUS is checked before NAV_NEXT, and both come after READ_CURRENT and the scroll
         * commands; a phrase holding keywords of several commands runs the earliest one.
         */
        NAV_PREVIOUS(new String[]{
                "شیفت تب", "برو قبلی", "قبلی", "قبل"
        }, svc -> svc.navigatePrevious()),
        NAV_NEXT(new String[]{
                "تب", "برو بعدی", "بعدی", "بعد"
        }, svc -> svc.navigateNext()),
        NAV_LEFT(new String[]{
                "چپ", "برو چپ", "به چپ"
        }, svc -> svc.navigateLeft()),
        NAV_RIGHT(new String[]{
                "راست", "برو راست", "به راست"
        }, svc -> svc.navigateRight()),
        NAV_UP(new String[]{
                "بالا", "برو بالا", "به بالا"
        }, svc -> svc.navigateUp()),
        NAV_DOWN(new String[]{
                "پایین", "برو پایین", "به پایین"
        }, svc -> svc.navigateDown()),
        NAV_FIRST(new String[]{
                "اولین", "برو اول", "شروع"
        }, svc -> svc.navigateToFirst()),
        NAV_LAST(new String[]{
                "آخرین", "برو آخر", "انتها"
        }, svc -> svc.navigateToLast()),
        ACTION_CLICK(new String[]{
                "باز کن", "اجرا کن", "کلیک کن", "انتخاب کن", "بزن",
                "اینتر", "انتخاب", "فشار بده"
        }, svc -> svc.performClick()),
        ACTION_LONG_CLICK(new String[]{
                "نگه دار", "کلیک طولانی", "لانگ کلیک"
        }, svc -> svc.performLongClick()),
        /**
         * Number words come last, so they act only when no earlier keyword appears anywhere in the
         * text.
         */
        NUM_0(new String[]{"صفر"}, svc -> svc.sendKeyNumber(0)),
        NUM_1(new String[]{"یک"}, svc -> svc.sendKeyNumber(1)),
        NUM_2(new String[]{"دو"}, svc -> svc.sendKeyNumber(2)),
        NUM_3(new String[]{"سه"}, svc -> svc.sendKeyNumber(3)),
        NUM_4(new String[]{"چهار"}, svc -> svc.sendKeyNumber(4)),
        NUM_5(new String[]{"پنج"}, svc -> svc.sendKeyNumber(5)),
        NUM_6(new String[]{"شش"}, svc -> svc.sendKeyNumber(6)),
        NUM_7(new String[]{"هفت"}, svc -> svc.sendKeyNumber(7)),
        NUM_8(new String[]{"هشت"}, svc -> svc.sendKeyNumber(8)),
        NUM_9(new String[]{"نه"}, svc -> svc.sendKeyNumber(9));

        /**
         * Stored as written, zero-width non-joiners included; matches and isVoiceCommand strip
         * them only at comparison time.
         */
        final String[] keywords;
        final CommandAction action;

        VoiceCommand(String[] keywords, CommandAction action) {
            this.keywords = keywords;
            this.action = action;
        }

        /**
         * Keywords are compared against text already passed through normalize(), so their
         * zero-width non-joiners are dropped for the comparison too.
         */
        public boolean matches(String text) {
            for (String keyword : keywords)
                if (text.contains(keyword.replace("\u200C", "")))
                    return true;

            return false;
        }

        /**
         * Receives the service so the enum constants can call its private methods, which the
         * nesting of the enum inside the class allows.
         */
        public interface CommandAction {
            void execute(VoiceNavigationAccessibilityService svc);
        }
    }
}
