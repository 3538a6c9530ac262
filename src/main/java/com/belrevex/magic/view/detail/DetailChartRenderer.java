/*
 * Draws a list of bracelet detail records into a new bitmap. It first fills an orange strip below
 * the baseline. It then splits the records into runs of adjacent sleep or non-sleep items and
 * draws each run with its own style. Every x position comes from the startTime that render stores
 * in a field, and every y position comes from the metrics. render reads the metrics, so setMetrics
 * must be called before it.
 */
package com.belrevex.magic.view.detail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.belrevex.magic.model.braceletdata.BRDetailData;

import java.util.ArrayList;
import java.util.List;

/**
 * 绘制细节图
 */
public class DetailChartRenderer {

	private ChartMetrics metrics;
	
	/**
	 * Set from the startTime argument to render; x positions are measured from it.
	 */
	private int startTime;

	public DetailChartRenderer(Context context) {
	}
	
	public void setMetrics(ChartMetrics metrics) {
		this.metrics = metrics;
	}
	
	public Bitmap render(List<BRDetailData> items, int startTime)
	{
		this.startTime = startTime;
		// The bitmap takes its size from the metrics and uses the ARGB_4444 format, so each colour
		// channel keeps only 4 bits.
		Bitmap imgBkg = Bitmap.createBitmap(this.metrics.getWidth(), this.metrics.getHeight(), Bitmap.Config.ARGB_4444);
		Canvas canvas = new Canvas(imgBkg);
		
		Paint bgPaint = new Paint();
		bgPaint.setColor(Color.rgb(0xff, 0x9f, 0x18));
		bgPaint.setStyle(Paint.Style.FILL);
		// This strip spans from the baseline down to the bottom edge; sleep runs paint over their
		// part of it later.
		canvas.drawRect(0, this.metrics.getTop(), this.metrics.getWidth(), this.metrics.getHeight(), bgPaint);
		
		// A null or empty list yields only the background. This check is required because
		// splitSegments reads element 0.
		if(items != null && items.size() > 0)
		{
			List<Segment> segments = splitSegments(items);
			
			for(Segment seg : segments)
			{
				if(seg.isSleep())
				{
					drawSleepSegments(items, canvas, seg.getStart(), seg.getEnd());
				}else{
					drawActiveSegments(items, canvas, seg.getStart(), seg.getEnd());
				}
			}
		}
		
		return imgBkg;
	}
	
	/**
	 * Groups adjacent items that share the same isSleep value into ranges of indices, with start
	 * and end both inclusive. For example, flags [T,T,F,T] give ranges 0-1 sleep, 2-2 active and
	 * 3-3 sleep.
	 */
	private List<Segment> splitSegments(List<BRDetailData> items)
	{
		List<Segment> segments = new ArrayList<Segment>();
		
		Segment seg = new Segment();
		seg.setStart(0);
		seg.setSleep(items.get(0).isSleep());
		int i = 0;
		for(; i < items.size() - 1; ++i)
		{
			if(items.get(i + 1).isSleep() != items.get(i).isSleep())
			{
				seg.setEnd(i);
				
				segments.add(seg);
				
				seg = new Segment();
				
				BRDetailData item = items.get(i + 1);
				
				seg.setSleep(item.isSleep());
				seg.setStart(i + 1);
			}
		}
		
		// When the loop ends, i equals size-1, so this closes the last run at the final index. A
		// single item skips the loop and yields the range 0-0.
		seg.setEnd(i);
		
		segments.add(seg);
		
		return segments;
	}
	
	/**
	 * Draws one bar per item, from the baseline up to toBarTop, in a colour chosen by its step
	 * rate.
	 */
	private void drawActiveSegments( List<BRDetailData> items, Canvas canvas, int start, int end)
	{
		for(int i = start; i <= end; ++i)
		{
			BRDetailData item = items.get(i);
			
			Paint barPaint = new Paint();
			barPaint.setColor(activeColor(item));
			barPaint.setStyle(Paint.Style.FILL);
			Path barPath = new Path();
			barPath.moveTo(toStartX(item), metrics.getTop());
			barPath.lineTo(toStartX(item), toBarTop(item));
			barPath.lineTo(toEndX(item), toBarTop(item));
			barPath.lineTo(toEndX(item), metrics.getTop());
			barPath.moveTo(toStartX(item), metrics.getTop());
			
			barPath.close();
			canvas.drawPath(barPath, barPaint);		
		}
	}
	
