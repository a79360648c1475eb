/*
 * Lists the skins on the device in a grid and applies the one the user confirms. onCreate builds
 * skinList with the built-in theme first, then adds one entry per subfolder of FlashLight on
 * external storage, each with its preview.png scaled down. A tap opens a preview dialog.
 * Confirming stores the skin's folder name under "path" in the loginTime preferences and
 * broadcasts UPDATE_ACTION, unless the skin is already current or isOn or flashmode is set.
 * Without mounted storage the activity shows a toast and finishes.
 */
package com.selnolix.FlashLight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LocalChangeSkin extends Activity implements
		AdapterView.OnItemClickListener {

public String TAG = "FlashLight";
	/**
	 * onItemClick uses the clicked position as an index into this list; index 0 is always the
	 * built-in theme.
	 */
	private List<SkinItemMap> skinList = null;
	private String PREVIEW_IMAGE ="/preview.png";
	String dirPath = null;
	/**
	 * Holds only the preview decoded last in the folder scan; onDestroy recycles it together with
	 * img.
	 */
	Bitmap preImage = null;
	Bitmap img = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.local_preview);

		skinList = new ArrayList<SkinItemMap>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File downloadDir = new File(Environment
					.getExternalStorageDirectory()
					+ "/FlashLight/");
			// Created here so the listing below has a folder to read even before any download.
			if (!downloadDir.exists()) {
				downloadDir.mkdirs();
			}
			dirPath = downloadDir.toString();
			Log.d(TAG,"dirPath:"+dirPath);
			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the pixels.
			opt.inSampleSize = 2;
			img = BitmapFactory.decodeResource(getResources(),
			R.drawable.preview, opt);
		
			// Added first under the theme string, which is also the default when no path is
			// stored.
			addSkin(getResources().getString(R.string.theme), img);
			getSkinFolderinSdcard(dirPath);
			Log.d(TAG,"--LocalChangeSkin:skinlist--"+skinList.size());
			ListAdapter adapter = new ImageAdapter(skinList, LocalChangeSkin.this);
			GridView gridView = (GridView) findViewById(R.id.local_gridview);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(this);		
		} else {
			Toast.makeText(this,getResources().getString(R.string.sd_status), Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		if (preImage != null && !preImage.isRecycled()) {
			Log.d(TAG, "--LocalChangeSkin:onKeyDown--");
			preImage.recycle();
			preImage = null;
		}
		if (img != null && !img.isRecycled()) {
			Log.d(TAG, "--LocalChangeSkin:onKeyDown--");
			img.recycle();
			img = null;
		}
		System.gc();
		super.onDestroy();
	}
	
	private String getSkinFolderinSdcard(String path) {

		Log.d(TAG, "--getSkinFolderinSdcard--" + path);
		File f = new File(path);
		// listFiles returns null when the path is not a readable directory; then only the built-in
		// entry remains.
		File[] files = f.listFiles();
		if (files != null) {
			for (File file : files) {
				// Only folders count as skins, so the .zip archives saved into the same folder by
				// DownloadSkinService are not listed.
				if (file.isDirectory()) {
					String dirName = file.getName();

					Log.d(TAG, "file.getAbsolutePath():"
							+ file.getAbsolutePath());
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inSampleSize = 2;
					// decodeFile gives null when preview.png is missing or cannot be decoded; the
					// skin is still added, with a null preview.
					preImage = BitmapFactory.decodeFile(file.getAbsolutePath()
							+ PREVIEW_IMAGE, opt);
					addSkin(dirName, preImage);
				}
			}
		}

		// Always null; callers rely only on the entries added to skinList.
		return null;
	}

	private void addSkin(String dirName, Bitmap preImage) {
		SkinItemMap skinTheme = new SkinItemMap();
		skinTheme.setDirname(dirName);
		skinTheme.setPreview(preImage);
		skinList.add(skinTheme);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
		Log.d(TAG,"--positon:"+position+"--id"+id);
		switch (parent.getId()) {
		case R.id.local_gridview:
			LayoutInflater layoutInflater  = getLayoutInflater();
			View previewDialog = layoutInflater.inflate(R.layout.preview_dialog, null);
			ImageView preView  = (ImageView) previewDialog.findViewById(R.id.preview);
			
			preView.setImageBitmap(skinList.get(position).getPreview());
			// Final copy so the anonymous listener below can read the position.
			final int posit = position;
			new AlertDialog.Builder(this).setView(previewDialog)
					.setPositiveButton(getResources().getString(R.string.skin_change),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									
				
									Log.d(TAG, "skinList.get(position).dirname:"
											+ skinList.get(posit).dirname);
									SharedPreferences preferences = getSharedPreferences(
											"loginTime",Context.MODE_PRIVATE);

									// With no stored path, the built-in theme's name counts as
									// current, so confirming index 0 then only shows the
									// current_theme toast.
									String currentSkinpath=preferences.getString("path",getResources()
											.getString(R.string.theme));
									Boolean isOn = preferences.getBoolean("isOn",false);
									Boolean flashmode = preferences.getBoolean("flashmode",false);
									
									Log.d(TAG, "--LocalChangeSkin--isOn:"+isOn+"---flashmode:"+flashmode);
							       
									if(currentSkinpath.equals(skinList.get(posit).dirname)){
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.current_theme), Toast.LENGTH_LONG).show();
										
									}
									else if(!isOn && !flashmode){
										SharedPreferences.Editor editor = preferences.edit();
										
										editor.putString("path", skinList.get(posit).dirname);
										// commit writes the new path before the broadcast below is
										// sent.
										editor.commit();
										Intent sendIntent = new Intent("com.selnolix.action.UPDATE_ACTION");
										sendIntent.putExtra("path", skinList.get(posit).dirname);
										// The broadcast names the new skin by its folder name, the
										// same value just stored.
										sendBroadcast(sendIntent);
										Log.d(TAG, "--sendBroadcast--");
									}
									else{
										
										Toast.makeText(getApplicationContext(), getResources().getString(R.string.change_tip), Toast.LENGTH_LONG).show();
										
									}
								
								}
							})
					.setNegativeButton(getResources().getString(R.string.down_cancle),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									/* User clicked Cancel */
									dialog.dismiss();
								}
							}).create().show();
			break;

		default:
			break;
		}
	
	}	
}
