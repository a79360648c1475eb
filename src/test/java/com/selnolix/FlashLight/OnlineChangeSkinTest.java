/*
 * Tests OnlineChangeSkin against the local resource server, which serves a chosen skins folder:
 * either the stub skins or a temporary folder built per test. Each test opens the activity and
 * waits until the dialog it shows on start is no longer showing. It then checks the grid, the
 * empty-list text, the download service that was started, or the toast.
 */
package com.selnolix.FlashLight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OnlineChangeSkinTest {

	/**
	 * A fresh, empty folder per test. Tests add skin folders to it to shape the server's answer.
	 */
	@Rule
	public TemporaryFolder skins = new TemporaryFolder();

	private HttpServer server;

	@After
	public void stopServer() {
		// Every test starts a server, through open or directly, so the field is always set here.
		server.stop(0);
	}

	/** Opens the screen against a server of the given skins folder and waits for its answer. */
	private OnlineChangeSkin open(File skinsDir) throws Exception {
		server = Device.startServer(skinsDir);
		return open();
	}

	private OnlineChangeSkin open() throws Exception {
		OnlineChangeSkin activity = Robolectric.buildActivity(OnlineChangeSkin.class).setup().get();
		Device.settle(new Callable<Boolean>() {
			public Boolean call() {
				// This expects the activity to show a dialog on start, because getLatestDialog is
				// null before any dialog has been shown.
				Dialog progress = ShadowDialog.getLatestDialog();
				return !progress.isShowing();
			}
		});
		return activity;
	}

	private ListAdapter grid(OnlineChangeSkin activity) {
		return ((GridView) activity.findViewById(R.id.online_gridview)).getAdapter();
	}

	@Test
	public void skinsOfTheServerFillTheGridWithThumbnails() throws Exception {
		OnlineChangeSkin activity = open(new File("stubs/skins"));

		ListAdapter adapter = grid(activity);
		Set<String> names = new HashSet<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			SkinItemMap skin = (SkinItemMap) adapter.getItem(i);
			// Every listed skin must carry a downloaded thumbnail.
			assertNotNull(skin.getPreview());
			names.add(skin.getDirname());
		}
		// The stub folder holds red and blue, and their order isn't fixed, so the names are
		// compared as a set.
		assertEquals(2, adapter.getCount());
		assertEquals(new HashSet<String>(Arrays.asList("red", "blue")), names);
		assertEquals(View.GONE, activity.findViewById(R.id.online_text).getVisibility());
	}

	@Test
	public void confirmingASkinStartsItsDownload() throws Exception {
		OnlineChangeSkin activity = open(new File("stubs/skins"));
		// The entry is read before the tap, so its dirname can be used to check the service's
		// extras.
		SkinItemMap skin = (SkinItemMap) grid(activity).getItem(0);
		((GridView) activity.findViewById(R.id.online_gridview)).performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs anything the confirmation posted to the main looper before the started-service
		// queue is read.
		shadowOf(Looper.getMainLooper()).idle();

		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(DownloadSkinService.class.getName(), started.getComponent().getClassName());
		// The server builds skin URLs from the request's Host header, so the host here is the one
		// the activity's request named.
		assertEquals("http://resources.example/skin/" + skin.getDirname() + ".zip", started.getStringExtra("downUrl"));
		assertEquals(skin.getDirname(), started.getStringExtra("dirName"));
	}

	@Test
	public void skinWithoutThumbnailIsDropped() throws Exception {
		// red gets a preview.png and broken gets none, so the server answers 404 for broken's
		// thumbnail.
		File red = skins.newFolder("red");
		Files.copy(new File("stubs/skins/red/preview.png").toPath(), new File(red, "preview.png").toPath());
		skins.newFolder("broken");
		OnlineChangeSkin activity = open(skins.getRoot());

		// Only red remains, because a skin whose thumbnail can't be fetched is left out of the
		// grid.
		assertEquals(1, grid(activity).getCount());
		assertEquals("red", ((SkinItemMap) grid(activity).getItem(0)).getDirname());
	}

	@Test
	public void noSkinsShowsTheText() throws Exception {
		OnlineChangeSkin activity = open(skins.getRoot());

		// With no skins, the grid gets no adapter at all and is hidden, while the text shows.
		assertNull(grid(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.online_gridview).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.online_text).getVisibility());
	}

	@Test
	public void serverDownToasts() throws Exception {
		server = Device.startServer(skins.getRoot());
		// Stopping the server before the activity opens leaves the proxy port closed, so the
		// request can't connect.
		server.stop(0);
		open();

		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.version_available),
				ShadowToast.getTextOfLatestToast());
	}
}