	private void drawSleepSegments(List<BRDetailData> items, Canvas canvas, int start, int end)
	{
		Paint paint = new Paint();
		paint.setColor(Color.rgb(0x0f, 0xb4, 0xc9));
		paint.setStyle(Paint.Style.FILL);
		// Paints a teal band below the baseline, from the first item's start x to the last item's
		// end x, covering the orange strip for this run.
		canvas.drawRect(toStartX(items.get(start)), metrics.getTop(), toEndX(items.get(end)), metrics.getHeight(), paint);
		
		for (int i = start; i <= end; ++i)
		{
			BRDetailData item = items.get(i);

			Paint barStatePaint = new Paint();
			
			barStatePaint.setColor(stateColor(item.getState()));
			barStatePaint.setStyle(Paint.Style.FILL);
			
			Path barStatePath = new Path();
			barStatePath.moveTo(toStartX(item), metrics.getTop());
			// In a sleep run, bar height depends only on the state, not on steps.
			barStatePath.lineTo(toStartX(item), stateLevelY(item.getState()));
			barStatePath.lineTo(toEndX(item), stateLevelY(item.getState()));
			barStatePath.lineTo(toEndX(item), metrics.getTop());
			barStatePath.moveTo(toStartX(item), metrics.getTop());
			
			barStatePath.close();
			canvas.drawPath(barStatePath, barStatePaint);
		}
	}
	
	private float toStartX(BRDetailData item)
	{
		// For example, a begin of 130, a startTime of 100 and an xScale of 2 give x = 60.
		return (item.getBegin() - startTime) * metrics.getXScale();
	}
	
	private float toEndX(BRDetailData item)
	{
		// The end x adds the duration to begin, so a bar's width is duration times xScale.
		return (item.getBegin() + item.getDuration() - startTime) * metrics.getXScale();
	}
	
	private float toBarTop(BRDetailData item)
	{
		// Only states 1 and 2 get a height from steps; any other state returns the baseline, which
		// draws a bar of zero height.
		if(item.getState() == 1 || item.getState() == 2)
		{
			// This is integer division, since activeColor stores the same quotient in an int, so
			// the rate is truncated; a duration of zero throws ArithmeticException.
			float rate = item.getSteps() / item.getDuration();
			return metrics.getTop() - rate * metrics.getYScale();
		}
		
		return metrics.getTop();
	}
	
	private float stateLevelY(int state)
	{
		if(state == 3)
		{
			// State 3 rises 18 units, state 4 rises 36, and any other state rises 60; with a
			// yScale of 2, state 4 reaches 72 px above the baseline.
			return metrics.getTop() - 18 * metrics.getYScale();
		}else if(state == 4){
			return metrics.getTop() - 36 * metrics.getYScale();
		}
		
		return metrics.getTop() - 60 * metrics.getYScale();
	}
	
	private int activeColor(BRDetailData item)
	{
		int rate = item.getSteps() / item.getDuration();
		
		// A rate above 40 picks the first colour, above 20 the second, and anything else the
		// third; for example, 500 steps over a duration of 10 gives a rate of 50, which picks the
		// first.
		if(rate > 40 )
		{
			return Color.rgb(0xf3, 0x2d, 0x0c);
		}
		
		if(rate > 20)
		{
			return Color.rgb(0xf5, 0xb2, 0x27);
		}
		
		return Color.rgb(0xf7, 0xca, 0x3f);
	}
	
	private int stateColor(int state)
	{
		// This checks state 3 and state 4; any other state falls through to the default colour.
		if(state == 3)
		{
			return Color.rgb(0xff, 0xb6, 0x30);
		}else if(state == 4)
		{
			return Color.rgb(0x30, 0xc3, 0xf9);
		}
		
		return Color.rgb(0x08, 0x7b, 0xc4);
	}
	
}
