/*
 * Loads the font asset into a static Typeface on the first construction and applies it to every
 * instance.
 */
package hk.teldato.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the app's font, the asset HelveticaNeue_ThinExt.otf (the one the chart uses too).
 * The Typeface is loaded once and shared by every instance.
 */
public class CustomFontTextView extends TextView {
	private static Typeface typeface;

	public CustomFontTextView(Context context) {
		super(context);
		init(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CustomFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		// The class lock makes the null check and the load one step, so views built on several
		// threads still read the asset only once.
		synchronized (CustomFontTextView.class) {
			if (typeface == null) {
				typeface = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue_ThinExt.otf");
			}
		}
		setTypeface(typeface);
	}
}
