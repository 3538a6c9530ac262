package com.belrevex.magic.component.timeLine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrevex.magic.R;

/**
 * 时间线列表：顶部下拉刷新，滚到底部加载更多。<br>
 * 刷新和加载的结果由 RefreshListener 的实现者处理，完成后调用 finishRefresh / finishLoadMore。
 */
public class ExtendedListView extends ListView {

	public interface RefreshListener {
		/** 下拉松手后 */
		public void onRefresh();

		/** 滚到底部时 */
		public void onLoadMore();
	}

	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** 手指移动距离与头部露出高度之比 */
	private static final int PULL_RATIO = 2;

	private RefreshListener refreshListener;
	private OnScrollListener scrollListener;

	private LinearLayout headerView;
	private TextView statusText;
	private TextView lastRefreshText;
	private int headerHeight;

	private TextView footerText;

	private int state = STATE_DONE;
	private boolean refreshEnabled;
	private boolean hasMoreData;
	private boolean loadingMore;

	/** 本次触摸是否从列表顶部开始记录下拉 */
	private boolean recording;
	private float startY;

	public ExtendedListView(Context context) {
		super(context);
		init(context);
	}

	public ExtendedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExtendedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.setGravity(Gravity.CENTER);
		statusText = new TextView(context);
		statusText.setText(R.string.list_pull_to_refresh);
		statusText.setPadding(0, 16, 0, 0);
		lastRefreshText = new TextView(context);
		lastRefreshText.setPadding(0, 0, 0, 16);
		headerView.addView(statusText);
		headerView.addView(lastRefreshText);
		headerView.measure(0, 0);
		headerHeight = headerView.getMeasuredHeight();
		hideHeader();
		addHeaderView(headerView, null, false);

		// 外层 LinearLayout 常在，没有更多数据时只隐藏文字
		LinearLayout footerView = new LinearLayout(context);
		footerView.setGravity(Gravity.CENTER);
		footerText = new TextView(context);
		footerText.setText(R.string.list_load_more);
		footerText.setPadding(0, 16, 0, 16);
		footerText.setVisibility(View.GONE);
		footerView.addView(footerText);
		addFooterView(footerView, null, false);

		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
				if (scrollState == SCROLL_STATE_IDLE
						&& getLastVisiblePosition() == getCount() - 1) {
					startLoadMore();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount,
							totalItemCount);
				}
			}
		});
	}

	public void setRefreshListener(RefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * 列表自己要监听滚动（加载更多），外部的监听器由它转发
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		this.scrollListener = l;
	}

	public void setRefreshEnabled(boolean refreshEnabled) {
		this.refreshEnabled = refreshEnabled;
	}

	public boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	public void setLastRefreshText(String text) {
		lastRefreshText.setText(getContext().getString(R.string.list_last_refresh, text));
	}

	/**
	 * 刷新过程中显示的状态（如上传中、下载中）
	 */
	public void showStatus(String status) {
		statusText.setText(status);
	}

	public void finishRefresh() {
		state = STATE_DONE;
		hideHeader();
	}

	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
		footerText.setVisibility(hasMoreData ? View.VISIBLE : View.GONE);
	}

	public void finishLoadMore() {
		loadingMore = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			recording = getFirstVisiblePosition() == 0;
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!refreshEnabled || state == STATE_REFRESHING) {
				break;
			}
			if (!recording && getFirstVisiblePosition() == 0) {
				recording = true;
				startY = ev.getY();
			}
			if (recording) {
				int pull = (int) (ev.getY() - startY) / PULL_RATIO;
				if (pull > 0) {
					headerView.setPadding(0, pull - headerHeight, 0, 0);
					setState(pull >= headerHeight ? STATE_RELEASE : STATE_PULL);
				} else if (state != STATE_DONE) {
					state = STATE_DONE;
					hideHeader();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (state == STATE_RELEASE) {
				startRefresh();
			} else if (state == STATE_PULL) {
				state = STATE_DONE;
				hideHeader();
			}
			recording = false;
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		if (state != newState) {
			state = newState;
			statusText.setText(newState == STATE_RELEASE ? R.string.list_release_to_refresh
					: R.string.list_pull_to_refresh);
		}
	}

	private void startRefresh() {
		state = STATE_REFRESHING;
		headerView.setPadding(0, 0, 0, 0);
		statusText.setText(R.string.list_refreshing);
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	private void startLoadMore() {
		if (hasMoreData && !loadingMore && state != STATE_REFRESHING && refreshListener != null) {
			loadingMore = true;
			refreshListener.onLoadMore();
		}
	}

	private void hideHeader() {
		headerView.setPadding(0, -headerHeight, 0, 0);
	}
}
