/*
 * Lists the entries of the shareItem string array as plain black text rows, building a new
 * TextView for each getView call without reusing convertView. getItem returns null and getItemId
 * returns 0, so callers can identify a row only by its position.
 */
package com.belrevex.magic.view.home;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrevex.magic.R;

public class ShareListItemAdapter extends BaseAdapter {

	private Context context;

	public ShareListItemAdapter(Context context) {
		this.context = context;
	}

	@Override
	public int getCount() {
		Resources resources = context.getResources();
		// The row count equals the array's length and is read from resources on each call.
		return resources.getStringArray(R.array.shareItem).length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = new TextView(context);
		Resources resources = context.getResources();
		String[] items = resources.getStringArray(R.array.shareItem);
		tv.setText(items[position]);
		tv.setTextSize(22);
		tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		tv.setGravity(Gravity.CENTER_VERTICAL);
		// The minimum height and padding are raw pixel values, while text size 22 uses
		// setTextSize's default unit of scaled pixels.
		tv.setMinHeight(65);
		tv.setTextColor(Color.BLACK);
		tv.setPadding(15, 25, 15, 25);
		tv.setCompoundDrawablePadding(15);
		return tv;
	}

}
