/*
 * Shows a full-screen Yes/No dialog and reports the chosen button to a single static
 * DialogListener set through OnSelect. All state is static, so one dialog is tracked at a time and
 * each new showQuestionDialog call replaces it.
 */
package com.valvino.lib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class iDialog {
	
	public static String Tag="";
	
	/**
	 * Holds only the most recent dialog, so dismiss() always acts on the latest one shown.
	 */
	static Dialog dialog;
	
	/**
	 * True from show() until a button is clicked or dismiss() runs.
	 */
	public static  boolean isShow=false;
		
	public static DialogListener dialogListener;
	
	 /** The Alert Dialog Type **/
	public static void showQuestionDialog(Context context, String text, String title, String Yes, String No){
	  		
		// The context must be an Activity, or this cast throws ClassCastException.
		dialog= new Dialog(((Activity)context), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(false);	 
		dialog.setContentView(R.layout.dialog_advanced);
		
		 TextView txtTitle = (TextView)dialog.findViewById(R.id.txt_message);
		   txtTitle.setText(text);
		   
		 TextView DilTTextView = (TextView)dialog.findViewById(R.id.txt_title);
		 DilTTextView.setText(title);
		 

		WebAPIAsync.setAppFont(context, txtTitle, "generator_black.ttf", 20.0f);
		WebAPIAsync.setAppFont(context, DilTTextView, "amine_mod.ttf", 22.0f);
			 
		dialog.getWindow().getAttributes().windowAnimations = R.style.SlidingDialogAnimation;
			
		Button btnYes = (Button)dialog.findViewById(R.id.btn_yes);
		btnYes.setText(Yes);
		WebAPIAsync.setButtonFont(context, btnYes, "a1.ttf", 17.0f);
			
		Button btnNo = (Button)dialog.findViewById(R.id.btn_no);
		btnNo.setText(No);
			
		// A blank or whitespace-only label hides the button; INVISIBLE keeps its space in the
		// layout.
		if(No.trim().equals(""))
			btnNo.setVisibility(View.INVISIBLE);
		else
			btnNo.setVisibility(View.VISIBLE);
		
		if(Yes.trim().equals(""))
			btnYes.setVisibility(View.INVISIBLE);
		else
			btnYes.setVisibility(View.VISIBLE);
			
		WebAPIAsync.setButtonFont(context,btnNo, "a1.ttf", 18.0f);
  			
		btnYes.setOnClickListener(new View.OnClickListener() {
	  		
	                  
		@Override
	public void onClick(View v) {
		// The listener is read when the button is clicked, so OnSelect can also be called after
		// the dialog is shown.
		if(dialogListener!=null)
			dialogListener.OnSelected(true);
		
		dialog.dismiss();
		isShow=false;
					
	}
});
		btnNo.setOnClickListener(new View.OnClickListener() {
	      
	                  
		@Override
	public void onClick(View v) {
	
		if(dialogListener!=null)
			dialogListener.OnSelected(false);
		
		dialog.dismiss();
		isShow=false;
					
		}
	});
	
		isShow=true;
		
		dialog.show();
		
	}

	/**
	 * If no dialog has been created yet, the exception from dialog being null is caught and the
	 * method just returns.
	 */
	public static void dismiss(){
			isShow=false;
			try{
				dialog.dismiss();
			}catch(Exception ex){
				return;
			}
	}
	 
	public static void OnSelect(DialogListener dialogListener) {
		iDialog.dialogListener = dialogListener;
	}
	

}
