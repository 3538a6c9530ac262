/*
 * Wraps a ListView of one day's detail records, inflated from a layout into this LinearLayout. The
 * activity replaces the records with setDetailData and moves the selection with
 * setSelectedPosition. While the user is scrolling, the first visible row is reported to the
 * listener so the chart can follow.
 */
package com.belrevex.magic.view.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrevex.magic.R;
import com.belrevex.magic.model.braceletdata.BRDetailData;

import java.util.List;

public class DetailListControl extends LinearLayout implements
		AbsListView.OnScrollListener {

	public static int totalSlots = 24 * 4 * 30;

	public static int slotsPerPage = 4 * 30;

	Context context;

	ListView listView;
	DetailListAdapter adapter;

	/**
	 * Last position passed to setSelectedPosition, starting at 0. A call with the same value does
	 * not move the list.
	 */
	int selectedPosition;
	/**
	 * Latest state from onScrollStateChanged, which onScroll uses to tell user scrolling from idle
	 * updates.
	 */
	int scrollState;

	OnDaySelectedListener listener;

	public DetailListControl(Context context) {
		super(context);

		init(context);
	}

	@SuppressLint("NewApi")
	public DetailListControl(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public DetailListControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	/**
	 * A new adapter is built on every call, so the list always shows exactly the given records.
	 */
	public void setDetailData(List<BRDetailData> dataList) {
		adapter = new DetailListAdapter(context, dataList);
		listView.setAdapter(adapter);
	}

	public void setListener(OnDaySelectedListener listener) {
		this.listener = listener;
	}

	public void setSelectedPosition(int pos) {
		if (selectedPosition != pos) {
			selectedPosition = pos;
			listView.setSelection(selectedPosition);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Nothing is reported while the list is idle, so a jump made by setSelectedPosition does
		// not echo back to the listener as a new selection.
		if (listener != null && scrollState != SCROLL_STATE_IDLE) {
			listener.onDaySelected(firstVisibleItem);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		this.scrollState = scrollState;
	}

	private void init(Context context) {
		this.context = context;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as parent attaches the layout's views to this control, so
		// findViewById can then locate the ListView.
		inflater.inflate(R.layout.detail_list_view, this);

		initListView();
	}

	private void initListView() {
		listView = (ListView) findViewById(R.id.detailListView);
		listView.setOnScrollListener(this);
	}
}
