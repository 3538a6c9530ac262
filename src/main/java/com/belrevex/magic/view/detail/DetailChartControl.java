package com.belrevex.magic.view.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;

import com.belrevex.magic.MainApplication;
import com.belrevex.magic.component.charts.GraphScrollView;
import com.belrevex.magic.core.MCException;
import com.belrevex.magic.mediator.DetailDataBuilder;
import com.belrevex.magic.mediator.SportDataSync;
import com.belrevex.magic.mediator.SportMediator2;
import com.belrevex.magic.model.braceletdata.BRDetailData;
import com.belrevex.magic.util.TimeUtil;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 活动记录的细节图：从 firstDay 到 lastDay 每天一段，放在 GraphScrollView 里横向滚动。<br>
 * 视图中线是当前时间，滚动时通过 OnTimeSelectedListener 报告 (dayIndex, 半分钟数)。
 */
public class DetailChartControl extends View {

	/** 一天的半分钟数 */
	private static final int SLOTS_PER_DAY = 2880;

	/** 每小时的宽度 (dp) */
	private static final int HOUR_WIDTH_DP = 60;

	/** 缓存的日图数 */
	private static final int CACHED_DAYS = 5;

	private SportDataSync cloudSyncMediator;
	private DetailDataBuilder braceletDetailMediator;
	private SportMediator2 sportMediator;

	private OnTimeSelectedListener listener;

	private DetailChartRenderer renderer;
	private ChartMetrics metrics;

	private int dayIndex;
	private int firstDay;
	private int lastDay;
	private boolean sleepMode;

	/** 上次报告的位置（半分钟，从 firstDay 起算） */
	private int reportedSlot = -1;

	/** initLayout 之后要滚到的位置，-1 为没有 */
	private int pendingSlot = -1;

	private BRDetailData selectedData;

	private final Paint cursorPaint = new Paint();
	private final Paint selectedPaint = new Paint();
	private final Paint linePaint = new Paint();

	/** 已下载过的天，每天只下载一次 */
	private final Set<Integer> downloadedDays = new HashSet<Integer>();

