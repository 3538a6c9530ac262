/*
 * Shows a paged leaderboard fetched through RankingMediator, plus a pinned copy of the user's own
 * row. A refresh first fetches the user's own ranking, then chains into page loads. Each fetch
 * runs on a RankingLoadThread and posts its list to the handler, which applies it on the UI thread
 * through handleResult, with the request type in arg1. Scrolling to the end requests more pages of
 * 20 until 1000 records are loaded. Scrolling also pins the own-row copy to the top or bottom
 * whenever the real row is off screen. startTime, taken once in onCreate, is passed to every
 * fetch.
 */
package com.belrevex.magic.view.ranking;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belrevex.magic.R;
import com.belrevex.magic.core.BaseActivity;
import com.belrevex.magic.core.ProgressHelper;
import com.belrevex.magic.mediator.RankingMediator;
import com.belrevex.magic.model.RankingInfo;
import com.belrevex.magic.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 体动排行页面
 * 
 */
public class SportRankingActivity extends BaseActivity implements AbsListView.OnScrollListener {

	public static int TYPE_REFRESH = 1; // 刷新
	public static int TYPE_LOAD_MORE = 2; // 获取更多数据
	private static int PAGE_SIZE = 20; // 每页数目

	private ListView selfListView, rankingListView; // 自己的排名，排行
	private RankingAdapter adapter; // 适配器
	private List<RankingInfo> rankingList; // 排行列表
	private LinearLayout infoLayout; // 提示信息
	private LinearLayout netErrorLayout; // 网络异常
	private FrameLayout rankingLayout; // 排行layout
	private LinearLayout loadingLayout; // 加载布局

	/**
	 * Fixed at creation and reused by the refresh and page requests, so every page is requested
	 * against the same time.
	 */
	private long startTime; // 起始时间(用于比较缓存)
	/**
	 * Updated on loader threads inside fetchNextPage and read on the UI thread for paging
	 * decisions; it also serves as the offset of the next page.
	 */
	private int loadedCount; // 已经加载的记录数目
	/**
	 * One-based rank taken from the first record of the self-ranking result; the user's row index
	 * is selfOrder - 1.
	 */
	private int selfOrder; // 自己的排名
	/**
	 * Set when a scroll-triggered load starts and cleared when its result arrives, so repeated
	 * scroll events start only one load.
	 */
	private boolean loadingMore; // 是否加载更多

