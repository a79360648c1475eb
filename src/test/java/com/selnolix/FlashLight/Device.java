package com.selnolix.FlashLight;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

import stubs.ResourceServer;

/**
 * Plays the phone around the app under Robolectric: its storage, its way to the resource server
 * and the time that the app's threads take.
 */
class Device {

	/** Mounts external storage and returns its FlashLight folder, which the app creates. */
	static File mountStorage() {
		// LocalChangeSkin toasts sd_status and finishes unless storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return new File(Environment.getExternalStorageDirectory(), "FlashLight");
	}

	/** Copies each skin folder of from into to, as a user would put skins on storage. */
	static void putSkins(File from, File to) throws IOException {
		// Copies one level only: every entry of from must be a folder of plain files. A file that
		// already exists in the target makes Files.copy throw.
		for (File skin : from.listFiles()) {
			File target = new File(to, skin.getName());
			target.mkdirs();
			for (File file : skin.listFiles()) {
				Files.copy(file.toPath(), new File(target, file.getName()).toPath());
			}
		}
	}

	/** Starts the resource server stand-in on a free port and sends the app's HTTP through it. */
	static HttpServer startServer(File skins) throws IOException {
		HttpServer server = ResourceServer.start(0, skins);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	/** Runs the main looper until done answers true, for at most ten seconds. */
	static void settle(Callable<Boolean> done) throws Exception {
		// 100 rounds of 100 ms make the ten seconds. Running out of time does not fail the test
		// here; the caller's assertions decide.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(100);
		}
	}
}
