/*
 * Defines a centered loading dialog that cannot be cancelled, showing a rotating image and a
 * message line. createDialog builds each instance and stores it in a static field; setMessage and
 * setTitile act on that stored instance rather than on the object they are called on.
 */
package com.zaltenor.controler;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class ProgressDialog extends Dialog
{
	/**
	 * The most recently created dialog, replaced by each createDialog call.
	 */
	private static ProgressDialog progress_dialog = null;

	public ProgressDialog(Context context) {
		super(context);
	}

	public ProgressDialog(Context context, int theme) {
		super(context, theme);
	}
	
	public static ProgressDialog createDialog(Context context){
		ImageView imageView;
		
        progress_dialog = new ProgressDialog(context,R.style.CustomProgressDialog);
        progress_dialog.setContentView(R.layout.progress_dialog);
        progress_dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        
        imageView = (ImageView)progress_dialog.findViewById(R.id.loadingImageView);
        Animation anim  =  AnimationUtils.loadAnimation(context, R.anim.progress_round);
        imageView.startAnimation(anim);
        progress_dialog.setCancelable(false);

        return progress_dialog;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {    
        
    	// Always forwards false to the superclass, whatever the real focus state.
    	super.onWindowFocusChanged(false);    
    }

    public ProgressDialog setTitile(String strTitle){
        return progress_dialog;
    }

    public ProgressDialog setMessage(String strMessage){
        TextView tvMsg = (TextView)progress_dialog.findViewById(R.id.id_tv_loadingmsg);

        if (tvMsg != null){
            tvMsg.setText(strMessage);
        }

        return progress_dialog;
    }
}
