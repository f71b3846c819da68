/*
 * setBoundaryView reads the overlay's frames, turns the crop window into this view's coordinates
 * and, in fill mode, scales and centres the bitmap over it. Touches then change a single matrix:
 * one finger translates, and two fingers scale about their midpoint. After every move,
 * keepCropWindowCovered shifts the image back over any uncovered edge. Touches are ignored until
 * both a bitmap and a crop window exist, so loadBitmap and setBoundaryView must both come first.
 */
package com.ralnelio.cropImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * The photo of the crop screen: one finger moves it and two fingers zoom it, with a matrix of scale
 * and translation only, kept so that the photo always covers the boundary's crop window.
 */
public class ILCropImageView extends ImageView {
	/** Mode -4: the smallest scale at which the photo covers the crop window. */
	public static final int MODE_FILL_CROP_FRAME = -4;

	private Bitmap bitmap;
	private RectF visibleRect = new RectF();
	private RectF cropRect;
	/**
	 * The one transform of the photo; only scale and translation are applied to it, so its
	 * MSCALE_X value is the current scale.
	 */
	private final Matrix matrix = new Matrix();
	private int initMode = MODE_FILL_CROP_FRAME;
	private int minMode = MODE_FILL_CROP_FRAME;
	private float lastX, lastY, lastSpread;

	public ILCropImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setInitMode(int mode) {
		initMode = mode;
	}

	public void setMinMode(int mode) {
		minMode = mode;
	}

	/** Decodes the photo of a "file://" url or a path. */
	public void loadBitmap(String url, boolean keep) {
		bitmap = BitmapFactory.decodeFile(url.replaceFirst("^file://", ""));
		setImageBitmap(bitmap);
	}

	public void init(LinearLayout.LayoutParams params, RectF visibleRect) {
		setLayoutParams(params);
		this.visibleRect = new RectF(visibleRect);
	}

	/** Takes the crop window from the overlay and places the photo over it. */
	public void setBoundaryView(ILBoundaryImageView boundary) {
		ILBoundaryImageView.ILRect v = boundary.getVisibleFrame();
		ILBoundaryImageView.ILRect c = boundary.getCroppedFrame();
		// The crop window is relative to the visible frame, so the frame's origin is added to it.
		cropRect = new RectF(v.x + c.x, v.y + c.y, v.x + c.x + c.width, v.y + c.y + c.height);
		if (bitmap != null && initMode == MODE_FILL_CROP_FRAME) {
			float scale = minScale();
			matrix.setScale(scale, scale);
			// Example: a 2000 by 1000 bitmap and a 400 by 400 window give scale max(0.2, 0.4) =
			// 0.4. The image is then 800 by 400, moved so its centre lies on the window's centre.
			matrix.postTranslate(cropRect.centerX() - bitmap.getWidth() * scale / 2, cropRect.centerY() - bitmap.getHeight() * scale / 2);
			setImageMatrix(matrix);
		}
	}

	private float minScale() {
		// The larger ratio makes both sides cover the window; the other side overhangs it.
		return Math.max(cropRect.width() / bitmap.getWidth(), cropRect.height() / bitmap.getHeight());
	}

	public Matrix getBitmapMatrix() {
		// A copy, so callers cannot move the shown photo through it.
		return new Matrix(matrix);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (bitmap == null || cropRect == null) {
			// Returning false lets the touch pass on while nothing is set up; returning true below
			// keeps the rest of the gesture coming here.
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Starting distance for the pinch; the first move with two fingers scales against it.
			lastSpread = spread(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (event.getPointerCount() >= 2) {
				float now = spread(event);
				// Skips a zero distance, which would divide by zero or collapse the scale.
				if (lastSpread > 0 && now > 0) {
					float[] values = new float[9];
					matrix.getValues(values);
					// In fill mode the factor is raised so the scale never drops below minScale.
					// Example: at scale 0.5 with minimum 0.4, a pinch ratio of 0.7 becomes 0.8 and
					// the new scale is 0.4.
					float factor = Math.max(now / lastSpread, (minMode == MODE_FILL_CROP_FRAME ? minScale() : 0) / values[0]);
					matrix.postScale(factor, factor, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				}
				lastSpread = now;
			} else {
				// Pans by how far the first pointer moved since the last event.
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				lastX = event.getX();
				lastY = event.getY();
			}
			keepCropWindowCovered();
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When a finger lifts, the other of the first two seeds the next pan so the photo does
			// not jump.
			int remaining = event.getActionIndex() == 0 ? 1 : 0;
			lastX = event.getX(remaining);
			lastY = event.getY(remaining);
			break;
		default:
			break;
		}
		return true;
	}

	private static float spread(MotionEvent event) {
		return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
	}

	private void keepCropWindowCovered() {
		RectF shown = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(shown);
		// Moves the image back by its gap on each axis; when both edges are off, the left or top
		// one wins. Example: image left at 120 and window left at 100 give dx -20.
		float dx = shown.left > cropRect.left ? cropRect.left - shown.left : shown.right < cropRect.right ? cropRect.right - shown.right : 0;
		float dy = shown.top > cropRect.top ? cropRect.top - shown.top : shown.bottom < cropRect.bottom ? cropRect.bottom - shown.bottom : 0;
		matrix.postTranslate(dx, dy);
	}
}
