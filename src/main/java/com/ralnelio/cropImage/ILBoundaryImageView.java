/*
 * Sets the boundary bitmap, then keeps reposting a check until the view has a nonzero size. At
 * that point it computes both frames from that size and hands them to the callback once. The
 * frames are also kept for getVisibleFrame and getCroppedFrame, which return null until then.
 */
package com.ralnelio.cropImage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ImageView;

/**
 * The crop overlay: the boundary image drawn over the whole view. Once the view has its size it
 * tells its callback the visible frame (where the photo is shown) and the crop window inside it,
 * relative to the visible frame — from the proportional frames given, or else from the overlay's
 * transparent window. It takes no touches, so the photo beneath can be moved.
 */
public class ILBoundaryImageView extends ImageView {
	private static final String TAG = "ILBoundaryImageView";

	public interface BoundaryBitmapLoadedCallback {
		void bitmapLoaded(ILRect visibleFrame, ILRect croppedFrame) throws Exception;
	}

	/** A rectangle in pixels. */
	public static class ILRect {
		/**
		 * Plain public fields; the frames given to the callback are the ones this view keeps, so
		 * changing them changes what the getters return.
		 */
		public float x, y, width, height;

		public ILRect(float x, float y, float width, float height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public ILRect(ILRect other) {
			this(other.x, other.y, other.width, other.height);
		}
	}

	/** A rectangle as parts (0 to 1) of the one it lies in. */
	public static class ILRectP {
		public float x, y, width, height;
	}

	private Bitmap boundary;
	private ILRect visibleFrame;
	private ILRect croppedFrame;

	public ILBoundaryImageView(Context context) {
		super(context);
		// FIT_XY stretches the bitmap over the whole view. transparentWindow relies on this when
		// it scales bitmap pixels by the frame's size over the bitmap's.
		setScaleType(ScaleType.FIT_XY);
	}

	public ILRect getVisibleFrame() {
		return visibleFrame;
	}

	public ILRect getCroppedFrame() {
		return croppedFrame;
	}

	public void loadBoundaryBitmap(BitmapDrawable boundaryDrawable, ILRectP visible, ILRectP cropped,
			BoundaryBitmapLoadedCallback callback) {
		load(boundaryDrawable.getBitmap(), visible, cropped, callback);
	}

	public void loadBoundaryBitmap(String boundaryUrl, ILRectP visible, ILRectP cropped,
			BoundaryBitmapLoadedCallback callback) {
		load(BitmapFactory.decodeFile(boundaryUrl.replaceFirst("^file://", "")), visible, cropped, callback);
	}

	private void load(Bitmap bitmap, final ILRectP visible, final ILRectP cropped, final BoundaryBitmapLoadedCallback callback) {
		boundary = bitmap;
		setImageBitmap(bitmap);
		// Runs once the view is laid out, after the caller has added it beneath its other children.
		post(new Runnable() {
			@Override
			public void run() {
				// Before layout the size is 0; reposting retries on a later pass of the main
				// thread until the view is measured.
				if (getWidth() == 0 || getHeight() == 0) {
					post(this);
					return;
				}
				// Fractions of the view's size. Example: a 1000 by 800 view with visible 0.1, 0,
				// 0.8, 1 gives x 100, y 0, width 800, height 800.
				visibleFrame = visible == null ? new ILRect(0, 0, getWidth(), getHeight())
						: new ILRect(visible.x * getWidth(), visible.y * getHeight(), visible.width * getWidth(), visible.height * getHeight());
				// Fractions of the visible frame rather than of the view, and relative to that
				// frame's origin. Example: cropped 0.25, 0.25, 0.5, 0.5 in that 800 by 800 frame
				// gives x 200, y 200, width 400, height 400.
				croppedFrame = cropped != null
						? new ILRect(cropped.x * visibleFrame.width, cropped.y * visibleFrame.height,
								cropped.width * visibleFrame.width, cropped.height * visibleFrame.height)
						: transparentWindow(visibleFrame);
				try {
					callback.bitmapLoaded(visibleFrame, croppedFrame);
				} catch (Exception e) {
					// A failing callback is logged, not rethrown, so it cannot stop the main
					// thread.
					Log.e(TAG, "crop view not set up", e);
				}
			}
		});
	}

	/** The bounds of the overlay's clear pixels, scaled to the frame; the whole frame when it has none. */
	private ILRect transparentWindow(ILRect frame) {
		// right stays -1 unless a clear pixel is found, which marks the no-window case below.
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = -1, bottom = -1;
		if (boundary != null) {
			for (int y = 0; y < boundary.getHeight(); y++) {
				for (int x = 0; x < boundary.getWidth(); x++) {
					// The top byte of an ARGB pixel is its alpha; only fully clear pixels count.
					// Every pixel is read, so the cost grows with the bitmap's area.
					if ((boundary.getPixel(x, y) >>> 24) == 0) {
						left = Math.min(left, x);
						right = Math.max(right, x);
						top = Math.min(top, y);
						bottom = Math.max(bottom, y);
					}
				}
			}
		}
		if (right < 0) {
			return new ILRect(0, 0, frame.width, frame.height);
		}
		float sx = frame.width / boundary.getWidth();
		float sy = frame.height / boundary.getHeight();
		// Example: clear pixels from x 50 to 149 and y 25 to 74 in a 200 by 100 bitmap, with an
		// 800 by 400 frame, give scales 4 and 4. The window is then x 200, y 100, width 400,
		// height 200.
		return new ILRect(left * sx, top * sy, (right - left + 1) * sx, (bottom - top + 1) * sy);
	}
}
