/*
 * Screen that crops the image file passed as "NewAvatar" and returns the cropped file to its
 * caller. The crop layout is built on the UI thread after a short delay on a worker thread, finish
 * crops on a worker thread, and cancel or back returns with no image.
 */
package com.calnotor.fody;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnelio.cropImage.ILCropImageLayout;

import java.io.File;

public class CropActivity extends BaseActivity {
	
	private ILCropImageLayout container;
	CropActivity self = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop_activity_layout);
		final File f = (File) this.getIntent().getSerializableExtra("NewAvatar");
		Thread t = new Thread() {
			@Override
			public void run() {
				try {
					// wait briefly before building the crop layout
					Thread.sleep(700);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				 
				Runnable r = new Runnable(){
					@Override
					public void run(){
						// Views may only be touched on the UI thread, hence the runOnUiThread
						// below.
						container = new ILCropImageLayout(self);
				    	try {
				    		// The image is given as a file URI built from the file's absolute
				    		// path; if setup throws, the error is printed and the layout is still
				    		// added.
				    		container.initLayout(self, CropActivity.this.getResources().getDrawable(R.drawable.post_edit_boundary), "file://" + f.getAbsolutePath(), null, null);
				    	} catch (Exception e) {e.printStackTrace();}

				    	LinearLayout layoutContainer = (LinearLayout) findViewById(R.id.crop_container);
				    	// Index 0 places the crop layout before the container's other children.
				    	layoutContainer.addView(container, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
					}
				};
				
				self.runOnUiThread(r);				    	
			}
		};
		
		t.start();
	}
	
	@Override
	public void onResume(){
		super.onResume();

		findViewById(R.id.crop_image_finish_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cropImage();
			}
		});
		
		findViewById(R.id.crop_image_cancel_button).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancelCrop();
			}
		});
		
	}
	
	private void cropImage(){
		Runnable r = new Runnable(){
			public void run(){
				try {
					// Runs on a worker thread and returns the cropped file as "resultImage" with
					// RESULT_OK; if cropping throws, the error is printed and the screen stays
					// open.
					File f = container.cropImage();
					Intent resultIntent = new Intent();
					resultIntent.putExtra("resultImage", f);
					setResult(RESULT_OK, resultIntent);
					CropActivity.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		
		Thread t = new Thread(r);
		t.start();
	}
	
	@Override
	public void onBackPressed(){
		// The result is set before the base handler finishes the activity, so the caller gets it.
		cancelCrop();
		
		super.onBackPressed();
	}
	
	private void cancelCrop(){
		// Cancel also reports RESULT_OK, but with no "resultImage" extra, so the caller tells
		// cancel from a crop by that extra.
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		CropActivity.this.finish();
	}

}
