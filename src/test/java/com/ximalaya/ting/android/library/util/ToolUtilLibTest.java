/*
 * Robolectric tests for three ToolUtilLib helpers: the external storage check driven through
 * ShadowEnvironment, visibility applied to a small view tree, and the channel name read from
 * application meta-data. Each test arranges shadow state, calls the helper and checks the result,
 * changing the state mid-test to show what the helper reacts to.
 */
package com.ximalaya.ting.android.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class ToolUtilLibTest {
	@Test
	public void checkSdcardNeedsMountedWritableStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(ToolUtilLib.checkSdcard());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		assertFalse(ToolUtilLib.checkSdcard());
		// A mounted state with a directory that does not exist must also fail, so the check looks
		// past the state string.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/no/such/sdcard"));
		assertFalse(ToolUtilLib.checkSdcard());
	}

	@Test
	public void setVisibilitySetsViewAndDirectChildrenOnly() {
		Application app = RuntimeEnvironment.getApplication();
		FrameLayout parent = new FrameLayout(app), child = new FrameLayout(app);
		View grandChild = new View(app);
		child.addView(grandChild);
		parent.addView(child);

		// The grandchild keeps VISIBLE, so only the view and its direct children change.
		ToolUtilLib.setVisibility(parent, View.GONE);
		assertEquals(View.GONE, parent.getVisibility());
		assertEquals(View.GONE, child.getVisibility());
		assertEquals(View.VISIBLE, grandChild.getVisibility());

		// 12345 is not a visibility constant, and the views keep GONE, so such values are ignored.
		ToolUtilLib.setVisibility(parent, 12345);
		assertEquals(View.GONE, parent.getVisibility());
		assertEquals(View.GONE, child.getVisibility());
		// A null view must not throw.
		ToolUtilLib.setVisibility(null, View.VISIBLE);
	}

	@Test
	public void getChannelRetriesWhileMissingThenCaches() {
		Application app = RuntimeEnvironment.getApplication();
		// No meta-data yet gives null, and null is not kept, since the next call finds the value.
		assertNull(ToolUtilLib.getChannel(app));

		ApplicationInfo info = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.metaData = new Bundle();
		info.metaData.putString("UMENG_CHANNEL", "store");
		assertEquals("store", ToolUtilLib.getChannel(app));

		// A later change is not seen: the first value found stays.
		info.metaData.putString("UMENG_CHANNEL", "other");
		assertEquals("store", ToolUtilLib.getChannel(app));
	}
}
