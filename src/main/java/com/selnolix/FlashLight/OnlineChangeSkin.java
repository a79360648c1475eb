/*
 * Fetches a list of downloadable skins from a remote service and shows their thumbnails in a grid.
 * onCreate shows a spinner and starts GetAppSkinThemeThread, which posts app and device details
 * and parses the XML reply into onlineSkinList. The thread reports back through skinHandler:
 * message 1 starts MyAsyncTask to download every thumbnail into its item, and message 2 dismisses
 * the spinner and shows a toast. Tapping a grid cell opens a preview dialog whose confirm button
 * starts DownloadSkinService for that skin.
 */
package com.selnolix.FlashLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class OnlineChangeSkin extends Activity implements AdapterView.OnItemClickListener {
	public String TAG = "FlashLight";
	public static final String SERVER_URL = "http://resources.example/rm/GetResourcesService";
	private HttpClientUtil httpClientUtil = null;
	private ProgressDialog progressDialog = null;
	GridView onlineView;
	TextView textView;
	List<SkinItemMap> onlineSkinList = null;
	/**
	 * Holds only the most recently decoded thumbnail, so onDestroy can recycle just this one
	 * bitmap.
	 */
	private Bitmap bit = null;
	/**
	 * These fields are filled by getCurrentAppBasicInfo on the worker thread and read right after
	 * to build the request.
	 */
	public String IMEI = null;
	String localappVersion = "";//appVersion
	String localappName = "";//appName
	String localsystemVersion = "";
	String DownloadUrl = "";
	int localappCode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_preview);
		initUtil();
	
		// The spinner stays up until either the error branch of skinHandler or
		// MyAsyncTask.onPostExecute dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog
				.setMessage(getResources().getString(R.string.progress_mess));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);// 设置进度条的形式为圆形转动的进度条
		progressDialog.show();
		new Thread(new GetAppSkinThemeThread()).start();

		// The handler and onPostExecute run on the main thread, so they cannot run before onCreate
		// returns and these views are assigned.
		onlineView = (GridView) findViewById(R.id.online_gridview);
		textView=(TextView) findViewById(R.id.online_text);
	}

	private void initUtil() {

		httpClientUtil = new HttpClientUtil(SERVER_URL);

	}

	// 获取APP基本信息
	private void getCurrentAppBasicInfo() {

		// ①获取手机IMEI
		TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		PackageManager pm = getPackageManager();
		PackageInfo info = null;
		try {
			info = pm.getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e1) {

			e1.printStackTrace();
		}
		// This may be null; run() replaces null with an empty string before sending.
		IMEI = mTelephonyManager.getDeviceId();
		localappName = getResources().getString(R.string.app);
		localsystemVersion = Build.DISPLAY;
		// Any exception thrown in this method propagates to run(), whose catch reports an error.
		localappVersion = info.versionName;
		localappCode = info.versionCode;
	}

	private void sendSuccess() {

		Message msg = new Message();
		// Code 1 means the list was parsed with response code "0000"; skinHandler then starts the
		// thumbnail downloads.
		msg.what = 1;
		skinHandler.sendMessage(msg);
	}

	private void sendError() {

		Message message = Message.obtain();
		// Code 2 covers every failure path of the worker thread.
		message.what = 2;
		skinHandler.sendMessage(message);

	}

	/**
	 * Created during field initialisation on the main thread, so messages from the worker thread
	 * are handled on the main thread.
	 */
	private Handler skinHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 1) {
				
				// URLs are copied in list order, so array index i matches onlineSkinList index i,
				// which MyAsyncTask relies on.
				String[] ThumbnailUrls = new String[onlineSkinList.size()];
				Log.d(TAG, "" + onlineSkinList.size());
				for (int i = 0; i < onlineSkinList.size(); i++) {

					ThumbnailUrls[i] = onlineSkinList.get(i).getThumbnailUrl();
				}
				new MyAsyncTask().execute(ThumbnailUrls);
			} else if (msg.what == 2) {
				// The success path leaves the spinner showing until the thumbnails finish
				// downloading.
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				Log.d(TAG, "---skin list not loaded---");
				Toast.makeText(
						OnlineChangeSkin.this,
						OnlineChangeSkin.this.getResources().getString(
								R.string.version_available), Toast.LENGTH_SHORT)
						.show();
			}

		};

	};

	@Override
	protected void onDestroy() {

		if (bit != null && !bit.isRecycled()) {
			Log.d(TAG, "--onlineChangeSkin:onKeyDown--");
			bit.recycle();
			bit = null;
			System.gc();
		}
		super.onDestroy();
	}

	/**
	 * Root children named ResponseCode and ResponseMessage fill responseParams, and Resources
	 * builds the skin list; other tags are ignored. Malformed XML throws DocumentException, which
	 * run() turns into an error message.
	 */
	private void read(String xml, ResponseParams responseParams)
			throws DocumentException {
		Log.d(TAG, "--read---");
		Document document = DocumentHelper.parseText(xml);
		Element root = document.getRootElement();
		for (Iterator i = root.elementIterator(); i.hasNext();) {

			Element e_pe = (Element) i.next();
			String name = e_pe.getName();

			if (name.equals("ResponseCode")) {

				responseParams.setResponseCode(e_pe.getText());
				Log.d(TAG, "--mResponseCode:" + e_pe.getText());
			} else if (name.equals("ResponseMessage")) {

				responseParams.setResponseMessage(e_pe.getText());
			} else if (name.equals("Resources")) {

				// A fresh list is made for each Resources element, so if several appear only the
				// last one is kept.
				onlineSkinList = new ArrayList<SkinItemMap>();
				for (Iterator resIt = e_pe.elementIterator(); resIt.hasNext();) {

					Element resource = (Element) resIt.next();
					SkinItemMap skinTheme = new SkinItemMap();
					// For example, a resource with Name "blue", ThumbnailUrl and Url children
					// yields an item with dirname "blue" and both URLs set.
					for (Iterator it = resource.elementIterator(); it.hasNext();) {

						Element element = (Element) it.next();
						String tagName = element.getName();
						String text = element.getText();
						if (tagName.equals("Name")) {
							skinTheme.setDirname(text);

						}
						if (tagName.equals("ThumbnailUrl")) {
							skinTheme.setThumbnailUrl(text);

						}
						if (tagName.equals("Url")) {
							skinTheme.setUrl(text);
						}
					}
					// The item is added even when some tags are absent, leaving those fields null.
					onlineSkinList.add(skinTheme);
				}
			} else if (name.equals("OtherInfo")) {
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {

		Log.d(TAG, "--positon:" + position + "--id" + id);
		switch (adapterView.getId()) {
		case R.id.online_gridview:
			View previewDialog=getLayoutInflater().inflate(R.layout.preview_dialog, null);
			ImageView preView=(ImageView) previewDialog.findViewById(R.id.preview);
			// The adapter was built from the list that onPostExecute received, which is
			// onlineSkinList itself, so position indexes it directly.
			preView.setImageBitmap(onlineSkinList.get(position).getPreview());
		 final	String downloadUrl=onlineSkinList.get(position).getUrl();
		 final	String dirname=onlineSkinList.get(position).getDirname();
			new AlertDialog.Builder(OnlineChangeSkin.this)
			.setView(previewDialog)
			.setPositiveButton(getResources().getString(R.string.down_ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The download runs in the service; the extras are read under the keys
							// "downUrl" and "dirName".
							Intent downIntent=new Intent(OnlineChangeSkin.this,DownloadSkinService.class);
							downIntent.putExtra("downUrl",downloadUrl);
							downIntent.putExtra("dirName",dirname);
							startService(downIntent);
						}
					})
			.setNegativeButton(getResources().getString(R.string.down_cancle),
			
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();

			break;
		}

	}

	/**
	 * Downloads each thumbnail into its list item, drops items whose download fails, and returns
	 * the pruned shared list.
	 */
	class MyAsyncTask extends AsyncTask<String, Integer, List<SkinItemMap>> {

		@Override
		protected List<SkinItemMap> doInBackground(String... params) {
			// walk backwards so removing a failed entry keeps the remaining indices aligned
			for (int i = params.length - 1; i >= 0; i--) {

				String imgUrl = params[i];

				HttpURLConnection httpurlconnection = null;
				InputStream inputStream = null;
				try {
					URL url = new URL(imgUrl);
					try {
						Log.d(TAG, "--params" + params);
						httpurlconnection = (HttpURLConnection) url
								.openConnection();
						inputStream = httpurlconnection.getInputStream();

						if (inputStream != null) {
							// Each decode overwrites bit, so earlier bitmaps are referenced only
							// through their items.
							bit = BitmapFactory.decodeStream(inputStream);
							onlineSkinList.get(i).setPreview(bit);

						} else {
							onlineSkinList.remove(i);
						}
					} catch (Exception e) {
						onlineSkinList.remove(i);
						e.printStackTrace();
					} finally {
						// Closing the stream and disconnecting run whether or not the download
						// succeeded.
						try {
							if (inputStream != null) {
								inputStream.close();
							}
							if (httpurlconnection != null) {
								httpurlconnection.disconnect();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					onlineSkinList.remove(i);
					e.printStackTrace();
				}
			}
			return onlineSkinList;

		}

		protected void onPostExecute(List<SkinItemMap> result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			
			// The list is empty when the reply listed no resources or every thumbnail failed; the
			// text view replaces the grid then.
			if(!result.isEmpty()){
				Log.d(TAG,"---has pictures--");
				onlineView.setVisibility(View.VISIBLE);
				textView.setVisibility(View.GONE);
				ListAdapter adapter = new ImageAdapter(result,OnlineChangeSkin.this);
				onlineView.setAdapter(adapter);
				// The click listener is attached only once items exist, so onItemClick is never
				// reached with an empty list.
				onlineView.setOnItemClickListener(OnlineChangeSkin.this);
			}else{
				Log.d(TAG,"---null pictures--");
				onlineView.setVisibility(View.INVISIBLE);
				textView.setVisibility(View.VISIBLE);
			}
			super.onPostExecute(result);

		}

	}

	/**
	 * Runs off the main thread because the POST request blocks; every outcome ends in exactly one
	 * message to skinHandler.
	 */
	class GetAppSkinThemeThread implements Runnable {

		@Override
		public void run() {

			Log.d(TAG,"---GetAppSkinThemeThread---");
			String xmlResult = null;
			try {

				HashMap<String, String> params = new HashMap<String, String>();

				// -----------获取APP基本信息-----------
				getCurrentAppBasicInfo();
				if (IMEI == null) {
					IMEI = "";
				}
				// The template builds the request body, which is URL-encoded as UTF-8 and sent as
				// the single form field "param".
				String param = URLEncoder
						.encode(ThemeDownLoadRequestTemplate
								.getAppCurrentVersionParams(localappVersion,
										localsystemVersion, IMEI,
										localappName, "201212132",
										"201301142", ""), "utf-8");
				params.put("param", param);

				xmlResult = httpClientUtil.getPostRequestResult(params);
				
				Log.d(TAG,"xmlResult:"+xmlResult);
			} catch (Exception e) {

				sendError();
				return;
			}

			// An empty reply is treated like a failed request.
			if (xmlResult == null || "".equals(xmlResult)) {

				sendError();
				return;
			}
			ResponseParams responseParams = new ResponseParams();

			try {

				read(xmlResult, responseParams);

				// Only the code "0000" counts as success; any other code, or a missing
				// ResponseCode, is reported as an error even if a skin list was parsed.
				if ("0000".equals(responseParams.getResponseCode())) {

					Log.d(TAG,"---skin list received---");
					sendSuccess();
				} else {

					sendError();
					Log.d(TAG,"---response code not 0000---");
				}

			} catch (Exception e) {
				sendError();
			}

		}

	

	}

}
