/*
 * Downloads a skin archive over HTTP into a FlashLight folder on external storage and shows its
 * progress in a notification. onStartCommand stores the URL and skin name from the intent and, if
 * a network is up, starts DownloadThread. The thread checks storage, builds the target path
 * name.zip and streams the response through downloadUpdateFile. The worker and the main thread
 * share the size, file and notification fields. The worker reports its outcome by sending DOWN_OK
 * or DOWN_ERROR to handler, which finishes the notification on the main thread and stops the
 * service.
 */
package com.selnolix.FlashLight;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadSkinService extends Service {

	public String TAG = "FlashLight";
	private NotificationManager notificationManager;
	private PendingIntent pendingIntent;
	private Notification notification;
	/**
	 * One fixed id, so every notify call replaces the same notification instead of adding another.
	 */
	private static int notification_id = 2;
	private String down_url = null;
	private String dirname = null;
	/**
	 * Set from the response's Content-Length in downloadUpdateFile, which gives -1 when the server
	 * sends no length, and compared with the byte count afterwards.
	 */
	private int totalSize = 0;
	private long downloadSize = 0;
	private File downloadFile = null;
	private static final int DOWN_ERROR = 0;
	private static final int DOWN_OK = 1;
	static RemoteViews contentView;
	/**
	 * Milliseconds, applied separately to connecting and to each read.
	 */
	private static final int TIMEOUT = 40000;// 超时时间操作

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not supported; the service is only started.
		return null;

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Fills the URL and skin name read by the download thread, which starts only once both
		// are set.
		down_url = intent.getStringExtra("downUrl");
		dirname =intent.getStringExtra("dirName");
		
		// The download runs on its own thread, so it never blocks the main thread; with no
		// network a toast is shown and the service stops.
		if (isNetworkAvailable()) {
			
			new Thread(new DownloadThread()).start();
		} else {
			Toast.makeText(getApplicationContext(), getResources()
					.getString(R.string.network_available),
					Toast.LENGTH_SHORT).show();	
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Shows a toast on the service's main thread; the download thread has no Looper for one.
	 */
	private void showToast(final int resId) {
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), getResources().getString(resId),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Must run before downloadUpdateFile and the handler, which update contentView and
	 * notification through these fields; the bar starts at 0 of 100.
	 */
	public void createNotification() {
		notificationManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.tickerText = getResources().getString(
				R.string.update_start);
		notification.defaults = Notification.DEFAULT_SOUND;
		// The sound plays on the first notify only, not on each progress refresh.
		notification.flags = Notification.FLAG_ONLY_ALERT_ONCE;

		contentView = new RemoteViews(this.getPackageName(),
				R.layout.notification_item);
		contentView.setTextViewText(R.id.notificationTitle, getResources()
				.getString(R.string.updatting));
		contentView.setTextViewText(R.id.notificationPercent, "0%");
		contentView.setProgressBar(R.id.notificationProgress, 100, 0, false);
		notification.contentView = contentView;
		notificationManager.notify(notification_id, notification);
	}

	public long downloadUpdateFile(String down_url, String file)
			throws Exception {
		// The shown percentage moves in steps of this many points.
		int down_step = 5;// 提示step
		int downloadCount = 0;
		int updateCount = 0;

		URL url = new URL(down_url);
		HttpURLConnection httpURLConnection = (HttpURLConnection) url
				.openConnection();
		httpURLConnection.setConnectTimeout(TIMEOUT);
		httpURLConnection.setReadTimeout(TIMEOUT);
		totalSize =httpURLConnection.getContentLength();
		Log.d(TAG, "totalSize" + totalSize);
	

		// Only a 404 is turned into an exception here; other error codes surface as an IOException
		// from getInputStream.
		if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
			throw new Exception("fail!");
		}

		InputStream inputStream = httpURLConnection.getInputStream();
		// Append is false, so any earlier archive with the same name is overwritten from the
		// start.
		OutputStream outputStream = new FileOutputStream(file, false);

		try {
			byte[] buffer = new byte[1024];
			int readsize = 0;

			while ((readsize = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, readsize);
				downloadCount += readsize;
		
				// The first chunk always shows 5%. After that the bar moves up at most one 5-point
				// step per chunk, while the real percentage is at least 5 above it. For example,
				// with totalSize 10240 and 1024-byte reads, 1024 bytes shows 5%. At 2048 bytes the
				// percentage is 20, and 20-5=15 is at least 5, so it shows 10%. At 3072 bytes it
				// is 30, and 25 is at least 10, so it shows 15%.
				if (updateCount == 0
						|| (downloadCount * 100 / totalSize - down_step) >= updateCount) {
					updateCount += down_step;
					// 改变通知栏

					contentView
							.setTextViewText(R.id.notificationPercent, updateCount + "%");
					contentView.setProgressBar(R.id.notificationProgress, 100,
							updateCount, false);
			
					notificationManager.notify(notification_id, notification);
				}
			}
		} finally {
			// Disconnects first, then closes both streams, also when the copy fails.
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}

			inputStream.close();
			outputStream.close();
		}

		// Bytes actually written, which the caller compares with totalSize to decide success.
		return downloadCount;
	}

	public boolean isEnoughSpaceInSDcard(long fileSize) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String storageDirectory = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			Log.d(TAG,
					"getAvailableStorage. storageDirectory : "
							+ storageDirectory);
			try {
				StatFs stat = new StatFs(storageDirectory);
				// The long cast avoids int overflow: 1,000,000 blocks of 4096 bytes is
				// 4,096,000,000, above Integer.MAX_VALUE.
				long avaliableSize = ((long) stat.getAvailableBlocks() * stat
						.getBlockSize());
				Log.d(TAG, "getAvailableStorage. avaliableSize : "
						+ avaliableSize);
				// Requires strictly more free space than fileSize.
				if (avaliableSize > fileSize)
					return true;
				else
					return false;
			} catch (RuntimeException ex) {
			}
		}
		// Unmounted storage or a StatFs failure counts as not enough space.
		return false;
	}

	private boolean isNetworkAvailable() {
		boolean bisConnFlag = false;
		ConnectivityManager conManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (conManager != null) {
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			if (networkInfo != null) {
				// Stays false when there is no active network.
				bisConnFlag = networkInfo.isAvailable();
			}

		}
		return bisConnFlag;
	}

	/**
	 * Built during field initialisation on the service's main thread, so handleMessage and
	 * showToast's runnables run there.
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_OK:
				// Tapping the finished notification sends this broadcast with the skin name and
				// the archive's full path.
				Intent sendIntent = new Intent("com.selnolix.action.DOWN_ACTION");
				sendIntent.putExtra("path", dirname);
				sendIntent.putExtra("zippath", downloadFile.toString());
				pendingIntent = PendingIntent.getBroadcast(
						DownloadSkinService.this, 0, sendIntent, 0);
				// Replaces FLAG_ONLY_ALERT_ONCE, so the finished notification is removed when
				// tapped.
				notification.flags =  Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(DownloadSkinService.this,
						getResources().getString(R.string.download_title),
						getResources().getString(R.string.notify_success),
						pendingIntent);
				notificationManager.notify(notification_id, notification);
				stopSelf();
				break;
				
			case DOWN_ERROR:
				notification.flags =  Notification.FLAG_AUTO_CANCEL;
				notification.setLatestEventInfo(DownloadSkinService.this,
						getResources().getString(R.string.download_title),
						getResources().getString(R.string.notify_fail),
						pendingIntent);
				notificationManager.notify(notification_id, notification);
				stopSelf();
				break;
			default:
				stopSelf();
				break;
			}
		}
	};

	class DownloadThread implements Runnable {
		public void run() {
			try {
				Log.d(TAG, "--DownloadThread--");
				// 判断SD卡是否存在
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						if (isEnoughSpaceInSDcard(totalSize)) {
							createNotification();
							// 更新到本服务的SD卡主目录下的FlashLight文件夹
							File downloadDir = new File(Environment
									.getExternalStorageDirectory()
									+ "/FlashLight/");
							downloadFile = new File(downloadDir + "/" + dirname + ".zip");
							// Canonical paths resolve ".." in the name, so a dirname such as ../x
							// would point outside downloadDir. The thrown IOException is caught
							// below and reported as DOWN_ERROR, so nothing is written there.
							if (!downloadFile.getCanonicalPath().startsWith(
									downloadDir.getCanonicalPath() + File.separator)) {
								throw new IOException("invalid file name: " + dirname);
							}
							Log.d(TAG, "--updateFile--"
									+ String.valueOf(downloadFile));
							if (!downloadDir.exists()) {
								downloadDir.mkdirs();
							}
							if (!downloadFile.exists()) {
								try {
									downloadFile.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							downloadSize = downloadUpdateFile(down_url,
									downloadFile.toString());
							// A byte count that differs from Content-Length is reported as a
							// failure, and the partial file stays on disk.
							if (downloadSize == totalSize) {
								handler.sendEmptyMessage(DOWN_OK);

							} else {
								handler.sendEmptyMessage(DOWN_ERROR);
							}
						} else {
							showToast(R.string.sd_place);
							stopSelf();
						}

				} else {
					showToast(R.string.sd_status);
					stopSelf();

				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every exception, including the 404 and the path check, ends as DOWN_ERROR on the
				// main thread.
				handler.sendEmptyMessage(DOWN_ERROR);
			}
		}
	}

}
