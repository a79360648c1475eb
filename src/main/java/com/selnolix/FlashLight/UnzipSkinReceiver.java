/*
 * Unpacks a downloaded skin zip into its own folder on external storage, named by the broadcast's
 * path extra, so that the local skin list can find it. Directories are created as they are met,
 * and each file streams through one shared buffer. Any failure is printed and ends the work
 * without a toast, and files already written stay in place.
 */
package com.selnolix.FlashLight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Receives DOWN_ACTION from a finished download's notification and unzips "zippath" into
 * FlashLight/<path>/, where LocalChangeSkin lists it.
 */
public class UnzipSkinReceiver extends BroadcastReceiver {

	public String TAG = "FlashLight";

	@Override
	public void onReceive(Context context, Intent intent) {
		String path = intent.getStringExtra("path");
		String zippath = intent.getStringExtra("zippath");
		Log.d(TAG, "--UnzipSkinReceiver--" + path + ":" + zippath);
		// With path red, the target is FlashLight/red under the storage root. A null path gives a
		// folder named null, because string concatenation writes null that way.
		File skinDir = new File(Environment.getExternalStorageDirectory() + "/FlashLight/" + path);
		try {
			ZipInputStream zipInput = new ZipInputStream(new FileInputStream(zippath));
			byte[] buffer = new byte[1024];
			ZipEntry entry;
			while ((entry = zipInput.getNextEntry()) != null) {
				File file = new File(skinDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// Entries can come without their directory entries, so a file's parent is created
				// first.
				file.getParentFile().mkdirs();
				OutputStream output = new FileOutputStream(file);
				int read;
				// Reads stop at the end of the current entry, not the whole zip, so each file gets
				// only its own bytes.
				while ((read = zipInput.read(buffer)) != -1) {
					output.write(buffer, 0, read);
				}
				output.close();
			}
			zipInput.close();
			Toast.makeText(context, context.getResources().getString(R.string.unzip_done),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
