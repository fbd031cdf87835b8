/*
 * Draws a bitmap stretched over the whole canvas as nine slices: the corners keep their cap size,
 * the edges stretch along one axis, and the center stretches along both. setCapsInsets turns the
 * cap insets into bitmap pixels and view pixels, and draw uses them to map each source slice to
 * its destination.
 */
package com.evdarix.ml451.core.additions;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class NinePatchBitmapView extends View {
	private Bitmap mBitmap = null;

	/**
	 * Cap sizes in bitmap pixels, used for the source rectangles.
	 */
	private int mBitmapLeft = 0;
	private int mBitmapTop = 0;
	private int mBitmapRight = 0;
	private int mBitmapBottom = 0;

	/**
	 * Cap sizes in view pixels, used for the destination rectangles; draw may shrink mRight and
	 * mBottom.
	 */
	private int mLeft = 0;
	private int mTop = 0;
	private int mRight = 0;
	private int mBottom = 0;

	////////////////////////////
	// Constructor
	////////////////////////////

	public NinePatchBitmapView(Context context, Bitmap bm, int left, int top, int right, int bottom) {
		super(context);
		this.mBitmap = bm;
		this.setCapsInsets(left, top, right, bottom);
	}

	public NinePatchBitmapView(Context context) {
		this(context, null, 0, 0, 0, 0);
	}

	public void setImageBitmap(Bitmap bm) {
		this.mBitmap = bm;
		this.invalidate();
	}

	public void setCapsInsets(int left, int top, int right, int bottom) {
		// Bitmap caps double on retina. View caps are the inset divided by 1/scaleFactor, which is
		// the same as multiplying by it. Example: inset 10 on retina with factor 3 gives 20 bitmap
		// pixels and 30 view pixels.
		float scale = DeviceInfo.isRetina() ? 2 : 1;
		float density = 1.0f/Units.scaleFactor();

		this.mBitmapLeft = Math.round(left * scale);
		this.mBitmapTop = Math.round(top * scale);
		this.mBitmapRight = Math.round(right * scale);
		this.mBitmapBottom = Math.round(bottom * scale);

		this.mLeft = Math.round(left / density);
		this.mTop = Math.round(top / density);
		this.mRight = Math.round(right / density);
		this.mBottom = Math.round(bottom / density);
	}

	/**
	 * Does not call super.draw, so only the slices are painted, and the canvas size stands in for
	 * the view size.
	 */
	@Override
	public void draw(Canvas c) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		Bitmap bitmap = this.mBitmap;
		if(bitmap != null) {
			int cWidth = c.getWidth();
			int cHeight = c.getHeight();
			int bWidth = bitmap.getWidth();
			int bHeight = bitmap.getHeight();

			// When opposite caps would overlap, the far cap is shrunk to fit: top 30 and bottom 30
			// on a 40-pixel canvas make bottom 10. The change stays until setCapsInsets runs
			// again.
			if(this.mTop + this.mBottom > cHeight)
				this.mBottom = cHeight - this.mTop;
			if(this.mLeft + this.mRight > cWidth)
				this.mRight = cWidth - this.mLeft;

			// Center patch
			c.drawBitmap(bitmap, new Rect(mBitmapLeft, mBitmapTop, bWidth - mBitmapRight, bHeight - mBitmapBottom), new Rect(mLeft, mTop, cWidth - mRight, cHeight - mBottom), paint);

			// Middle left
			c.drawBitmap(bitmap, new Rect(0, mBitmapTop, mBitmapLeft, bHeight - mBitmapBottom), new Rect(0, mTop, mLeft, cHeight - mBottom), paint);

			// Top left
			c.drawBitmap(bitmap, new Rect(0, 0, mBitmapLeft, mBitmapTop), new Rect(0, 0, mLeft, mTop), paint);

			// Top center
			c.drawBitmap(bitmap, new Rect(mBitmapLeft, 0, bWidth - mBitmapRight, mBitmapTop), new Rect(mLeft, 0, cWidth - mRight, mTop), paint);

			// Top right
			c.drawBitmap(bitmap, new Rect(bWidth - mBitmapRight, 0, bWidth, mBitmapTop), new Rect(cWidth - mRight, 0, cWidth, mTop), paint);

			// Middle right
			c.drawBitmap(bitmap, new Rect(bWidth - mBitmapRight, mBitmapTop, bWidth, bHeight - mBitmapBottom), new Rect(cWidth - mRight, mTop, cWidth, cHeight - mBottom), paint);

			// Bottom right
			c.drawBitmap(bitmap, new Rect(bWidth - mBitmapRight, bHeight - mBitmapBottom, bWidth, bHeight), new Rect(cWidth - mRight, cHeight - mBottom, cWidth, cHeight), paint);

			// Bottom center
			c.drawBitmap(bitmap, new Rect(mBitmapLeft, bHeight - mBitmapBottom, bWidth - mBitmapRight, bHeight), new Rect(mLeft, cHeight - mBottom, cWidth - mRight, cHeight), paint);

			// Bottom left
			c.drawBitmap(bitmap, new Rect(0, bHeight - mBitmapBottom, mBitmapLeft, bHeight), new Rect(0, cHeight - mBottom, mLeft, cHeight), paint);
		}
	}
}
