/*
 * Holds one online skin: the thumbnail and download URLs and the directory name from the XML
 * reply, plus the thumbnail bitmap set after download.
 */
package com.selnolix.FlashLight;

import android.graphics.Bitmap;

public class SkinItemMap {

	public  String ThumbnailUrl;
	public  String Url;
	public String dirname;
	/**
	 * Stays null until MyAsyncTask stores the decoded thumbnail.
	 */
	public Bitmap preview;
	
	public Bitmap getPreview() {
		return preview;
	}
	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}
	
	public  String getDirname() {
		return dirname;
	}
	public  void setDirname(String dirname) {
		this.dirname = dirname;
	}
	
	public String getThumbnailUrl() {
		return ThumbnailUrl;
	}
	public void setThumbnailUrl(String thumbnailUrl) {
		ThumbnailUrl = thumbnailUrl;
	}
	public String getUrl() {
		return Url;
	}
	public void setUrl(String url) {
		Url = url;
	}
}
