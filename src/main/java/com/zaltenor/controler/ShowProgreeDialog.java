/*
 * Keeps at most one progress dialog alive, built lazily from the context passed to init.
 */
package com.zaltenor.controler;

import android.content.Context;

public final class ShowProgreeDialog
{
	private static ProgressDialog progressDialog;
	private static Context context = null;
	
	public static void init(Context ctx){
		ShowProgreeDialog.context = ctx;
	}
	
	public static void ShowProgressDialog(String message) 
	{		
		if(progressDialog == null)
			progressDialog = ProgressDialog.createDialog(context);

		progressDialog.setMessage(message);
		progressDialog.show();
	}

	public static void CloseProgressDialog() 
	{
		if(progressDialog == null)
			return;
		
		progressDialog.dismiss();	
		// Cleared so the next show builds a new dialog.
		progressDialog = null;
	}
}
