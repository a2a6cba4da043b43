/*
 * Static helpers that each wrap one Android framework operation: setting an editor's accepted
 * content MIME types, or building touch delegate info from a map.
 */
package com.google.common.base;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class Internal$$ExternalSyntheticApiModelOutline0 {
    public static void m() {
    }

    public static void m(EditorInfo editorInfo, String[] contentMimeTypes) {
        // Assigns the array reference itself, so later edits to the caller's array show through
        // this field.
        editorInfo.contentMimeTypes = contentMimeTypes;
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo m(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }
}
