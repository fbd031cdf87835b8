/*
 * Helpers for the foundation layer: a dialog that reports a content problem and finishes the
 * Activity, the derivation of fixed-length hex strings from app and user strings, and
 * FoundationContext, which holds those strings as bytes. createContext builds a context, whose
 * constructor decodes both hex strings with HexBin; getToken then passes both byte arrays to
 * CLayer to fill a 16-byte token.
 */
package com.evdarix.foundation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

public class Foundation
{
	private static boolean sErrorMessageShown = false;
	/**
	 * Logs an exception made only to capture the call stack, then shows a cancelable dialog.
	 * Closing or cancelling the dialog finishes ctx, so ctx must be an Activity or the cast in the
	 * listeners throws.
	 */
	public static synchronized void errorMessage(final Context ctx) {
		try {
			throw  new Exception("ERROR MESSAGE");
		} catch(Exception e) {
			Log.e("MLFoundation", e.getMessage(), e);
		}
		new AlertDialog.Builder(ctx)
				.setMessage("L'application a détecté un problème avec ce contenu. Nous vous proposons de le supprimer et le télécharger de nouveau gratuitement. Si le problème persiste, veuillez prendre contact avec votre service client.")
				.setPositiveButton("fermer", new AlertDialog.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						((Activity)ctx).finish();
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						((Activity)ctx).finish();
					}
				})
				.setCancelable(true)
				.show();
		return;
	}

	/**
	 * Hashes the input with a suffix that includes the current result length, appends each hash
	 * until there are at least 34 characters, then cuts to exactly 34 to match the
	 * FoundationContext assertion; null gives null.
	 */
	public static String toApp(String appP)
	{
		String ret = null;
		if(appP != null)
		{
			ret = "";
			while(ret.length() < 34)
			{
				ret += MD5.encode(appP + "APP$" + ret.length());
			}
			ret = ret.substring(0, 34);
		}
		return ret;
	}

	/**
	 * Same scheme as toApp, with a different suffix and a 32-character result.
	 */
	public static String toUsr(String usrP)
	{
		String ret = null;
		if(usrP != null)
		{
			ret = "";
			while(ret.length() < 32)
			{
				ret += MD5.encode(usrP + "USR£" + ret.length());
			}
			ret = ret.substring(0, 32);
		}
		return ret;
	}

	public static FoundationContext createContext(Activity activityP, String appP, String usrP)
	{
		return new FoundationContext(activityP, appP, usrP);
	}

	public static FoundationContext createContext(Activity activityP) {
		String appP = "0000000000000000000000000000000000";
		String usrP = "00000000000000000000000000000000";
		return new FoundationContext(activityP, appP, usrP);
	}

	public static class FoundationContext
	{
		private Activity mActivity;
		private final byte mApp[];
		private final byte mUsr[];

		protected FoundationContext(Activity activityP, String appP, String usrP)
		{
			// Assertions run only when enabled; HexBin.decode turns 34 and 32 hex characters into
			// 17 and 16 bytes.
			assert(appP.length() == 34);
			assert(usrP.length() == 32);
			mActivity = activityP;
			mApp = HexBin.decode(appP);
			mUsr = HexBin.decode(usrP);
		}

		/**
		 * Returns the 16 bytes filled in by CLayer as 32 uppercase hex characters.
		 */
		public String getToken()
		{
			final byte token[] = new byte[16];
			CLayer.mlu_get_token(token, mApp, mUsr);
			String ret = HexBin.encode(token);
			return ret;
		}

		public Activity getActivity()
		{
			return mActivity;
		}

		/**
		 * Returns the internal array itself, so a caller's changes would reach later getToken
		 * calls.
		 */
		public byte[] getApp()
		{
			return mApp;
		}

		public byte[] getUsr()
		{
			return mUsr;
		}
	}
}
