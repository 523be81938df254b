/*
 * Draws a rounded rectangle fill over a slightly larger rounded rectangle in the shadow color, so
 * the shadow shows as a ring of width mShadowOffset around the fill. onBoundsChange builds both
 * paths from the current offset and radius, and draw only replays them. As a result,
 * setShadowOffset and setRadius take effect at the next bounds change. The fill paint can also
 * carry a radial gradient built by setGradient.
 */
package com.app.ondemand.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * A simple drawable helper class that creates a rounded rectangle with a fill 
 * color and a faint shadow.
 */
public class RoundRectOpaqueWithShadowDrawable extends Drawable {
	/**
	 * Semi-transparent gray shadow and opaque white fill, both applied by the constructor.
	 */
	public static final int DEFAULT_SHADOW_COLOR = 0x66707070;
	public static final int DEFAULT_FILL_COLOR = 0xFFFFFFFF;
	private Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	RadialGradient mGradient;
	private int mShadowOffset = 5;
	private int mRadius = 10;
	private RectF mBounds = new RectF();
	private Path mRoundRectPath = new Path();
	private Path mShadowPath = new Path();
	
	public RoundRectOpaqueWithShadowDrawable() {
		super();
		setFillColor(DEFAULT_FILL_COLOR);
		
		// set some defaults
		setShadowColor(DEFAULT_SHADOW_COLOR);
	}

	/**
	 * The stored offset is half the argument: 10 gives a 5-pixel ring, and odd values round down,
	 * so 5 gives 2.
	 */
	public void setShadowOffset(int shadowOffset) {
		mShadowOffset = shadowOffset / 2;
	}

	public void setRadius(int radius) {
		mRadius = radius;
	}
	
	public void setFillColor(int fillColor) {
		mFillPaint.setColor(fillColor);
	}

	public void setFillGradientColor(int fillColor) {
		mFillPaint.setColor(fillColor);
		setGradient(fillColor);
	}
	/**
	 * Uses the bounds current at call time; before the first onBoundsChange the center is (0,0).
	 * The fill is painted with it.
	 */
	public void setGradient(int fillColor) {
		// The outer color raises each RGB channel by 13, capped at 255, with full alpha; for
		// example, gray 0x80 becomes 0x8D and a red of 250 becomes 255. The gradient spans a fixed
		// 270-pixel radius and clamps to the outer color beyond it.
		int factor = 13;
		mGradient = new RadialGradient(
			mBounds.centerX(),
			mBounds.centerY(),
			270,
			fillColor, Color.argb(0xFF, Math.min(255, Color.red(fillColor) + factor), Math.min(255, Color.green(fillColor) + factor), Math.min(255, Color.blue(fillColor) + factor)), 
			Shader.TileMode.CLAMP);
		mFillPaint.setShader(mGradient);
	}

	public void setShadowColor(int shadowColor) {
		mShadowPaint.setColor(shadowColor);
	}

	@Override
	public void draw(Canvas canvas) {
		// The shadow is drawn first, so the fill covers all of it except the outer ring.
		canvas.drawPath(mShadowPath, mShadowPaint);

		canvas.drawPath(mRoundRectPath, mFillPaint);
	}

	@Override
	public void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		mBounds.set(bounds);
		int width = bounds.width();
		int height = bounds.height();
		Path.Direction cw = Path.Direction.CW;
		mRoundRectPath.reset();
		// Only width and height are used, so both paths start at the canvas origin, not at the
		// bounds' left and top. For example, 100x40 bounds with offset 5 give a fill at
		// (5,5)-(95,35) over a shadow at (0,0)-(100,40).
		mRoundRectPath.addRoundRect(new RectF(mShadowOffset, mShadowOffset, width - mShadowOffset, height - mShadowOffset),
			mRadius, mRadius, cw);
		mShadowPath.reset();
		mShadowPath.addRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, cw);
	}

	@Override
	public int getOpacity() {
		// Translucent because the shadow color is semi-transparent and the corners outside the
		// rounded paths are left undrawn.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha) {
		// nop: color use alpha
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// nop: color use alpha
	}
}
