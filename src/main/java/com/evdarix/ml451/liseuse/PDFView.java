/*
 * Opens a PDF by path and shows one given page with built-in page sliding turned off; a failure to
 * open is only printed. release closes the document and tool, then purges memory.
 */
package com.evdarix.ml451.liseuse;

import android.content.Context;
import android.util.Log;

import pdftron.Common.PDFNetException;
import pdftron.PDF.PDFDoc;
import pdftron.PDF.PDFViewCtrl;

public class PDFView extends PDFViewCtrl {

	public PDFView(Context context,int pageNumber,String url, Boolean isEncrypted) {
		super(context, null);
		
		this.setPagePresentationMode(1);
		this.setBuiltInPageSlidingEnabled(false);
		Log.d("451","furl =" + url);
		try {
			PDFDoc doc = new PDFDoc(url);
			this.setDoc(doc);
		} catch (PDFNetException e1) {
			e1.printStackTrace();
		}
		this.setCurrentPage(pageNumber);		
	}

	
	
	
	public void release(){
		this.closeDoc();
		this.closeTool();
		this.purgeMemory();
	}
	
	public void onLowMemory(){
	}
	


}
