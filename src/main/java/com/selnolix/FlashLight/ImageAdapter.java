/*
 * Fills a GridView from a list of SkinItemMap entries. The grid asks getCount for the size,
 * getItem for the entry at a position and getView for each cell, which shows the entry's preview
 * bitmap and dirname. The adapter keeps the caller's list itself, so a change to that list reaches
 * the grid.
 */
package com.selnolix.FlashLight;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * Grid adapter of the skin screens: one grid_item per skin, showing its preview and its dirname.
 */
public class ImageAdapter extends BaseAdapter {

	private List<SkinItemMap> skinList;
	private Context context;

	public ImageAdapter(List<SkinItemMap> skinList, Context context) {
		this.skinList = skinList;
		this.context = context;
	}

	public int getCount() {
		// A null list throws here. An empty list gives an empty grid.
		return skinList.size();
	}

	public Object getItem(int position) {
		return skinList.get(position);
	}

	public long getItemId(int position) {
		// Ids are positions, so an id stays tied to a skin only while the list keeps its order.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The grid hands back recycled cells, which are reused with only their image and text
		// overwritten. A cell is inflated only when none is offered; with attachToRoot false, the
		// grid adds it itself.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
		}
		SkinItemMap skin = skinList.get(position);
		((ImageView) convertView.findViewById(R.id.preview)).setImageBitmap(skin.getPreview());
		((TextView) convertView.findViewById(R.id.name)).setText(skin.getDirname());
		return convertView;
	}
}
