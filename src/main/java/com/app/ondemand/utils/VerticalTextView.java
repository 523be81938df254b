package com.app.ondemand.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView turned a quarter left, so its text reads from bottom to top.
 */
public class VerticalTextView extends TextView {

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal line of text, then the two sides are swapped.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		// A line measured as 200×40 is reported as 40×200.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		TextPaint paint = getPaint();
		paint.setColor(getCurrentTextColor());
		paint.drawableState = getDrawableState();
		canvas.save();
		// Moving the origin to the bottom-left and turning −90° makes the text's x axis run
		// upward.
		canvas.translate(0, getHeight());
		canvas.rotate(-90);
		// Padding is applied in the turned frame, so left padding counts up from the bottom edge
		// and top padding in from the left edge.
		canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());
		getLayout().draw(canvas);
		canvas.restore();
	}
}
