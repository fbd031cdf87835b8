/*
 * Stacks a given cover image above a text description in a vertical layout, and can split the
 * height between them using fractions set before measuring.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CoverWithTextView  extends LinearLayout {

	// ----------------------------------------
	// Attributes 
	// ----------------------------------------

	private ImageView mCoverView;
	private TextView mTextView;
	private Context mContext;
	/**
	 * These are fractions of the inner height, and -1 means unset.
	 */
	private float mCoverHeight = -1.0f;
	private float mTextHeight = -1.0f;

	// ----------------------------------------
	// Constructors
	// ----------------------------------------

	public CoverWithTextView(Context context, ImageView cover, String description) {
		super(context);
		this.mContext = context;
		this.setOrientation(LinearLayout.VERTICAL);
		this.mCoverView = cover;
		this.addView(this.mCoverView);
		this.mTextView = new TextView(this.mContext);
		this.mTextView.setText(description);
		this.addView(this.mTextView);

	}
	
	public ImageView getCoverView()
	{
		return this.mCoverView;
	}
	
	/**
	 * Only drops the cover reference: the view stays a child, and getCoverView then returns null.
	 */
	public void clear()
	{
		this.mCoverView.destroyDrawingCache();
		this.mCoverView = null;
	}
	
	public TextView getTextView()
	{
		return this.mTextView;
	}
	
	
	
	/**
	 * Both children get the parent width less the horizontal padding. With no cover fraction, the
	 * cover takes the full spec height with padding not subtracted. Otherwise, a height of 1000
	 * with no padding, cover 0.8 and text 0.2 gives 800 px and 200 px. Without a text fraction,
	 * the text keeps its current params.
	 */
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec)
	{
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		
		if(mCoverHeight <= 0.0f)
		{
			this.mCoverView.setLayoutParams(new LinearLayout.LayoutParams(parentWidth - this.getPaddingLeft() - this.getPaddingRight(),Math.round(parentHeight)));
		}
		else
		{
			this.mCoverView.setLayoutParams(new LinearLayout.LayoutParams(parentWidth - this.getPaddingLeft() - this.getPaddingRight(),(int)((parentHeight- this.getPaddingTop() - this.getPaddingBottom())*mCoverHeight)));
		}
		
		if(mTextHeight > 0.0f)
		{
			this.mTextView.setLayoutParams(new LinearLayout.LayoutParams(parentWidth - this.getPaddingLeft() - this.getPaddingRight(),(int)((parentHeight- this.getPaddingTop() - this.getPaddingBottom())*mTextHeight)));
		}
		
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	}
	
	/**
	 * Takes effect on the next measure, because nothing here requests a new layout.
	 */
	public void setCoverHeight(float coverHeight)
	{
		this.mCoverHeight = coverHeight;
	}
	
	public void setTextHeight(float textHeight)
	{
		this.mTextHeight = textHeight;
	}
}
