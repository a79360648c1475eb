/*
 * Drives DownloadSkinService under Robolectric against the local resource server started in setUp.
 * It then checks what the service leaves behind: the zip under FlashLight, the notification with
 * id 2, any toasts and the broadcast that a tap on the notification sends. Firing the
 * notification's content intent follows that broadcast on into UnzipSkinReceiver and
 * LocalChangeSkin. Storage stats are registered before each test so the service's free-space check
 * can be steered.
 */
package com.selnolix.FlashLight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DownloadSkinServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private File flashLight;
	/**
	 * Any host works here. Device sends all HTTP through the local server as a proxy, and that
	 * server chooses what to serve by path alone.
	 */
	private String base = "http://resources.example";

	@Before
	public void setUp() throws Exception {
		server = Device.startServer(new File("stubs/skins"));
		flashLight = Device.mountStorage();
		// The arguments are 1000 blocks, 1000 free and 1000 available on the storage root, so the
		// service's space check passes. tooLittleSpaceToasts replaces this with zero free.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 1000, 1000);
	}

	@After
	public void stopServer() {
		// The server is stopped with no delay so the next test can bind a fresh port. The next
		// startServer overwrites the proxy properties.
		server.stop(0);
	}

	/** The intent with which OnlineChangeSkin starts the service. */
	private Intent skin(String downUrl, String dirName) {
		Intent intent = new Intent(app, DownloadSkinService.class);
		intent.putExtra("downUrl", downUrl);
		intent.putExtra("dirName", dirName);
		return intent;
	}

	/** Starts the service as OnlineChangeSkin does and waits until it has stopped itself or toasted. */
	private DownloadSkinService download(String downUrl, String dirName) throws Exception {
		ServiceController<DownloadSkinService> controller = Robolectric.buildService(
				DownloadSkinService.class, skin(downUrl, dirName)).create();
		// The system delivers the start command in a later message than onCreate: what onCreate
		// started runs in between.
		Thread.sleep(300);
		final DownloadSkinService service = controller.startCommand(0, 1).get();
		// settle gives up silently after ten seconds, so a hang shows up as a failed assertion
		// afterwards rather than as a timeout.
		Device.settle(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf() || ShadowToast.shownToastCount() > 0;
			}
		});
		return service;
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(2);
	}

	private String notificationText() {
		return shadowOf(notification()).getContentText().toString();
	}

	@Test
	public void downloadsTheSkinZipAndOffersIt() throws Exception {
		DownloadSkinService service = download(base + "/skin/red.zip", "red");

		// The service saves the download as FlashLight/<dirName>.zip.
		File zip = new File(flashLight, "red.zip");
		ZipFile served = new ZipFile(zip);
		// One entry's bytes matching the folder's preview.png shows that the zip arrived whole
		// enough to parse.
		assertArrayEquals(Files.readAllBytes(new File("stubs/skins/red/preview.png").toPath()),
				served.getInputStream(served.getEntry("preview.png")).readAllBytes());
		served.close();
		assertEquals(app.getString(R.string.notify_success), notificationText());
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Sending the content intent plays the user's tap. The last broadcast is the one it
		// caused, carrying the folder name and the zip's full path for the receiver.
		notification().contentIntent.send();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent downAction = sent.get(sent.size() - 1);
		assertEquals("com.selnolix.action.DOWN_ACTION", downAction.getAction());
		assertEquals("red", downAction.getStringExtra("path"));
		assertEquals(zip.toString(), downAction.getStringExtra("zippath"));
	}

	@Test
	public void downloadedSkinReachesTheLocalList() throws Exception {
		download(base + "/skin/blue.zip", "blue");
		notification().contentIntent.send();
		// Idling delivers the broadcast to UnzipSkinReceiver, which unzips before the activity
		// below lists storage.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(app.getString(R.string.unzip_done), ShadowToast.getTextOfLatestToast());
		LocalChangeSkin activity = Robolectric.buildActivity(LocalChangeSkin.class).setup().get();
		ListAdapter adapter = ((GridView) activity.findViewById(R.id.local_gridview)).getAdapter();
		// The grid also holds the theme entry first, so blue is found by name rather than by
		// position.
		for (int i = 0; i < adapter.getCount(); i++) {
			SkinItemMap skin = (SkinItemMap) adapter.getItem(i);
			if (skin.getDirname().equals("blue")) {
				assertNotNull(skin.getPreview());
				return;
			}
		}
		throw new AssertionError("blue is not listed");
	}

	@Test
	public void missingSkinFails() throws Exception {
		// The server answers 404 for a folder it lacks, which must end as the failure text.
		download(base + "/skin/missing.zip", "missing");

		assertEquals(app.getString(R.string.notify_fail), notificationText());
	}

	@Test
	public void skinConfirmedBeforeTheFirstResultIsAlsoReported() throws Exception {
		ServiceController<DownloadSkinService> controller = Robolectric.buildService(
				DownloadSkinService.class, skin(base + "/skin/missing.zip", "missing"))
				.create().startCommand(0, 1);
		// Waits, without running it, until the first result is queued on the main thread.
		for (int i = 0; i < 100 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(100);
		}
		// withIntent swaps the start intent, so startId 2 asks for red while the result for
		// missing waits unrun on the main looper. The final notification must be red's success,
		// not lost to the earlier failure.
		controller.withIntent(skin(base + "/skin/red.zip", "red")).startCommand(0, 2);
		Device.settle(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once a notification with a content intent exists, the form the
				// success notification takes in downloadsTheSkinZipAndOffersIt.
				return notification().contentIntent != null;
			}
		});

		assertEquals(app.getString(R.string.notify_success), notificationText());
	}

	@Test
	public void nameLeavingTheFolderFails() throws Exception {
		// A dirName of ../x would put x.zip beside the FlashLight folder. The service must refuse
		// it and report failure.
		download(base + "/skin/red.zip", "../x");

		assertEquals(app.getString(R.string.notify_fail), notificationText());
		assertFalse(new File(flashLight.getParentFile(), "x.zip").exists());
	}

	@Test
	public void tooLittleSpaceToasts() throws Exception {
		// Zero free and available blocks on the storage root makes the space check fail before any
		// download.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, 0, 0);
		download(base + "/skin/red.zip", "red");

		assertEquals(app.getString(R.string.sd_place), ShadowToast.getTextOfLatestToast());
	}
}
