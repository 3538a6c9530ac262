// Stand-in for androidcharts' cn.limc.androidcharts.view.StickChart, called by the obfuscated
// short names the app uses (the library is not served in that form). The meaning of each name is
// read from its call sites in MagicEventAdapter. The chart draws its sticks from low to high
// between the minimum and maximum values, one slot per stick; with level colours set, a stick takes
// the colour of the band its height falls in (the top band the first colour). A base line runs
// under the sticks; axes, grid lines, border and titles show when their flags are on.
package cn.limc.androidcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import cn.limc.androidcharts.a.b;

public class StickChart extends View {
	private static final float TITLE_TEXT_SP = 10f;
	private static final float TITLE_GAP = 4f;

	private int axisXColor = Color.GRAY;
	private int axisYColor = Color.GRAY;
	private int longitudeColor = Color.GRAY;
	private int latitudeColor = Color.GRAY;
	private int borderColor = Color.GRAY;
	private int longitudeTitleColor = Color.BLACK;
	private int latitudeTitleColor = Color.BLACK;
	private int stickColor = Color.BLUE;
	private int[] levelColors;

	private float longitudeTitleOffset;
	private float latitudeTitleOffset;
	private float lineWidth = 1f;
	private float stickWidthRatio = 0.8f;

	private int maxSticksNum;
	private int latitudeNum = 2;
	private int longitudeNum = 1;
	private float maxValue = 100f;
	private float minValue = 0f;

	private boolean displayAxisX = true;
	private boolean displayAxisY = true;
	private boolean displayLongitude = true;
	private boolean displayLatitude = true;
	private boolean displayBorder = true;
	private boolean displayLongitudeTitle = true;
	private boolean displayLatitudeTitle = true;

	private List<b> sticks = new ArrayList<b>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public StickChart(Context context) {
		this(context, null);
	}

