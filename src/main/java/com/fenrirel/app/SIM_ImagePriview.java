/*
 * Shows the static IMAGE bitmap in an image button, with TITLE in the toolbar and a back button
 * that closes the screen. Callers set both statics before starting it.
 */
package com.fenrirel.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class SIM_ImagePriview extends BaseActivity {

	ImageButton imageView;
	public static String TITLE = "";
	private Context ctx;
	public static Bitmap IMAGE;
	
	public static String[] messages;

 
	
  	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_priview_sim);
		ctx = this;
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		final TextView txtTitle = ((TextView) toolbar
				.findViewById(R.id.title_text));
  		txtTitle.setText(TITLE);

		final ImageButton btnBack = (ImageButton) toolbar
				.findViewById(R.id.btn_back);

		btnBack.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
 				finish();
			}
		});

		
		imageView = (ImageButton) findViewById(R.id.sim_image_view);
		
		// Any exception from setting the bitmap is ignored, so the screen still opens without an
		// image.
		try{			
		imageView.setImageBitmap(IMAGE);
		}catch(Exception e){}

	}
	
	

}
