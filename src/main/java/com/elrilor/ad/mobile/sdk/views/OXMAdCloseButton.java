/*
 * Draws the close control itself rather than using an image: a filled circle with a white cross,
 * shown darker while pressed.
 */
package com.elrilor.ad.mobile.sdk.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A small round close control with a cross.
 */
public class OXMAdCloseButton extends View {

	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public OXMAdCloseButton(Context context) {
		super(context);
		setClickable(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Uses the smaller side so the circle fits a non-square view, anchored at the top-left; a
		// 40×60 view gives radius 20 centred at (20, 20).
		float size = Math.min(getWidth(), getHeight());
		float radius = size / 2;
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(isPressed() ? Color.DKGRAY : Color.BLACK);
		canvas.drawCircle(radius, radius, radius, mPaint);
		mPaint.setColor(Color.WHITE);
		mPaint.setStrokeWidth(size / 10);
		// The cross ends 30% in from each edge, so in a 40-pixel button its lines run from 12 to
		// 28 with a stroke width of 4.
		float inset = size * 0.3f;
		canvas.drawLine(inset, inset, size - inset, size - inset, mPaint);
		canvas.drawLine(size - inset, inset, inset, size - inset, mPaint);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		// Redraws on each state change so the pressed colour chosen in onDraw appears and clears.
		invalidate();
	}
}