	@SuppressWarnings("serial")
	private final Map<Integer, Bitmap> dayBitmaps = new LinkedHashMap<Integer, Bitmap>(
			CACHED_DAYS, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
			return size() > CACHED_DAYS;
		}
	};

	private final ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
		@Override
		public void onScrollChanged() {
			invalidate();
			reportCenterTime();
		}
	};

	public DetailChartControl(Context context) {
		super(context);
		init(context);
	}

	public DetailChartControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		renderer = new DetailChartRenderer(context);
		cursorPaint.setColor(Color.rgb(0x2b, 0xb3, 0xa3));
		cursorPaint.setStrokeWidth(3);
		selectedPaint.setColor(0x40000000);
		linePaint.setColor(Color.LTGRAY);
	}

	public void setMediators(SportDataSync cloudSyncMediator,
			DetailDataBuilder braceletDetailMediator, SportMediator2 sportMediator) {
		this.cloudSyncMediator = cloudSyncMediator;
		this.braceletDetailMediator = braceletDetailMediator;
		this.sportMediator = sportMediator;
	}

	public void setListener(OnTimeSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * 显示从 firstDayIndex（用户创建那天，有更早的数据则从那天）到今天的各天，当前为 dayIndex
	 */
	public void initDays(int dayIndex, int firstDayIndex, boolean sleepMode) {
		this.dayIndex = dayIndex;
		int firstDataDay = TimeUtil.getDayIndexFrom1970(sportMediator.getDataDate(
				MainApplication.getInstance().userId).getTime());
		this.firstDay = Math.min(Math.min(firstDayIndex, firstDataDay), dayIndex);
		this.lastDay = Math.max(TimeUtil.getCurrentDay(), dayIndex);
		this.sleepMode = sleepMode;
		dayBitmaps.clear();
		reportedSlot = -1;
		if (metrics != null) {
			initLayout();
		}
	}

	/**
	 * 尺寸已知后（窗口首次获得焦点）设定宽度，并滚动到当天的数据
	 */
	public void initLayout() {
		int height = getHeight() > 0 ? getHeight() : ((View) getParent()).getHeight();
		float xScale = HOUR_WIDTH_DP * getResources().getDisplayMetrics().density / 120f;
		int dayWidth = (int) (SLOTS_PER_DAY * xScale);
		int offset = height / 5;
		metrics = new ChartMetrics(xScale, (height - offset) / 120f, dayWidth, height, offset);
		renderer.setMetrics(metrics);
		dayBitmaps.clear();

		requestLayout();

		// 新宽度在下次布局时才生效，滚动放到 onLayout 之后
		pendingSlot = (dayIndex - firstDay) * SLOTS_PER_DAY + initialSlotOfDay();
	}

	/**
	 * HorizontalScrollView 不限宽度地测量子视图，宽度按显示的天数算，每天一个 metrics 宽度
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = metrics == null ? 0 : metrics.getWidth() * (lastDay - firstDay + 1);
		setMeasuredDimension(width, getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (pendingSlot >= 0) {
			final int slot = pendingSlot;
			pendingSlot = -1;
			post(new Runnable() {
				@Override
				public void run() {
					scrollToSlot(slot);
				}
			});
		}
	}

	public void setSelectedData(BRDetailData data) {
		selectedData = data;
		invalidate();
	}

	/**
	 * 把某条数据的开始时间滚到中线
	 */
	public void scrollToData(BRDetailData data) {
		scrollToSlot((data.getDayIndex() - firstDay) * SLOTS_PER_DAY + data.getBegin());
	}

	/**
	 * 睡眠看当天第一段睡眠，运动看当天第一段活动；没有时从 0 点开始
	 */
	private int initialSlotOfDay() {
		List<BRDetailData> details = getDetails(dayIndex);
		if (details != null) {
			for (BRDetailData data : details) {
				if (data.isSleep() == sleepMode) {
					return data.getBegin();
				}
			}
		}
		return 0;
	}

	private void scrollToSlot(int slot) {
		if (metrics == null) {
			return;
		}
		View parent = (View) getParent();
		int x = (int) (slot * metrics.getXScale()) - parent.getWidth() / 2;
		parent.scrollTo(Math.max(0, x), 0);
		reportCenterTime();
	}

	/**
	 * 中线所在的时间有变化时报告给 listener
	 */
	private void reportCenterTime() {
		if (metrics == null || listener == null) {
			return;
		}
		View parent = (View) getParent();
		int slot = (int) ((parent.getScrollX() + parent.getWidth() / 2) / metrics.getXScale());
		int maxSlot = (lastDay - firstDay + 1) * SLOTS_PER_DAY - 1;
		slot = Math.max(0, Math.min(slot, maxSlot));
		if (slot != reportedSlot) {
			reportedSlot = slot;
			listener.onTimeSelected(firstDay + slot / SLOTS_PER_DAY, slot % SLOTS_PER_DAY);
		}
	}

	/**
	 * 本控件放在 GraphScrollView 里，随它的滚动重画并报告时间
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		((GraphScrollView) getParent()).setOnScrollChangedListener(scrollListener);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (metrics == null) {
			return;
		}
		View parent = (View) getParent();
		int left = parent.getScrollX();
		int right = left + parent.getWidth();
		int dayWidth = metrics.getWidth();

		// 只画看得见的几天
		for (int day = firstDay + left / dayWidth; day <= lastDay
				&& (day - firstDay) * dayWidth < right; day++) {
			int x = (day - firstDay) * dayWidth;
			Bitmap bitmap = dayBitmaps.get(day);
			if (bitmap == null) {
				bitmap = renderer.render(getDetails(day), 0);
				dayBitmaps.put(day, bitmap);
			}
			canvas.drawBitmap(bitmap, x, 0, null);
			canvas.drawLine(x, 0, x, metrics.getHeight(), linePaint);
		}

		if (selectedData != null) {
			float start = ((selectedData.getDayIndex() - firstDay) * SLOTS_PER_DAY + selectedData
					.getBegin()) * metrics.getXScale();
			canvas.drawRect(start, 0, start + selectedData.getDuration() * metrics.getXScale(),
					metrics.getHeight(), selectedPaint);
		}

		float center = left + parent.getWidth() / 2f;
		canvas.drawLine(center, 0, center, metrics.getHeight(), cursorPaint);
	}

	/**
	 * 本地的细节数据；没有时在后台从云端下载那一天（每天一次），下载完重画
	 */
	private List<BRDetailData> getDetails(final int day) {
		int userId = MainApplication.getInstance().userId;
		List<BRDetailData> details = braceletDetailMediator.getDetailData(day, userId);
		if ((details == null || details.isEmpty()) && downloadedDays.add(day)) {
			new Thread() {
				@Override
				public void run() {
					long begin = TimeUtil.parseTimeFromDayIndexAndSeconds30Count(day, 0);
					try {
						cloudSyncMediator.downloadOriginalData(begin, begin + 86400000L);
					} catch (MCException e) {
						e.printStackTrace();
						return;
					}
					post(new Runnable() {
						@Override
						public void run() {
							dayBitmaps.remove(day);
							invalidate();
						}
					});
				}
			}.start();
		}
		return details;
	}
}
