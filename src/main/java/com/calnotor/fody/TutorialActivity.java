/*
 * Runs a paged tutorial of layouts that horizontal flings switch between, with a red dot indicator
 * on every page after the first. Page 0 advances by itself after 3000 ms unless a left swipe has
 * already moved on. Each page change replaces the whole content view, so the skip or end listener
 * is bound again every time. The activity finishes with RESULT_OK from the end button or
 * RESULT_CANCELED from skip.
 */
package com.calnotor.fody;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class TutorialActivity extends BaseActivity {

    private GestureDetector gestureDetector;
    /**
     * Pages are shown in array order. On the last entry, btn_end is the button that gets bound.
     */
    private int[] pages = {
            R.layout.tutorial1, R.layout.tutorial2, R.layout.tutorial3, 
            R.layout.tutorial4, R.layout.tutorial5, R.layout.tutorial6,
            R.layout.tutorial7, R.layout.tutorial8, R.layout.tutorial10,
            R.layout.tutorial9
    };
    private int currentPage = 0;
    
    Handler handler = new Handler(); 
    // advances from the first page automatically if the user hasn't swiped yet
    Runnable runnable = new Runnable() { 
        public void run() 
        { 
            // Advances only while the user is still on page 0.
            if(currentPage==0) {
                setContentView(pages[++currentPage]);
                drawPageIndicator();
                // The new content view needs its skip button bound again.
                findViewById(R.id.btn_skip).setOnClickListener(skipButtonClickListener);
            }
            
        } 
    }; 
    
    View.OnClickListener skipButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_CANCELED);
            finish();
        }
    };
    
    View.OnClickListener endButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK);
            finish();
        }
    };
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	    // Posted at creation, so the 3000 ms count starts when the first page appears.
	    handler.postDelayed(runnable, 3000);
		
		currentPage=0;
        setContentView(pages[currentPage]);
        drawPageIndicator();
        findViewById(R.id.btn_skip).setOnClickListener(skipButtonClickListener);
        
		gestureDetector = new GestureDetector(this, new SwipeGestureDetector());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A skip or Back within the first 3000 ms leaves the automatic advance pending.
		handler.removeCallbacks(runnable);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureDetector.onTouchEvent(event))
            return true;
        else
            return super.onTouchEvent(event);
    }
    
    private void onLeftSwipe() {
        // The first left swipe cancels the automatic advance, so the timer cannot jump past a page
        // the user has reached.
        handler.removeCallbacks(runnable);
        // A left swipe on the last page stays there, but still redraws the indicator and rebinds
        // the button.
        if(currentPage < pages.length - 1){
            setContentView(pages[++currentPage]);
        }
        drawPageIndicator();
        if (currentPage >= pages.length - 1) {
            // as the user reaches the last page, end button needs to be clickable
            findViewById(R.id.btn_end).setOnClickListener(endButtonClickListener);
        }
        else
            findViewById(R.id.btn_skip).setOnClickListener(skipButtonClickListener);
    }
    
    private void onRightSwipe() {
        // On page 0, a right swipe changes nothing.
        if(currentPage > 0){
            setContentView(pages[--currentPage]);
        }
        drawPageIndicator();
        findViewById(R.id.btn_skip).setOnClickListener(skipButtonClickListener);
    }
    
    private void drawPageIndicator() {
        // Page 0 has no indicator, so nothing is drawn for it.
        if(currentPage == 0)
            return;
        
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int screenWidth = size.x;
        int screenHeight = size.y;
        
        ((FrameLayout)findViewById(R.id.page_indicator)).removeAllViews();
        
        // One dot for each page after the first. Each row holds the x position, the y position and
        // a flag for the page on screen.
        int[][] points = new int[pages.length - 1][3];
        
        for (int i=0; i<points.length; i++) {
            // Centres the row of dots. On a 1080 px wide screen with 9 dots, startX = 540 - 450/2
            // = 315, which puts the dots at 315, 365, and so on up to 715.
            int startX = (screenWidth/2) - (points.length*50/2);
            points[i][0] = i*50 + startX; // x coord
            points[i][1] = 20; // y coord
            // Dot i stands for page i + 1, so on page 3 dot 2 is filled.
            if(i+1 == currentPage) { // true if current page
                points[i][2] = 1;
            } else {
                points[i][2] = 0;
            }
        }
        
        ((FrameLayout)findViewById(R.id.page_indicator)).addView(new RedCircle(this, points));
    }

    private class SwipeGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 120;
        private static final int SWIPE_MAX_OFF_PATH = 200;
        private static final int SWIPE_THRESHOLD_VELOCITY = 200;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffAbs = Math.abs(e1.getY() - e2.getY());
                float diff = e1.getX() - e2.getX();

                // A fling that drifts more than 200 px vertically is ignored.
                if (diffAbs > SWIPE_MAX_OFF_PATH)
                    return false;

                // Left swipe
                if (diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onLeftSwipe();
                }
                // Right swipe
                else if (-diff > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onRightSwipe();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Returns false, so the fling is not reported as handled and onTouchEvent passes the
            // event on to super.
            return false;
        }
    }
    
    /**
     * Draws the indicator dots in red with a 10 px radius and a 3 px stroke. The current page's
     * dot is filled and the others are outlined.
     */
    private class RedCircle extends View {

        private int[][] points;
        
        public RedCircle(Context context, int[][] points) {
            super(context);
            this.points = points;
        }
        
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.TRANSPARENT);
            Paint p = new Paint();
            p.setAntiAlias(true);
            p.setColor(Color.RED);
            p.setStrokeWidth(3);
            
            for (int i=0; i<points.length; i++) {
                // if the page is the one on screen
                if(points[i][2] == 1) {
                    p.setStyle(Paint.Style.FILL_AND_STROKE);
                } else {
                    p.setStyle(Paint.Style.STROKE);
                }
                canvas.drawCircle(points[i][0], points[i][1], 10, p);
            }
        }
    }

}
