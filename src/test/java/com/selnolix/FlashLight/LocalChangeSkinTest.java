/*
 * Tests LocalChangeSkin under Robolectric. Skin folders are laid on mounted storage before the
 * activity starts, a grid entry is tapped and its dialog confirmed. The tests then check the
 * grid's contents, the toasts, the loginTime preferences and the broadcast list. Those preferences
 * hold the chosen path and the isOn flag that blocks a change.
 */
package com.selnolix.FlashLight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalChangeSkinTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private LocalChangeSkin startWithSkin(String name) throws Exception {
		// Storage is mounted first, so the activity finds FlashLight/<name> with a preview.png
		// copied from the stub skins.
		File skin = new File(Device.mountStorage(), name);
		skin.mkdirs();
		Files.copy(new File("stubs/skins/red/preview.png").toPath(), new File(skin, "preview.png").toPath());
		return Robolectric.buildActivity(LocalChangeSkin.class).setup().get();
	}

	/** Taps the grid entry at position and confirms the dialog. */
	private void confirm(LocalChangeSkin activity, int position) {
		GridView grid = (GridView) activity.findViewById(R.id.local_gridview);
		// performItemClick calls the grid's listener with position as both the position and the
		// id, so no row view is needed.
		grid.performItemClick(null, position, position);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the button posted to the main looper, such as broadcasts and toasts,
		// before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private SharedPreferences preferences() {
		// The activity's preference file. Its path and isOn keys are what these tests read and
		// seed.
		return app.getSharedPreferences("loginTime", Context.MODE_PRIVATE);
	}

	private boolean sentUpdate() {
		// Every broadcast since start is checked, not just the last, so any update sent at all
		// counts.
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ("com.selnolix.action.UPDATE_ACTION".equals(intent.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void listsThemeFirstThenEachSkinFolder() throws Exception {
		// A folder without preview.png, to show that it is still listed, with a null preview.
		new File(Device.mountStorage(), "plain").mkdirs();
		LocalChangeSkin activity = startWithSkin("red");

		ListAdapter adapter = ((GridView) activity.findViewById(R.id.local_gridview)).getAdapter();
		// The theme entry plus red and plain makes three.
		assertEquals(3, adapter.getCount());
		SkinItemMap theme = (SkinItemMap) adapter.getItem(0);
		assertEquals(app.getString(R.string.theme), theme.getDirname());
		assertNotNull(theme.getPreview());
		// Folder order from storage isn't fixed, so entries one and two are told apart by name.
		for (int i = 1; i < 3; i++) {
			SkinItemMap skin = (SkinItemMap) adapter.getItem(i);
			if (skin.getDirname().equals("red")) {
				assertNotNull(skin.getPreview());
			} else {
				assertEquals("plain", skin.getDirname());
				assertNull(skin.getPreview());
			}
		}
	}

	@Test
	public void storageNotMountedToastsAndCloses() {
		LocalChangeSkin activity = Robolectric.buildActivity(LocalChangeSkin.class).setup().get();

		assertEquals(app.getString(R.string.sd_status), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void confirmedSkinIsStoredAndBroadcast() throws Exception {
		// Position 1 is the first skin folder, since position 0 is the theme.
		confirm(startWithSkin("red"), 1);

		assertEquals("red", preferences().getString("path", null));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("com.selnolix.action.UPDATE_ACTION", sent.get(sent.size() - 1).getAction());
		assertEquals("red", sent.get(sent.size() - 1).getStringExtra("path"));
	}

	@Test
	public void currentSkinOnlyToasts() throws Exception {
		// With no path stored, the theme at position 0 counts as the current skin and isn't
		// applied again.
		confirm(startWithSkin("red"), 0);

		assertEquals(app.getString(R.string.current_theme), ShadowToast.getTextOfLatestToast());
		assertFalse(sentUpdate());
	}

	@Test
	public void lightOnBlocksTheChange() throws Exception {
		// commit writes synchronously, so the activity already sees isOn set when it starts.
		preferences().edit().putBoolean("isOn", true).commit();
		confirm(startWithSkin("red"), 1);

		assertEquals(app.getString(R.string.change_tip), ShadowToast.getTextOfLatestToast());
		// Nothing is stored and nothing is broadcast: the light being on stops the change before
		// either step.
		assertNull(preferences().getString("path", null));
		assertFalse(sentUpdate());
	}
}
