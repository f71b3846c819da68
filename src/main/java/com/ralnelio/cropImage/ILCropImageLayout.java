/*
 * Builds an image-cropping view from two children: a boundary overlay view and a zoomable image
 * view. initLayout hands the boundary to the overlay along with a callback. When that callback
 * delivers the visible and cropped frames, the layout copies them, builds an image view that fills
 * the crop frame, and inserts it at child index 0. cropImage later reads the image view's matrix
 * to map the crop frame back to source-bitmap pixels, then writes that region to a PNG file.
 * cropImage therefore depends on the callback having already run, since the frames and the image
 * view are assigned there.
 */
package com.ralnelio.cropImage;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ralnelio.ILLog;
import com.ralnelio.albumAccessor.AlbumIOFactory;
import com.ralnelio.cropImage.ILBoundaryImageView.BoundaryBitmapLoadedCallback;
import com.ralnelio.cropImage.ILBoundaryImageView.ILRect;
import com.ralnelio.cropImage.ILBoundaryImageView.ILRectP;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ILCropImageLayout extends RelativeLayout {

	static private final String logTag = "ILCropImageLayout - cropImgView";

	/**
	 * The overlay bitmap; only the Drawable overload of initLayout sets it.
	 */
	Bitmap borderBitmap;
	String imgUrl_init;
	/**
	 * Every constructor casts the context to Activity, so creating this view with a non-Activity
	 * context throws ClassCastException.
	 */
	private Activity context;

	private ILRect croppedFrame_init;
	private ILRect visibleFrame_init;

	/**
	 * Points to this; the anonymous callbacks use it to reach the layout's frames and addView.
	 */
	private ILCropImageLayout layout;

	/*Elements of the crop view*/
	protected ILBoundaryImageView cropView;
	protected ILCropImageView ilImgView;

	public ILCropImageLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = (Activity) context;
		this.layout = this;
	}

	public ILCropImageLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (Activity) context;
		this.layout = this;
	}

	public ILCropImageLayout(Context context) {
		super(context);
		this.context = (Activity) context;
		this.layout = this;
	}

	/**
	 * Passes null for both frames to the full URL-based overload.
	 */
	public void initLayout(Context context, String editBoundaryUrl,
			String imageUrl) throws Exception {
		initLayout(context, editBoundaryUrl, imageUrl, null, null);
	}

	/**
	 * Passes null for the cropped frame to the full URL-based overload.
	 */
	public void initLayout(Context context, String editBoundaryUrl,
			String imageUrl, ILRectP visibleFrame) throws Exception {
		initLayout(context, editBoundaryUrl, imageUrl, visibleFrame, null);
	}

	/**
	 * Matches the URL-based overload, except that the boundary comes from a drawable, which must
	 * be a BitmapDrawable or the casts throw.
	 */
	public void initLayout(Context context, Drawable editBoundaryDrawable,
			String imageUrl, ILRectP visibleFrame, ILRectP croppedFrame)
			throws Exception {
		
		this.imgUrl_init = new String(imageUrl);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);

		/*Add Boundary Bitmap*/
		cropView = new ILBoundaryImageView(context); 
		borderBitmap = ((BitmapDrawable) editBoundaryDrawable).getBitmap();
		cropView.loadBoundaryBitmap(
				(BitmapDrawable) editBoundaryDrawable, visibleFrame, croppedFrame, 
				new BoundaryBitmapLoadedCallback() {
			@Override
			public void bitmapLoaded(final ILRect visibleFrame,
					final ILRect croppedFrame) throws Exception {
				
				// Copies are stored for cropImage. visibleFrame places the visible window in
				// layout coordinates, and croppedFrame is an offset inside it, as the sums in
				// cropImage show.
				layout.visibleFrame = new ILRect(visibleFrame);
				layout.croppedFrame = new ILRect(croppedFrame);
				ilImgView = new ILCropImageView(context);
						           				
				ilImgView.setInitMode(ILCropImageView.MODE_FILL_CROP_FRAME);
				ilImgView.setMinMode(ILCropImageView.MODE_FILL_CROP_FRAME);
				
				ilImgView.loadBitmap(imageUrl, true);

				LinearLayout.LayoutParams params = 
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 
								LinearLayout.LayoutParams.MATCH_PARENT);
				
				ILLog.d(logTag, "visibleFrame x: " + visibleFrame.x +
						"  y: " + visibleFrame.y +
						"  width:" + visibleFrame.width +
						"  height: " + visibleFrame.height); 

				// Converts x/y/width/height into left/top/right/bottom; for example, x 10 and
				// width 300 give left 10 and right 310.
				RectF visibleRect = new RectF(visibleFrame.x, visibleFrame.y, 
						visibleFrame.x + visibleFrame.width, visibleFrame.y + visibleFrame.height);
				ilImgView.init(params, visibleRect);
				layout.addView(ilImgView, 0);
				ilImgView.setBoundaryView(cropView);
			}
		});

		layout.addView(cropView, 0);
	}

	public void initLayout(Context context, String editBoundaryUrl,
				String imageUrl, ILRectP visibleFrame, ILRectP croppedFrame)
			throws Exception {
		
		this.imgUrl_init = new String(imageUrl);

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);

		/*Add Boundary Bitmap*/
		cropView = new ILBoundaryImageView(context); 
		cropView.loadBoundaryBitmap(
				editBoundaryUrl, visibleFrame, croppedFrame, 
				new BoundaryBitmapLoadedCallback() {
			@Override
			public void bitmapLoaded(final ILRect visibleFrame,
					final ILRect croppedFrame) throws Exception {
				
				layout.visibleFrame = new ILRect(visibleFrame);
				layout.croppedFrame = new ILRect(croppedFrame);
				ilImgView = new ILCropImageView(context);
						           				
				ilImgView.setInitMode(ILCropImageView.MODE_FILL_CROP_FRAME);
				ilImgView.setMinMode(ILCropImageView.MODE_FILL_CROP_FRAME);
				
				ilImgView.loadBitmap(imageUrl, true);

				LinearLayout.LayoutParams params = 
						new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 
								LinearLayout.LayoutParams.MATCH_PARENT);
				
				ILLog.d(logTag, "ILLIBDEBUG visibleFrame x: " + visibleFrame.x +
						"  y: " + visibleFrame.y +
						"  width:" + visibleFrame.width +
						"  height: " + visibleFrame.height); 

				RectF visibleRect = new RectF(visibleFrame.x, visibleFrame.y, 
						visibleFrame.x + visibleFrame.width, visibleFrame.y + visibleFrame.height);
				ilImgView.init(params, visibleRect);
				layout.addView(ilImgView, 0);
				ilImgView.setBoundaryView(cropView);
			}
		});
		layout.addView(cropView, 0);
	}

	private ILRect visibleFrame;

	private ILRect croppedFrame;

	/**
	 * Declines every touch that reaches this layout itself, so the event is not consumed here.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}

	/**
	 * Only logs sizes, and it dereferences cropView, which is null until initLayout has run.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		ILLog.d(logTag, "onSizeChanged");
		ILLog.d(logTag, "cropView : " + cropView + "  width:  " + cropView.getWidth() + 
				"  height: " + cropView.getHeight() + "  x: " + cropView.getLeft() + "  y :" + cropView.getTop());
		ILLog.d(logTag, "layout : " + this + "  width:  " + this.getWidth() + 
				"  height: " + this.getHeight() + "  x: " + this.getLeft() + "  y :" + this.getTop());
	}

	/**
	 * Maps the crop frame from screen space into source-bitmap pixels, copies that region, and
	 * saves it as a PNG file in the location chosen by AlbumIOFactory.
	 */
	public File cropImage() throws Exception {

		/*
		 * Crop bitmap from base bitmap by setting crop frame locate in crop
		 * object
		 */
		ILLog.d(logTag, "cropView : " + cropView + "  width:  " + cropView.getWidth() + 
				"  height: " + cropView.getHeight());
		
		Matrix matrix = ilImgView.getBitmapMatrix();
		float[] val = new float[9];
		matrix.getValues(val);
		ILLog.d(logTag, "Matrix [0]: " + val[0] + " [1]: " + val[1] + " [2]: " + val[2]);
		ILLog.d(logTag, "Matrix [3]: " + val[3] + " [4]: " + val[4] + " [5]: " + val[5]);
		ILLog.d(logTag, "Matrix [6]: " + val[6] + " [7]: " + val[7] + " [8]: " + val[8]);
		
		// getValues fills a row-major 3x3 matrix, so val[0] and val[4] are the x and y scales and
		// val[2] and val[5] the translations; skew terms are not used. For example, visibleFrame.x
		// 20, croppedFrame.x 30, translation -100 and scale 2 give (20 + 100 + 30) / 2 = 75, and a
		// crop width of 200 becomes 100 source pixels.
		float x = (visibleFrame.x - val[2] + croppedFrame.x)*1.0f/val[0];
		float y = (visibleFrame.y - val[5] + croppedFrame.y)*1.0f/val[4];
		float width = croppedFrame.width*1.0f / val[0];
		float height = croppedFrame.height*1.0f / val[4];
		
		// The int casts truncate fractions. createBitmap throws IllegalArgumentException if the
		// region reaches outside the source bitmap.
		Bitmap croppedBmp = Bitmap.createBitmap(ilImgView.getBitmap(), 
				(int) x, (int) y, 
				(int) width,
				(int) height, null, false);

		// Formatted with the default locale and time zone, so names are distinct only to the
		// second.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

		String finalFileSuffix = ".png";
		String finalImageFileName = "IMG_" + timeStamp + "_";

		File f = AlbumIOFactory.createCameraFile(finalImageFileName, finalFileSuffix);
		
		// The cropped copy is recycled after compression; the bitmap held by ilImgView is left
		// intact. PNG is lossless, so the quality argument of 100 has no effect.
		FileOutputStream os = new FileOutputStream(f);
		croppedBmp.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
		croppedBmp.recycle();
		
		return f;
	}
}