	public StickChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TITLE_TEXT_SP,
				context.getResources().getDisplayMetrics()));
	}

	/** Colour of the X axis. */
	public void a(int color) { axisXColor = color; invalidate(); }
	/** Colour of the Y axis. */
	public void b(int color) { axisYColor = color; invalidate(); }
	/** Colour of the longitude (vertical) grid lines. */
	public void c(int color) { longitudeColor = color; invalidate(); }
	/** Colour of the latitude (horizontal) grid lines. */
	public void d(int color) { latitudeColor = color; invalidate(); }
	/** Colour of the border. */
	public void g(int color) { borderColor = color; invalidate(); }
	/** Colour of the longitude titles (the stick labels under the X axis). */
	public void h(int color) { longitudeTitleColor = color; invalidate(); }
	/** Colour of the latitude titles (the values beside the Y axis). */
	public void i(int color) { latitudeTitleColor = color; invalidate(); }
	/** Colour of the base line, and of the sticks when no level colours are set. */
	public void j(int color) { stickColor = color; invalidate(); }
	/** Stick colours by height band, the top band first. */
	public void a(int[] colors) { levelColors = colors; invalidate(); }

	/** Vertical shift of the longitude titles from their place under the X axis. */
	public void a(float offset) { longitudeTitleOffset = offset; invalidate(); }
	/** Horizontal shift of the latitude titles from their place left of the Y axis. */
	public void b(float offset) { latitudeTitleOffset = offset; invalidate(); }
	/** Width of the axis, grid and border lines. */
	public void c(float width) { lineWidth = width; invalidate(); }
	/** Share of its slot a stick's width takes: 1 makes the sticks touch. */
	public void h(float ratio) { stickWidthRatio = ratio; invalidate(); }
	/** The value at the top of the chart. */
	public void f(float value) { maxValue = value; invalidate(); }
	/** The value at the foot of the chart. */
	public void g(float value) { minValue = value; invalidate(); }

	/** Number of stick slots across the chart. */
	public void k(int num) { maxSticksNum = num; invalidate(); }
	/** Number of latitude (horizontal) grid lines above the X axis. */
	public void e(int num) { latitudeNum = num; invalidate(); }
	/** Number of longitude (vertical) grid lines after the Y axis. */
	public void f(int num) { longitudeNum = num; invalidate(); }

	public void a(boolean display) { displayAxisX = display; invalidate(); }
	public void b(boolean display) { displayAxisY = display; invalidate(); }
	public void c(boolean display) { displayLongitude = display; invalidate(); }
	public void d(boolean display) { displayLatitude = display; invalidate(); }
	public void e(boolean display) { displayBorder = display; invalidate(); }
	public void f(boolean display) { displayLongitudeTitle = display; invalidate(); }
	public void g(boolean display) { displayLatitudeTitle = display; invalidate(); }

	/** The sticks to draw, left to right. */
	public void c(List<b> data) {
		sticks = data != null ? data : new ArrayList<b>();
		invalidate();
	}

	private String valueTitle(float value) {
		return value == (long) value ? Long.toString((long) value) : Float.toString(value);
	}

	/** The colour of a stick as high as value. */
	private int colorFor(double value) {
		if (levelColors == null || levelColors.length == 0) {
			return stickColor;
		}
		double band = (maxValue - minValue) / levelColors.length;
		int level = band > 0 ? (int) ((maxValue - value) / band) : 0;
		return levelColors[Math.max(0, Math.min(levelColors.length - 1, level))];
	}

	private float yFor(double value, float top, float bottom) {
		float range = maxValue - minValue;
		double share = range == 0 ? 0 : (value - minValue) / range;
		share = Math.max(0, Math.min(1, share));
		return (float) (bottom - share * (bottom - top));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float textHeight = paint.getTextSize();
		float left = getPaddingLeft();
		float top = getPaddingTop() + (displayLatitudeTitle ? textHeight / 2 : 0);
		float right = getWidth() - getPaddingRight();
		float bottom = getHeight() - getPaddingBottom() - (displayLongitudeTitle ? textHeight + TITLE_GAP : 0);
		if (displayLatitudeTitle) {
			left += Math.max(paint.measureText(valueTitle(maxValue)), paint.measureText(valueTitle(minValue))) + TITLE_GAP;
		}
		if (right <= left || bottom <= top) {
			return;
		}
		int slots = Math.max(maxSticksNum, 1);
		float slotWidth = (right - left) / slots;

		// Grid and its titles.
		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Paint.Style.STROKE);
		for (int n = 0; n <= latitudeNum && latitudeNum > 0; n++) {
			float y = bottom - n * (bottom - top) / latitudeNum;
			if (displayLatitude && n > 0) {
				paint.setColor(latitudeColor);
				canvas.drawLine(left, y, right, y, paint);
			}
			if (displayLatitudeTitle) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(latitudeTitleColor);
				paint.setTextAlign(Paint.Align.RIGHT);
				canvas.drawText(valueTitle(minValue + n * (maxValue - minValue) / latitudeNum),
						left - TITLE_GAP + latitudeTitleOffset, y + textHeight / 3, paint);
				paint.setStyle(Paint.Style.STROKE);
			}
		}
		int shown = Math.min(sticks.size(), slots);
		for (int n = 0; n <= longitudeNum && longitudeNum > 0; n++) {
			// The grid lines stand on evenly spread sticks, the first and the last included.
			int stick = Math.round(n * (slots - 1) / (float) longitudeNum);
			float x = left + slotWidth * (stick + 0.5f);
			if (displayLongitude && n > 0) {
				paint.setColor(longitudeColor);
				canvas.drawLine(x, top, x, bottom, paint);
			}
			if (displayLongitudeTitle && stick < shown && sticks.get(stick).c() != null) {
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(longitudeTitleColor);
				paint.setTextAlign(Paint.Align.CENTER);
				canvas.drawText(sticks.get(stick).c(), x, bottom + TITLE_GAP + textHeight + longitudeTitleOffset, paint);
				paint.setStyle(Paint.Style.STROKE);
			}
		}

		// The sticks, then the base line under them.
		paint.setStyle(Paint.Style.FILL);
		float stickWidth = slotWidth * stickWidthRatio;
		for (int n = 0; n < shown; n++) {
			b stick = sticks.get(n);
			float yHigh = yFor(stick.a(), top, bottom);
			float yLow = yFor(stick.b(), top, bottom);
			if (yLow - yHigh <= 0) {
				continue;
			}
			float x = left + slotWidth * n + (slotWidth - stickWidth) / 2;
			paint.setColor(colorFor(stick.a()));
			canvas.drawRect(x, yHigh, x + stickWidth, yLow, paint);
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(lineWidth * 2);
		paint.setColor(stickColor);
		canvas.drawLine(left, bottom, right, bottom, paint);

		// Axes and border.
		paint.setStrokeWidth(lineWidth);
		if (displayAxisX) {
			paint.setColor(axisXColor);
			canvas.drawLine(left, bottom, right, bottom, paint);
		}
		if (displayAxisY) {
			paint.setColor(axisYColor);
			canvas.drawLine(left, top, left, bottom, paint);
		}
		if (displayBorder) {
			paint.setColor(borderColor);
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}
}
