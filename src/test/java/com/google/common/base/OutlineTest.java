/*
 * Robolectric test of the two static m overloads on Internal$$ExternalSyntheticApiModelOutline0,
 * one taking an EditorInfo with a MIME type array and one taking a map from Region to View.
 */
package com.google.common.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class OutlineTest {
    @Test
    public void setsContentMimeTypesAndBuildsTouchDelegateInfo() {
        EditorInfo editor = new EditorInfo();
        Internal$$ExternalSyntheticApiModelOutline0.m(editor, new String[] {"image/png"});
        // The test expects the editor's contentMimeTypes to equal the array passed in.
        assertArrayEquals(new String[] {"image/png"}, editor.contentMimeTypes);
        Region region = new Region(0, 0, 10, 10);
        Map<Region, View> targets = new HashMap<>();
        // A View needs a Context, which the Robolectric application supplies.
        targets.put(region, new View(RuntimeEnvironment.getApplication()));
        AccessibilityNodeInfo.TouchDelegateInfo info = Internal$$ExternalSyntheticApiModelOutline0.m(targets);
        // With one map entry, the resulting TouchDelegateInfo is expected to hold exactly that
        // region at index 0.
        assertEquals(1, info.getRegionCount());
        assertEquals(region, info.getRegionAt(0));
    }
}
