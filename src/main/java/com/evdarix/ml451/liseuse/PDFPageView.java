/*
 * Shows one PDF page in a PDFView with a placeholder image laid over it. The placeholder is hidden
 * once the viewer reports that rendering has finished. release and onLowMemory pass through to the
 * inner viewer.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.evdarix.ml451.core.additions.Bitmaps;
import com.nostra13.universalimageloader.core.ImageLoader;

import pdftron.PDF.PDFViewCtrl;

public class PDFPageView extends FrameLayout implements PDFViewCtrl.RenderingListener{

	private PDFView mView;
	private ImageView mLd;
	
	public PDFPageView(Context context,int pageNumber,String url,String ld,Boolean isEncrypted) {
		super(context, null);
		mView = new PDFView(context, pageNumber, url,false);
		mView.setRenderingListener(this);
		mView.waitForRendering(2000);
		this.addView(mView);
		
		mLd = new ImageView(context);
        mLd.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        this.addView(mLd,new LayoutParams(-1, -1));
        
        Log.d("451", "ld ="+ld);
        try {
        	ld = ld.replace("file:///android_asset/", "assets://");
            ImageLoader.getInstance().displayImage(ld,mLd);
        } catch (Exception e) {

            Bitmap bmp = Bitmaps.fromURL(ld);
            mLd.setImageBitmap(bmp);
        }
        
	}
	
	public PDFPageView(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public void release(){
		mView.release();
	}
	
	public void onLowMemory(){
		mView.purgeMemory();
	}

	@Override
	public void onRenderingStarted() {
		
	}

	@Override
	public void onRenderingFinished() {
		mLd.setVisibility(View.INVISIBLE);
	}
	
}