	private RankingMediator rankingMediator; // 排行中介者

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ranking_sport_activity);
		initViews();
		// 设置开始时间
		startTime = TimeUtil.getCurrentTime();
		// Must be assigned before loadData, because the loader thread uses it immediately.
		rankingMediator = (RankingMediator) singletonLocator.getService("rankingMediator");
		loadData();
	}

	/** 点击返回按钮 */
	public void OnPreesBackButton(View view) {
		finish();
		overridePendingTransition(0, R.anim.activity_slide_out_down);
	}

	/** 点击刷新按钮 */
	public void OnRefreshViewClick(View view) {
		loadData();
	}

	/** 初始化页面控件 */
	private void initViews() {
		infoLayout = (LinearLayout) findViewById(R.id.infoLayout);
		rankingLayout = (FrameLayout) findViewById(R.id.rankingtLayout);
		netErrorLayout = (LinearLayout) findViewById(R.id.netErrorLayout);
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		selfListView = (ListView) findViewById(R.id.selfListView);
		rankingListView = (ListView) findViewById(R.id.rankingListView);
		rankingListView.setOnScrollListener(this);
	}

	/** 监听ListView滚动 */
	@SuppressLint("NewApi")
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// An empty list, as before the first page arrives, skips both pinning and paging.
		if (totalItemCount > 0) {
			// 移除或显示用户自己的信息
			if (firstVisibleItem >= selfOrder - 1) { // 高出顶部
				// With selfOrder 5 and the first visible item at 4 or more, the user's row (index
				// 4) is at or above the top edge. The copy is then pinned to the top by clearing
				// ALIGN_PARENT_BOTTOM and setting ALIGN_PARENT_TOP, but only if the copy is
				// currently INVISIBLE.
				if (selfListView.getVisibility() == View.INVISIBLE) { // 显示
					selfListView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams selfRow = new RelativeLayout.LayoutParams(selfListView.getLayoutParams());
					selfRow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
					selfRow.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
					selfListView.setLayoutParams(selfRow);
				}
			} else if (firstVisibleItem + visibleItemCount <= selfOrder) { // 低于底部
				// The visible range ends before the user's row here. For example, first 0 with 5
				// visible and selfOrder 6 leaves index 5 below the bottom, so the copy is pinned
				// to the bottom.
				if (selfListView.getVisibility() == View.INVISIBLE) { // 显示
					selfListView.setVisibility(View.VISIBLE);
					RelativeLayout.LayoutParams selfRow = new RelativeLayout.LayoutParams(selfListView.getLayoutParams());
					selfRow.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
					selfRow.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
					selfListView.setLayoutParams(selfRow);
				}
			} else if (selfListView.getVisibility() == View.VISIBLE) { // 中间可见
				// The user's own row is on screen, so the copy is hidden while keeping its space.
				selfListView.setVisibility(View.INVISIBLE);
			}
			// 处理分页
			if (!loadingMore && (firstVisibleItem + visibleItemCount >= totalItemCount)
					&& loadedCount < 1000) {
				// Reached only when the last visible item hits the end, no load is in flight, and
				// fewer than 1000 records are loaded.
				loadingMore = true;
				loadingLayout.setVisibility(View.VISIBLE);
				startLoadThread(SportRankingActivity.TYPE_LOAD_MORE); // 启动线程加载数据。
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/** 加载数据 */
	private void loadData() {
		// 初始化排行榜
		loadedCount = 0;
		// Together with resetting loadedCount, this discards every loaded page; the new adapter
		// wraps the new empty list.
		rankingList = new ArrayList<RankingInfo>();
		adapter = new RankingAdapter(this, rankingList, rankingListView);
		rankingListView.setAdapter(adapter);
		// 显示progress dialog
		ProgressHelper.show(this, null, this.getString(R.string.common_loading), true, false);
		// 加载缓存
		startLoadThread(SportRankingActivity.TYPE_REFRESH);
	}

	// handler
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the request type and obj the fetched list, as set in
			// RankingLoadThread.run; the progress dialog is dismissed after every result.
			handleResult((List<RankingInfo>) msg.obj, msg.arg1);
			// 取消progress dialog
			ProgressHelper.dismiss();
		}
	};

	/** 处理获取数据 */
	private void handleResult(List<RankingInfo> result, int type) {
		if (type == TYPE_REFRESH) {
			// A missing or empty self ranking is shown as a network error and ends the chain, with
			// no page load after it.
			if (result == null || result.isEmpty()) {
				netErrorLayout.setVisibility(View.VISIBLE);
				rankingLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				// 取消progress dialog
				ProgressHelper.dismiss();
			} else {
				infoLayout.setVisibility(View.VISIBLE);
				netErrorLayout.setVisibility(View.GONE);
				rankingLayout.setVisibility(View.VISIBLE);
				// 显示自己信息
				RankingAdapter selfAdapter = new RankingAdapter(this, result, selfListView);
				selfAdapter.setHighlightPosition(0);
				selfListView.setAdapter(selfAdapter);
				// 记录排名数据
				selfOrder = result.get(0).getOrder();
				// 设置高亮
				adapter.setHighlightPosition(selfOrder - 1);
				// 加载下一页记录
				startLoadThread(SportRankingActivity.TYPE_LOAD_MORE);
			}
		} else if (type == TYPE_LOAD_MORE) {
			// Cleared before appending so a later scroll to the end can request again.
			loadingMore = false;
			rankingList.addAll(result);
			adapter.notifyDataSetChanged();
			// After the refresh chain's first page, loadedCount is 20 (or 0 if nothing came back),
			// so the initial dialog is dismissed. Later pages, such as at 40, hide the footer
			// shown by onScroll instead.
			if (loadedCount == PAGE_SIZE || loadedCount == 0) {
				// 取消progress dialog
				ProgressHelper.dismiss();
			} else {
				loadingLayout.setVisibility(View.GONE);
			}
		}
	}

	/** 启动加载数据线程 */
	private void startLoadThread(int type) {
		new RankingLoadThread(type).start();
	}

	/** 排行数据加载线程 */
	public class RankingLoadThread extends Thread {

		int type;

		public RankingLoadThread(int type) {
			this.type = type;
		}

		@Override
		public void run() {
			Message msg = new Message();
			msg.arg1 = type;
			// TYPE_REFRESH fetches the own ranking and TYPE_LOAD_MORE the next page; any other
			// type sends a null obj, which handleResult ignores.
			if (type == SportRankingActivity.TYPE_REFRESH) {
				msg.obj = rankingMediator.getSelfRanking(startTime);
			} else if (type == SportRankingActivity.TYPE_LOAD_MORE) {
				msg.obj = fetchNextPage();
			}
			// 发送消息到主线程
			handler.sendMessage(msg);
		}
	}

	/** 抓取下一页数据（最多1000条） */
	private synchronized List<RankingInfo> fetchNextPage() {
		// Synchronized, so only one loader thread at a time reads and advances loadedCount.
		int pageSize = PAGE_SIZE;
		// Trims the last page so loading stops at 1000: at 980 the size stays 20, and at 990 it
		// becomes 10.
		if (loadedCount + PAGE_SIZE >= 1000) {
			pageSize = 1000 - loadedCount;
		}
		List<RankingInfo> rankingList = rankingMediator.getRankingList(startTime, loadedCount, pageSize);
		// Advances by the count actually returned, so a short page leaves the offset at the real
		// end.
		loadedCount += rankingList.size();
		return rankingList;
	}
}
