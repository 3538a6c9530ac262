/*
 * Holds the chart's x and y scale factors and bitmap size, and works out once, at construction,
 * the baseline y that the detail chart draws against.
 */
package com.belrevex.magic.view.detail;

public class ChartMetrics {

	private float xScale;
	
	private float yScale;
	
	private int width;
	
	private int height;
			
	private int offset;
		
	private int top;
	
	public ChartMetrics(float xScale, float yScale, 
			int width, int height, int offset) {

		this.xScale = xScale;
		this.yScale = yScale;
		this.width = width;
		this.height = height;
		this.offset = offset;
		// Bars rise upward from this baseline, so top is height minus offset; for example, a
		// height of 200 and an offset of 40 give a top of 160.
		this.top = this.height - this.offset;
	}

	public float getXScale() {
		return xScale;
	}

	public float getYScale() {
		return yScale;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getTop() {
		return top;
	}

}
