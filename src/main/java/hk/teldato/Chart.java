/*
 * Wraps an AChartEngine time chart in a RelativeLayout with overlays: a tap popup, a bottom tile,
 * a middle line, edge date labels and per-series unit titles. Callers register series with
 * addData, map them to five zoom levels with setChartIndex and fix the count with
 * setNumberOfChart; onResume then builds the chart once. Pan and zoom listeners re-derive the
 * label level (0–7) and the zoom level (0–4), show only that level's series, snap back windows
 * that leave the data and animate the y range. Tick dates are precomputed per label level, keeping
 * the current level and its neighbours.
 */
package hk.teldato;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint.Align;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.calnotor.fody.R;
import com.calnotor.fody.db.Sensor;
import com.calnotor.fody.db.Summary;
import com.calnotor.fody.model.UnitConverter;
import com.calnotor.fody.model.UnitManager;
import com.calnotor.fody.utils.FodyUtils;

import hk.teldato.view.CustomFontTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;

public class Chart extends RelativeLayout {
	public static String TAG = "chart";

	//Constant
	private static final int pBeginOfDay = 0;
	/**
	 * pBeginOfDay, this and pBeginOfYear tell getBeginOf whether a date is cut to midnight, to the
	 * 1st of its month or to 1 January.
	 */
	private static final int pBeginOfMonth = 1;
	private static final int pBeginOfYear = 2;
	/**
	 * Fraction of the visible y span added above and below by updateYAxisRange: values from 10 to
	 * 30 give a margin of 4 and a target axis of 6 to 34.
	 */
	private static final double mChartLineMarginOffset = 0.2;
	
	/**
	 * Initial series states set by the addData delegate. STATIC shares the value 0 with INVISIBLE
	 * and MOVING shares 1 with LEFT, so they mix with the visibility states in mChartState, where
	 * a MOVING series counts as left-aligned.
	 */
	public static final int STATIC = 0;
	public static final int MOVING = 1;
	
	/**
	 * Visibility states kept per series in mChartState; LEFT and RIGHT also tell which side's axis
	 * and title the series uses.
	 */
	public static final int INVISIBLE= 0;
	public static final int LEFT = 1;
	public static final int RIGHT = 2;

	/**
	 * Durations in milliseconds, matching the x values of the time series. oneMonth and oneYear
	 * are upper bounds of 31 and 366 days, so level limits built on them round up.
	 */
	public static final double oneSecond = 1000;
	public static final double oneMinute = 60 * oneSecond;
	public static final double oneHour = 60 * oneMinute;
	public static final double oneDay = 24 * oneHour;
	public static final double oneWeek = 7 * oneDay;
	public static final double oneMonth = 31 * oneDay;
	public static final double oneYear = 366 * oneDay;

	/**
	 * Compared with datatype in updateValueLabel to choose which Summary fields fill the popup.
	 */
	public static int TEMP = 0;
	public static int HUMID = 1;
	public static int GUST = 2;
	public static int RAIN = 3;
	public static int PRESSURE = 4;

	/*
	 * Default Appearance Parameter
	 */
	private int extraLabelSize = 15;
	/**
	 * Colour and pixel height of the strip under the plot; onResume places it at the top of the
	 * renderer's bottom margin.
	 */
	private int tilecolor = Color.rgb(233, 79, 90) ;
	private int tilehight = 60;
	/**
	 * Grid colour set in onResume, and fill colour that updateDatasource gives to the current zoom
	 * level's series.
	 */
	private int gridColor =  Color.argb(200, 255, 20, 20);
	private int fillColor =  Color.argb(100, 233, 79, 90);

	/**
	 * Fraction of the x window, 0 at the left edge, where getIntersectionPoint reads the line
	 * position.
	 */
	private double mCurrentLinePosition;
	private double mCurrentLineState;

	// dynamic range variables;
	private int datatype;
	/**
	 * Smallest and largest x span in ms; initChart sets one hour and one year. The zoom-out limit
	 * also pads every tick list by half a year on each side.
	 */
	private double mZoomInLimit;
	private double mZoomOutLimit;
	/**
	 * Overall x span of all series, computed once in addSampleData.
	 */
	private double mAllMinX;
	private double mAllMaxX;
	/**
	 * Zoom level 0–4 picked by updateDatasource from the x span; it selects the chartIndex bucket
	 * whose series are shown and the slot used in mlastMinX and mlastMaxX.
	 */
	private int visibleIndex;
	
	/**
	 * Set by the first scroll event of a gesture so the horizontal or vertical decision is made
	 * once; cleared when all fingers lift.
	 */
	boolean scrollBegin = false;
	/**
	 * True when some series of zoom level 0 has points; onAllFingerUp re-enables panning only
	 * then.
	 */
	boolean hasData = false;
	private int mNumberOfChart;
	/*
	 * chart details
	 */
	private int mCurrentListID;
	/**
	 * mCurrentListID above is the label level 0–7, or -1 before any tick list exists. These hold
	 * indexes, into that level's tick list, of the first and last tick shown; updateTimeLabel sets
	 * the major pair and updateVisibleTimeLabel widens it one step per call.
	 */
	private int mCurrentFirstMajorTickIndex;
	private int mCurrentFirstMinorTickIndex;
	private int mCurrentLastMajorTickIndex;
	private int mCurrentLastMinorTickIndex;
	/**
	 * SimpleDateFormat pattern for major tick labels of the current label level, set by
	 * updateTimeLabel.
	 */
	private String mCurrentLabelFormat;
	/**
	 * Layout inflated once in onResume and shown in place of data when zoom level 0 has no points.
	 */
	private View no_data;
	GestureDetectorCompat mDetector; 
	
	/**
	 * Popup inflated from R.layout.popup; currentSeriesSelection is the tapped point it describes.
	 */
	private ViewGroup popupView;
	private SeriesSelection currentSeriesSelection;
	
	/**
	 * Time of the last finger down, used to tell a tap under 300 ms from a drag.
	 */
	private long touchdowntime;

	/**
	 * Wrapper made by addChartDidDrawListener; attached to the chart only when onResume creates
	 * it.
	 */
	private GraphicalView.ChartDidDrawListener mChartDidDrawListener;
	
	/**
	 * The constructor's context cast to Activity, used to create views and to show the toast.
	 */
	private final Activity mActivity;
	private GraphicalView mChart;
	/**
	 * Optional listener told after each pan and each accepted zoom.
	 */
	public chartCallback mChartCallback;
	/**
	 * Sensor passed to Summary.getByTypeAndDate when filling the popup.
	 */
	public Sensor mSensor;
	// Holds a collection of XYSeriesRenderer and customizes the graph
	private XYMultipleSeriesRenderer mRenderer;
	private final XYMultipleSeriesDataset mDataset = new XYMultipleSeriesDataset();
	/**
	 * Index i in mTimeSeries, mDataSource, mRenderers, mChartColor, mChartYTitle and the title
	 * lists refers to the same series, because each list is filled in series index order.
	 */
	public final ArrayList<XYSeries> mTimeSeries = new ArrayList<XYSeries>();
	// Holds a collection of series points.
	private final ArrayList<SortedMap<Double, Double>> mDataSource = new ArrayList<SortedMap<Double, Double>>();
	// Holds a collection of XYSeriesRenderer each containing details for the chart appearance
	private final ArrayList<XYSeriesRenderer> mRenderers = new ArrayList<XYSeriesRenderer>();
	/**
	 * Five buckets, one per zoom level, listing the series indexes shown at that level; filled by
	 * setChartIndex.
	 */
	private final ArrayList<ArrayList<Integer>> chartIndex = new ArrayList();
	/**
	 * Last accepted x window per zoom level; checkBound restores it when a pan moves the window
	 * off the data.
	 */
	private Double[] mlastMaxX = new Double[5];
	private Double[] mlastMinX = new Double[5];
	/**
	 * One list of tick dates per label level; initTimeLabel() makes eight empty lists and
	 * initTimeLabel(int) fills them on demand.
	 */
	private ArrayList<ArrayList<Date>> mAllMajorList = new ArrayList<ArrayList<Date>>(
			7);

	/**
	 * Ticks currently added as x labels, so a level change can remove them. mExtraTick holds the
	 * day, month or year boundaries whose labels sit 1 ms after the boundary.
	 */
	private ArrayList<Date> mPresentTick = new ArrayList<Date>();
	private ArrayList<Date> mExtraTick = new ArrayList<Date>();


	/*
	 * Control Parameter
	 */
	private int padding = 60;
	/**
	 * padding above is the pixel gap between the bottom margin and the reference line of the popup
	 * and edge labels. mChartState holds INVISIBLE, LEFT or RIGHT per series, starting from MOVING
	 * or STATIC.
	 */
	public final ArrayList<Integer> mChartState = new ArrayList<Integer>();
	/**
	 * Line colour of each series as recorded after the caller's styling; restored when a series is
	 * shown again.
	 */
	private final ArrayList<Integer> mChartColor = new ArrayList<Integer>();
	private final ArrayList<String> mChartYTitle = new ArrayList<String>();
	/**
	 * Delegates made by addData, one per series, called in index order by initChart, addSampleData
	 * and onResume.
	 */
	private final ArrayList<initMethod> mInitMethods = new ArrayList<initMethod>();

	public final ArrayList<TextView> mLeftTitle = new ArrayList<TextView>();
	public final ArrayList<TextView> mRightTitle = new ArrayList<TextView>();
	private boolean mChartMoving = false;
	private ImageView tile;
	private ImageView middleLine;
	/**
	 * Twelve newlines put in front of each major tick label; the boundary labels from
	 * updateExtralabel carry a single leading newline instead.
	 */
	private String paddingstr = ""+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n"+
			"\n";

	/**
	 * Show the current day, month or year at both edges while no boundary of that unit falls
	 * inside the window.
	 */
	private TextView rightLabel;
	private TextView leftLabel;
	/**
	 * Last y target per series, starting at 5 and 0 like the initial axis range; used to skip
	 * repeated animations and to cancel outdated animation steps.
	 */
	private double[] lastMax;
	private double[] lastMin;
	/**
	 * Handler on the constructing thread that runs the y-axis animation steps.
	 */
	private Handler mHandler = new Handler();

    /*
     * Constructor
     */
    public Chart(Context context) {
        super(context);
        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) context;
        // The US locale keeps month names fixed. format1 serves the popup at zoom levels 0–1,
        // format2 levels 2–3 and day labels, format3 level 4 and month labels, format4 year
        // labels.
        format1 = new SimpleDateFormat("HH:mm", Locale.US);
        format2 = new SimpleDateFormat("dd MMM", Locale.US);
        format3 = new SimpleDateFormat("MMM yyyy", Locale.US);
        format4 = new SimpleDateFormat("yyyy", Locale.US);
    }

	/**
	 * Same set-up as the one-argument constructor; this form is the one used when the view is
	 * inflated from XML.
	 */
	public Chart(Context context, AttributeSet atr) {
		super(context, atr);
		mActivity = (Activity) context;
		format1 = new SimpleDateFormat("HH:mm", Locale.US);
		format2 = new SimpleDateFormat("dd MMM", Locale.US);
		format3 = new SimpleDateFormat("MMM yyyy", Locale.US);
		format4 = new SimpleDateFormat("yyyy", Locale.US);
	}

	/*
	 * Setters And Getters
	 */
	public void repaint(){
		// Valid only after onResume has created mChart.
		mChart.repaint();
	}

	public void setNumberOfChart(int num) {
		// Must be set before the first onResume: it sizes the renderer and the lastMin and lastMax
		// arrays, and loops over mRenderers and the title lists run up to it, so it may not exceed
		// the number of addData calls.
		mNumberOfChart = num;
	}
	
	@Deprecated()
	public void onPause(){
		// Dropping the tick lists frees memory; the next onResume rebuilds them through
		// initTimeLabel().
		mAllMajorList = null;
		System.gc();
		Runtime.getRuntime().gc();
	}
	public void hideMidLine(){
		// middleLine exists only after the first onResume.
		middleLine.setVisibility(View.GONE);
	}
	public void setDatatype(int dis) {
		// One of TEMP, HUMID, GUST, RAIN or PRESSURE; any other value leaves the popup texts
		// unchanged.
		datatype = dis;
	}

	/*
	 * ********************************************************************
	 * Chart Initialization
	 * ********************************************************************
	 */

	private void initChart() {

		// Called once from the first onResume. The renderer gets one y scale per chart, matching
		// the scale number each series is created with.
		mRenderer = new XYMultipleSeriesRenderer(mNumberOfChart);

		int sum = mInitMethods.size();
		for (int i = 0; i < sum; i++) {
			XYSeriesRenderer r = new XYSeriesRenderer();
			// initChart(i) creates series i and its state; setRendererProperty applies the
			// caller's styling and records its colour before the switch below overrides it.
			mInitMethods.get(i).initChart(i);
			mInitMethods.get(i).setRendererProperty(r);
			// Only the first two series start with their colour; the rest are drawn transparent
			// until updateDatasource shows them.
			switch (i) {
			case 0:
				r.setColor(mChartColor.get(i));
				break;
			case 1:
				r.setColor(mChartColor.get(i));
				break;
			default:
				r.setColor(0);
			}
			mRenderer.addSeriesRenderer(r);
			mRenderers.add(r);
			
		}

		mRenderer.setPointSize(10f);
		// Pan and zoom act along x only.
		mRenderer.setPanEnabled(true, false);

		mRenderer.setZoomEnabled(true,false);
		mRenderer.setShowLegend(false);
		mRenderer.setApplyBackgroundColor(true);

		float titleSize = 20;
		 
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Label size in sp converted to pixels: 15 sp at a scaled density of 2 gives 30 px.
		float textSize = TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_SP, extraLabelSize, metrics);
		mRenderer.setLabelsTextSize(textSize);


		// Alpha 1 leaves the margins almost transparent.
		mRenderer.setMarginsColor(Color.argb(1, 0, 0, 0));
		// The 120 px bottom margin holds the time labels; the middle line's bottom margin and the
		// tile position use the same 120.
		mRenderer.setMargins(new int[] { 0, 0, 120, 0 });
		mRenderer.setAxesColor(Color.WHITE);

		mRenderer.setAxisTitleTextSize(titleSize);

		mRenderer.setLabelsColor(Color.WHITE);
		// Moves each y label by half its text height.
		mRenderer.setYLabelsVerticalPadding(-textSize/2);
		mRenderer.setYLabelsPadding(-5);
		mRenderer.setXLabelsColor(getContext().getResources().getColor(R.color.black_font));
		mRenderer.setAxesColor(Color.WHITE);
		
		mRenderer.setAntialiasing(true);

		mRenderer.setClickEnabled(true);

		
		mRenderer.setInScroll(true);
		
		// All axes start on the left, with labels shown only for series 0. The caller's
		// setMultipleSeriesRendererProperty runs after the defaults above, so its settings win.
		for (int i = 0; i < sum; i++) {
			mRenderer.setYAxisAlign(Align.LEFT, i);
			mRenderer.setYLabelsAlign(Align.LEFT,i);
			mRenderer
			.setYLabelsColor(i, ((i == 0) ? getContext().getResources().getColor(R.color.black_font) : 0));
			mInitMethods.get(i).setMultipleSeriesRendererProperty(mRenderer);
			mInitMethods.get(i).setTimeSeries(mTimeSeries.get(i));
		}

		mZoomInLimit = Chart.oneHour;
		mZoomOutLimit = Chart.oneYear;
		// These match the 0–5 y range set in onResume, so the first updateYAxisRange animates from
		// there.
		lastMax = new double[mNumberOfChart];
		for(int i=0;i<mNumberOfChart;i++){
			lastMax[i] = 5;
		}
		lastMin = new double[mNumberOfChart];
		for(int i=0;i<mNumberOfChart;i++){
			lastMin[i] = 0;
		}
		// check Bound Variables
		for (int i = 0; i < 5; i++) {
			mlastMaxX[i] = null;
			mlastMinX[i] = null;
		}

	}

	/**
	 * No-op base for the per-series hooks; callers override only what they need. A null from
	 * setYAxisLimit, or -1 in either slot, with slot 0 the max and slot 1 the min, means no fixed
	 * y limits.
	 */
	public class initMethod implements _initMethod {
		@Override
		public void initChart(int i) {
		};

		@Override
		public void setTimeSeries(XYSeries s) {
		};

		@Override
		public void addData(int i) {
		};

		@Override
		public void setRendererProperty(XYSeriesRenderer r) {
		};

		@Override
		public void setMultipleSeriesRendererProperty(XYMultipleSeriesRenderer r) {
		};

		@Override
		public Double[] setYAxisLimit() {
			return null;
		};
		

	}

	/**
	 * Call order: initChart and setRendererProperty for every series, then
	 * setMultipleSeriesRendererProperty and setTimeSeries for every series, then addData, then
	 * setYAxisLimit in onResume.
	 */
	private interface _initMethod {
		public void initChart(int i);

		public void setTimeSeries(XYSeries s);

		public void addData(int i);

		public void setRendererProperty(XYSeriesRenderer r);

		public void setMultipleSeriesRendererProperty(XYMultipleSeriesRenderer r);

		public Double[] setYAxisLimit();
	}

	/**
	 * Notifications sent from the pan and zoom listeners set up in onResume.
	 */
	private interface _chartCallback {
		public void lineMoved();

		public void panApplied();

		public void zoomApplied(ZoomEvent e);

	}

	/**
	 * No-op base for mChartCallback; override the events of interest.
	 */
	public class chartCallback implements _chartCallback {

		@Override
		public void lineMoved() {
		};

		@Override
		public void panApplied() {
		};

		@Override
		public void zoomApplied(ZoomEvent e) {
		};

	}

	/**
	 * Registers one series; nothing is read until the first onResume. Null date or value lists are
	 * ignored. Points pair date.get(s) with value.get(s), so value needs at least as many entries
	 * as date.
	 */
	public void addData(final ArrayList<Double> date, final ArrayList<Double> value, final initMethod m, String unit){
		if(date == null || value == null){
			return;
		}
		// The delegate owns series creation and data loading and passes only styling, the series
		// and y limits on to the caller's m.
		initMethod method = new initMethod(){

			@Override
			public void initChart(int i) {
				// The series index doubles as its y-scale number, so every series gets its own y
				// axis.
				XYSeries serie = new XYSeries("Sample Data" + i, i);
				mDataset.addSeries(serie);
				mTimeSeries.add(serie);
				switch(i){
				case 0:
					mChartState.add(MOVING);
					break;
				default:
					mChartState.add(STATIC);
				}

			}

			@Override
			public void addData(int i) {
				XYSeries t = mTimeSeries.get(i);
				
				int sum = date.size();
				for(int s=0;s<sum;s++){
					t.add(date.get(s), value.get(s));
				}
				// An empty list still gets a placeholder point at (0, 0) so the series has an x
				// range; initTimeLabel skips series holding only that point.
				if(sum == 0){
					t.add(0,0);
				}
				// The map spans the whole series and is appended in index order, so
				// mDataSource.get(i) belongs to series i.
				SortedMap<Double, Double> mDataSourceSet = t.getRange(
						t.getMinX(), t.getMaxX(), true);

				mDataSource.add(mDataSourceSet);
				
			}

			@Override
			public void setRendererProperty(XYSeriesRenderer r) {
				m.setRendererProperty(r);
				// Recorded after the caller's styling and before initChart overrides it, so
				// setChartVisibleForce can restore it.
				mChartColor.add(r.getColor());

			}

			@Override
			public void setMultipleSeriesRendererProperty( XYMultipleSeriesRenderer r) {
				m.setMultipleSeriesRendererProperty(r);
			}

			@Override
			public void setTimeSeries(XYSeries s) {
				m.setTimeSeries(s);
			}

			@Override
			public Double[] setYAxisLimit(){
				Double[] out = m.setYAxisLimit();
				if(out== null){
					out = null;
				}
				return out;
			}
		};
		// One unit title per series, used for its left and right title views.
		mChartYTitle.add(unit);
		mInitMethods.add(method);
	}
	private void addSampleData() {

		// Loads every series in index order, then takes the x span over all of them; at least one
		// series must exist for get(0).
		int sum = mInitMethods.size();
		for (int i = 0; i < sum; i++) {
			mInitMethods.get(i).addData(i);
		}

		mAllMaxX = mTimeSeries.get(0).getMaxX();
		mAllMinX = mTimeSeries.get(0).getMinX();
		for (int i = 1; i < sum; i++) {
			if(mTimeSeries.get(i).getMaxX() > mAllMaxX){
				mAllMaxX = mTimeSeries.get(i).getMaxX();
			}
			if(mTimeSeries.get(i).getMinX() <  mAllMinX){
				mAllMinX = mTimeSeries.get(i).getMinX();
			}
		}

	}

	public void addChartDidDrawListener(final GraphicalView.ChartDidDrawListener m){
		// Only stored here; onResume attaches it when it first creates the chart, so it must be
		// set before then.
		mChartDidDrawListener = new GraphicalView.ChartDidDrawListener(){
			@Override
			public void didDraw() {
				m.didDraw();
			}

		};
	}

	public long getXMax(){
		// Axis bounds truncated to whole milliseconds.
		return (long)mRenderer.getXAxisMax();
	}
	
	public long getXMin(){
		return (long)mRenderer.getXAxisMin();
	}

	public Bitmap getBitmap(){
		// Copies the drawing cache; on OutOfMemoryError it shows a toast and returns null. The
		// cache is switched off again afterwards.
		setDrawingCacheEnabled(true);
		buildDrawingCache(true);

		setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);
		Bitmap b = null;
		try {
			b = Bitmap.createBitmap(getDrawingCache()); 
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			Toast.makeText(mActivity, "out of memory, please try later", Toast.LENGTH_SHORT).show();
		}

		setDrawingCacheEnabled(false);
		return b;
	}

	/**
	 * Fills and places the popup for currentSeriesSelection, doing nothing unless the popup is
	 * visible and a point is selected. The Summary is looked up by zoom level, the point's date
	 * and mSensor; when none exists the texts keep their old values.
	 */
	public void updateValueLabel() {
		int Index = getVisibleIndex();
		UnitConverter.PressureStateUnit state = UnitManager.getInstance().getPressureStateUnit();
		if(popupView.getVisibility() == VISIBLE && currentSeriesSelection != null){
		// Horizontal place: with a window of 0 to 1000, a point at 250, a chart 800 px wide and a
		// popup 100 px wide, xRatio is 0.25 and the popup's left edge lands at 800 × 0.25 − 50 =
		// 150 px.
		double xRatio = 1.0 * (currentSeriesSelection.getXValue() - getXMin()) / (getXMax() - getXMin());
		float xPosition = (float) (mChart.getWidth() * xRatio - popupView.getWidth()/2);
		// Vertical place uses the selected series' own y axis; 0 is its axis minimum and 1 its
		// maximum.
		double yRatio = 1.0 * (currentSeriesSelection.getValue() - mRenderer.getYAxisMin(currentSeriesSelection.getSeriesIndex())) / (mRenderer.getYAxisMax(currentSeriesSelection.getSeriesIndex()) - mRenderer.getYAxisMin(currentSeriesSelection.getSeriesIndex()));
		float yPosition;
		ImageView arrow = (ImageView) popupView.findViewById(R.id.img);
		TextView t1 = (TextView)popupView.findViewById(R.id.text1);
		TextView t2 = (TextView)popupView.findViewById(R.id.text2);
		TextView t3 = (TextView)popupView.findViewById(R.id.text3);
		TextView t4 = (TextView)popupView.findViewById(R.id.text4);	
		// Fill popupView with the summary data of the selected point
		 Date date = new Date((long)currentSeriesSelection.getXValue());
		Summary summary = Summary.getByTypeAndDate(Index, date, mSensor);
		if(summary == null){
			Log.d(TAG, "Can not find summary");
		} else {
			if(datatype == TEMP){
				t1.setText(FodyUtils.convertedTemperatureString(summary.tempCur, 1));
				t2.setText(FodyUtils.convertedTemperatureString(summary.tempMin, 1));
				t3.setText(FodyUtils.convertedTemperatureString(summary.tempMax, 1));
			}else if(datatype==HUMID){
				t1.setText(FodyUtils.convertedHumidityString(summary.humidCur));
				t2.setText(FodyUtils.convertedHumidityString(summary.humidMin));
				t3.setText(FodyUtils.convertedHumidityString(summary.humidMax));
			}else if(datatype == PRESSURE){
				if(state == UnitConverter.PressureStateUnit.abs){
					t1.setText(FodyUtils.convertedPressureString(summary.pressureAbsCur));
					t2.setText(FodyUtils.convertedPressureString(summary.pressureAbsMin));
					t3.setText(FodyUtils.convertedPressureString(summary.pressureAbsMax));
				} else {
					t1.setText(FodyUtils.convertedPressureString(summary.pressureRelCur));
					t2.setText(FodyUtils.convertedPressureString(summary.pressureRelMin));
					t3.setText(FodyUtils.convertedPressureString(summary.pressureRelMax));
				}
			} else if (datatype == GUST){
				t1.setText(FodyUtils.convertedWindSpeedString(summary.windSpeedCur));
				t2.setVisibility(GONE);
				t3.setText(FodyUtils.convertedWindSpeedString(summary.windSpeedMax));				
			} else if(datatype == RAIN){
				t1.setText(FodyUtils.convertedRainFallString(summary.rainfall));
				t2.setVisibility(GONE);
				t3.setText(FodyUtils.convertedRainFallString(summary.rainfallMax));					
			} 
		}
		// End of summary

		
		Resources r = getResources();

		// Points in the upper half get the flipped arrow with the popup hanging below the point;
		// others get a popup one popup height above it. Plot height leaves out the bottom margin
		// and padding.
		if(yRatio > 0.5){
			arrow.setImageResource(R.drawable.pointlabelflip);
			// A chart 580 px high leaves 580 − 120 − 60 = 400 px of plot, so yRatio 0.75 puts the
			// popup top at 100 px.
			yPosition = (float)((1-yRatio) *(mChart.getHeight() - mRenderer.getMargins()[2] - padding));
			LayoutParams lp = (LayoutParams)t1.getLayoutParams();
			float px = TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP, 23, r.getDisplayMetrics());
			// Pushes the first text below the flipped arrow.
			lp.topMargin = (int)px;
			t1.setLayoutParams(lp);
		}else {
			arrow.setImageResource(R.drawable.pointlabel);
			yPosition = (float)((1-yRatio) *(mChart.getHeight() - mRenderer.getMargins()[2] - padding))-popupView.getHeight();
			LayoutParams lp = (LayoutParams)t1.getLayoutParams();
			float px = TypedValue.applyDimension(
		        TypedValue.COMPLEX_UNIT_DIP, 8, r.getDisplayMetrics());
			lp.topMargin = (int)px;
			t1.setLayoutParams(lp);
		}

		SimpleDateFormat format;
		// Date text by zoom level: HH:mm for levels 0–1, dd MMM for 2–3, MMM yyyy for 4.
		if(Index <= 1){
			format = format1;
		}else if(Index <= 3){
			format = format2;
		}else {
			format = format3;
		}
		t4.setText(format.format(new Date((long) currentSeriesSelection.getXValue())));
		
		popupView.setX(xPosition);
		popupView.setY(yPosition);
		popupView.setVisibility(VISIBLE);
		popupView.invalidate();
		}
	}

	public int getVisibleIndex() {
		return visibleIndex;
	}

	/**
	 * Adds series chartnow to zoom level plotrangenow, which must be 0–4. The five buckets are
	 * made on the first call; a series may sit in several levels and repeats are kept.
	 */
	public void setChartIndex(int chartnow, int plotrangenow) {
		if (chartIndex.size() == 0) {
			for (int i = 0; i < 5; i++) {
				chartIndex.add(new ArrayList<Integer>());
			}
		}
		chartIndex.get(plotrangenow).add(chartnow);
	}

	/**
	 * Takes the y target from the points of the current level's series that lie in or next to the
	 * x window, then animates each of those axes to it and replaces their y labels. If no series
	 * has points near the window the axes stay as they are.
	 */
	public void updateYAxisRange() {
		int visibleIndex = getVisibleIndex();
		SortedMap<Double, Double> datasource;
		Double max = null;
		Double min = null;
		for (Integer index : chartIndex.get(visibleIndex)) {
			datasource = mDataSource.get(index);
			if(datasource.size() == 0){
				continue;
			}
			double _xMax = mRenderer.getXAxisMax();
			double _xMin = mRenderer.getXAxisMin();

			// Skips series whose data lies wholly outside the window.
			if(_xMin > datasource.lastKey() || _xMax < datasource.firstKey()){
				continue;
			}
			
			if(_xMin<datasource.firstKey()){
				_xMin = datasource.firstKey();
			}
			if(_xMax>datasource.lastKey()){
				_xMax = datasource.lastKey();
			}
			SortedMap<Double, Double> datasourceVisible  = datasource.subMap(
					_xMin, _xMax);
			// Extend the visible range by one point on each side
			SortedMap<Double, Double> datasourceBefore  = datasource.headMap( _xMin);
			if(datasourceBefore.size()!=0){
				_xMin = datasourceBefore.lastKey();
			}
			SortedMap<Double, Double> datasourceAfter = datasource.tailMap(_xMax);
			if(datasourceAfter.size()!=0){


				// subMap leaves out its upper key, so +1 keeps the point after the window. With
				// keys 0, 10, 20 and 30 and a window of 12 to 25, the range becomes 10 to 31 and
				// covers 10, 20 and 30.
				_xMax = datasourceAfter.firstKey()+1;
			}
			datasourceVisible  = datasource.subMap(
					_xMin, _xMax);
			double maxValue = Collections.max(datasourceVisible.values());
			double minValue = Collections.min(datasourceVisible.values());
			if (max == null || maxValue > max) {
				max = maxValue;
			}
			if (min == null || minValue < min) {
				min = minValue;
			}
		}

		if(max == null || min == null){
			return;
		}
		// A flat series gives no span, so a margin of 1 is used.
		double margin = (max - min) * mChartLineMarginOffset;
		if (margin == 0) {
			margin = 1;
		}
		double maxValue = max;
		double minValue = min;
		for (Integer integer : chartIndex.get(visibleIndex)) {
			double _yMax = mRenderer.getYAxisMax(integer);
			double _yMin = mRenderer.getYAxisMin(integer);
				
			
			// Per-step change from the current axis bound to the target, spread over ten steps.
			double Maxchange = (maxValue + margin - _yMax) / 10;
			double Minchange = (minValue - margin - _yMin) / 10;
			// Animates only when some bound moves by more than 0.001 per step and the target
			// differs from the last one started for this series.
			if((Maxchange  > .001 || Maxchange < -.001 || Minchange > .001 || Minchange < -.001) && ((lastMax[integer] !=  maxValue)||(lastMin[integer] !=  minValue))){
				Log.d(TAG, "Maxvalue :" + Double.toString(maxValue));
				Log.d(TAG, "Minvalue :" + Double.toString(minValue));

				lastMax[integer] = maxValue;
				lastMin[integer] = minValue;
				
				// Animate the Y axis range in ten steps
				for (int i = 0; i < 11; i++) {
					final int step = i;
					// Steps 0 to 10 run 10 ms apart on mHandler; step 10 lands on the target.
					mHandler.postDelayed(new Runnable() {

						@Override
						public void run() {
							// A newer call changes lastMin and lastMax, which turns the remaining
							// steps of this one into no-ops.
							if (Double.compare(lastMin[integer], minValue) == 0 && Double.compare(lastMax[integer], maxValue) == 0) {
								final double realYMax = _yMax + Maxchange
										* step;
								double realYMin = _yMin + Minchange
										* step;
								mRenderer.setYAxisMax(realYMax, integer);
								mRenderer.setYAxisMin(realYMin, integer);

								// The repaint is posted to the main thread.
								new Handler(Looper.getMainLooper()).post(new Runnable() {
									@Override
									public void run() {							
										mChart.repaint();
									}
								});

							}
						}
					}, step * 10);
				}
			}
			// About five evenly spaced labels across the padded range.
			Double[] labels = MathHelper.getLabels(minValue - margin,
					maxValue + margin, 5).toArray(new Double[0]);
			Double[] Ylabels = mRenderer.getYTextLabelLocations(integer);
			// Arrays keep identity equals, so with two distinct arrays the old labels are removed
			// and the new ones added on every call.
			if(!labels.equals(Ylabels)){
				for (double l: Ylabels)
					mRenderer.removeYTextLabel(l, integer);
				for (double l : labels) {
					mRenderer.addYTextLabel(l, Double.toString(l),
							integer);
				}
			}
		}

	}

	/**
	 * Always true, so checkBound runs after every pan and accepted zoom.
	 */
	private boolean shouldCheckBound() {
		return true;
	}

	/*
	 * ********************************************************************
	 * Calling Part
	 * ********************************************************************
	 */
	public void onResume() {

		// The first call builds the renderer, series, chart view, listeners and overlays; addData,
		// setChartIndex, setNumberOfChart and addChartDidDrawListener must come before it. Later
		// calls only repaint. Every call then restyles points, resets the x window to one day,
		// rebuilds the tick lists and refreshes levels, y range and edge labels.
		if (mChart == null) {
			initChart();
			addSampleData();
			mChart = ChartFactory.getTimeChartView(mActivity, mDataset,
					mRenderer, "HH:mm");
			mChart.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			mChart.addChartDidDrawListener(mChartDidDrawListener);

			class MyGestureListener extends GestureDetector.SimpleOnGestureListener{
			    private static final String DEBUG_TAG = "Gestures"; 
		        @Override
		        public boolean onScroll(MotionEvent e1, MotionEvent e2, 
		            				float distanceX, float distanceY) {
		        	Log.d(DEBUG_TAG, "x: "+ distanceX + " y: "+distanceY);	
		        // Decide once per gesture whether the chart or the parent scrolls
		        if(!scrollBegin){
		        	// Mostly horizontal: ScrollView ancestors stop intercepting so the chart pans.
		        	// Mostly vertical: chart panning is switched off on both axes so the parent
		        	// scrolls, and onAllFingerUp turns x panning back on.
		        	if(Math.abs(distanceX)>Math.abs(distanceY)){
		        		requestDisallowParentInterceptTouchEvent(mChart, true);
		        	}else{
		        		mRenderer.setPanEnabled(false);
		        	}
		        	scrollBegin = true;
		        }
		        	return true;
		        }
		}
			
			GestureDetector.SimpleOnGestureListener mListener = new MyGestureListener();
			mDetector = new GestureDetectorCompat(mActivity , mListener);
			// Feeds each event to the gesture detector and then to the chart, and consumes it.
			mChart.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					mDetector.onTouchEvent(event);
					mChart.onTouchEvent(event);
					return true;
				}
		    });
			// After a pan: hide the popup, add one tick label beyond each end, snap back if the
			// window's middle left the data, notify the callback, then update the y range and edge
			// labels. An exception is printed and the rest of the refresh is skipped.
			mChart.addPanListener(new PanListener() {
				@Override
				public void panApplied() {
					try {
						popupView.setVisibility(View.INVISIBLE);
						updateVisibleTimeLabel();

						if (shouldCheckBound()) {

							checkBound();
						}

						if (mChartCallback != null) {
							mChartCallback.panApplied();
						}
						updateYAxisRange();
						// The popup was hidden above, so this leaves it alone.
						updateValueLabel();
						updateExtralabel();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			});

			// After a zoom: clamp the span to one year, rebuild labels if the label level changed,
			// add up to two ticks per side, snap back off-data windows, pick the zoom level and
			// its series, then update the y range and edge labels. Exceptions are dropped
			// silently.
			mChart.addZoomListener(new ZoomListener() {
				@Override
				public void zoomApplied(ZoomEvent e) {
					requestDisallowParentInterceptTouchEvent(mChart, true);
					// checkZoomOutLimit always returns true.
					if (checkZoomOutLimit()) {
						try {
									updateTimeLabel();

									updateVisibleTimeLabel();
							updateVisibleTimeLabel();
							if (shouldCheckBound()) {
								checkBound();
							}
							if (mChartCallback != null) {
								mChartCallback.zoomApplied(e);
							}
							if (popupView != null) {
								popupView.setVisibility(GONE);
							}
							updateDatasource();
							updateYAxisRange();
							updateExtralabel();
						} catch (Exception e1) {
						}
					}

				}

				@Override
				public void zoomReset() {
				}
			}, true, true);


			mChart.addOnTouchListener(new GraphicalView.TouchListener() {

				@Override
				public void onFingerDown() {

					mChartMoving = true;
					// Start of a possible tap.
					touchdowntime = System.currentTimeMillis();
				}

				@Override
				public void onAllFingerUp() {
					// Ends this gesture's scroll decision so the next gesture decides again.
					scrollBegin = false;
					if (hasData) {
						mRenderer.setPanEnabled(true, false);
					}
					
					requestDisallowParentInterceptTouchEvent(mChart, false);

					mChartMoving = false;
					// A short tap on a point of a visible chart shows the popup
					if (System.currentTimeMillis() - touchdowntime < 300) {

						// The chart's current selection must belong to a series shown at the
						// current zoom level.
						if (mChart.getCurrentSeriesAndPoint() != null && chartIndex.get(visibleIndex).contains(mChart.getCurrentSeriesAndPoint().getSeriesIndex())) {
							currentSeriesSelection = mChart.getCurrentSeriesAndPoint();
							if(popupView == null){
								LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
								popupView = (ViewGroup) mInflater.inflate(R.layout.popup, null, false);
							}
							popupView.setVisibility(VISIBLE);
							updateValueLabel();
							// The popup's size is known only after layout, so it is placed once
							// more then and the listener removes itself.
							ViewTreeObserver observer = popupView.getViewTreeObserver();
							observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
								@Override
								public void onGlobalLayout() {
									updateValueLabel();
									FodyUtils.removeOnGlobalLayoutListener(popupView, this);
								}

							});

						}
					}

					
				}
			});

			
			// The chart fills the layout; views added later draw above it, and the tile at index 0
			// below it.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(CENTER_IN_PARENT);
			super.addView(mChart, params);
			setBackgroundColor(0);
			// The popup starts hidden; the tap handler shows it.
			if(popupView == null){
				LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				popupView = (ViewGroup) mInflater.inflate(R.layout.popup, null, false);
			}
			super.addView(popupView);
			popupView.setVisibility(GONE);

			if(tile == null){
				tile = new ImageView(mActivity);
				tile.setBackgroundColor(tilecolor);
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, tilehight);
				tile.setLayoutParams(parms);
			}
			// Index 0 puts the tile behind the chart.
			super.addView(tile, 0);

			if(middleLine == null){
				middleLine = new ImageView(mActivity);
				middleLine.setBackgroundColor(Color.RED);
				// 5 px wide, full height and centred; any non-zero subject switches these rules
				// on. Its 120 px bottom margin matches the renderer's bottom margin.
				RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(5, LayoutParams.MATCH_PARENT);
				parms.addRule(CENTER_HORIZONTAL, LayoutParams.MATCH_PARENT);
				parms.addRule(ALIGN_PARENT_TOP, LayoutParams.MATCH_PARENT);
				parms.setMargins(0, 0, 0, 120);
				middleLine.setLayoutParams(parms);
			}
			super.addView(middleLine);
			tile.setVisibility(View.VISIBLE);
			tile.setVisibility(View.VISIBLE);

			
				if(leftLabel == null){
					leftLabel = new CustomFontTextView(mActivity);
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
					params1.addRule(ALIGN_PARENT_LEFT);
					leftLabel.setText("left");
					leftLabel.setTextSize(extraLabelSize);
					leftLabel.setTextColor(getContext().getResources().getColor(R.color.black_font));
					leftLabel.setLines(1);
					super.addView(leftLabel, params1);
				}

				if(rightLabel == null){
					rightLabel = new CustomFontTextView(mActivity);
					RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
					params1.addRule(ALIGN_PARENT_RIGHT);
					rightLabel.setText("right");
					rightLabel.setTextSize(extraLabelSize);
					rightLabel.setTextColor(getContext().getResources().getColor(R.color.black_font));
					rightLabel.setLines(1);
					super.addView(rightLabel, params1);
				}
				// Once the chart has a size, the tile goes to the top of the bottom margin and the
				// edge labels padding pixels above it; the listener then removes itself, so this
				// runs once.
				ViewTreeObserver observer = mChart.getViewTreeObserver();
				observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
					@Override
					public void onGlobalLayout() {
						tile.setY(mChart.getHeight() - mRenderer.getMargins()[2]);
						leftLabel.setY(mChart.getHeight() - mRenderer.getMargins()[2] - padding);
						rightLabel.setY(mChart.getHeight() - mRenderer.getMargins()[2] - padding);
						FodyUtils.removeOnGlobalLayoutListener(mChart, this);

					}
				});

			// One unit title per side per series, all hidden except series 0 on the left and
			// series 1 on the right; setChartVisibleForce and setChartInvisibleForce switch them
			// later.
			int sum = mChartYTitle.size();
			for (int i = 0; i < sum; i++) {
				float titleSize = 10;
				TextView leftTitle = new TextView(mActivity);
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
				params1.addRule(ALIGN_PARENT_LEFT);
				leftTitle.setText(mChartYTitle.get(i));
				leftTitle.setTextSize(titleSize);
				leftTitle.setTextColor(Color.WHITE);
				leftTitle.setVisibility(View.INVISIBLE);
				leftTitle.setLines(1);
				super.addView(leftTitle, params1);
				mLeftTitle.add(leftTitle);

				TextView rightTitle = new TextView(mActivity);
				RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.MATCH_PARENT);
				params2.addRule(ALIGN_PARENT_RIGHT);
				rightTitle.setText(mChartYTitle.get(i));
				rightTitle.setTextSize(titleSize);
				rightTitle.setTextColor(Color.WHITE);
				rightTitle.setVisibility(View.INVISIBLE);
				rightTitle.setLines(1);
				super.addView(rightTitle, params2);
				mRightTitle.add(rightTitle);
				if(i == 0){
					leftTitle.setVisibility(VISIBLE);
				}else if(i ==1){
					rightTitle.setVisibility(VISIBLE);
				}
			}

		} else {
			// Later calls only redraw and fire the draw listener; the set-up below runs on every
			// call.
			mChart.repaint();
			mChart.didDraw();
		}
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService( Context.LAYOUT_INFLATER_SERVICE );

		// Inflate the Layout once; a later resume reuses it.
		if (no_data == null) {
			no_data = inflater.inflate(R.layout.no_data,null);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			params.addRule(CENTER_IN_PARENT);
			super.addView(no_data, params);
		}

		// Circle points for each series; taps within 50 px select a point.
		int sum = mTimeSeries.size();
		for (int i = 0; i < sum; i++) {
			Double[] limit = (mInitMethods.get(i).setYAxisLimit());
			XYSeries thisSeries = mTimeSeries.get(i);
			double max = 0;
			double min = 0; 
			if(limit == null ||limit[0] == -1 || limit[1] == -1){
				max = thisSeries.getMaxY();
				min = thisSeries.getMinY();
			}else{
				max = limit[0];
				min = limit[1];
			}


			mRenderer.setSelectableBuffer(50);
			mRenderers.get(i).setPointStyle(PointStyle.CIRCLE);
			mRenderers.get(i).setPointStrokeWidth(2);
			mRenderers.get(i).setLineWidth(0.01f);
			mRenderers.get(i).setFillPoints(true);
		}

		mRenderer.setShowCustomTextGridX(true);
		int number = -1;
		hasData = false;

		// Only zoom level 0 decides whether data exists; number ends as the index of a series
		// holding points.
		for (Integer integer : chartIndex.get(0)) {
			SortedMap<Double, Double> datas = mDataSource.get(integer);
			
			if (datas.size() > 0) {
				number = mDataSource.indexOf(datas);
				hasData = true;
			}
		}

		/*
		 * X Init
		 */
		mRenderer.setGridColor(gridColor);
		if (hasData) {
			no_data.setVisibility(View.GONE);
			// Opens on one day centred on the last point: a last point at 12:00 gives 00:00 to
			// 24:00. The y axes restart at 0–5, where lastMin and lastMax begin.
			double midpoint = mDataSource.get(number).lastKey();
			
			
			mRenderer.setXAxisMin(midpoint - Chart.oneDay / 2);
			mRenderer.setXAxisMax(midpoint + Chart.oneDay / 2);
			mRenderer.setZoomInLimitX(mZoomInLimit);
			for(int i = 0; i < mNumberOfChart; i++){

				mRenderer.setYAxisMin(0, i);
				mRenderer.setYAxisMax(5, i);
			}

		} else {
			// Without data the window is centred on the current time, with panning and zooming
			// off.
			no_data.setVisibility(View.VISIBLE);
			mRenderer.setPanEnabled(false);
			mRenderer.setZoomEnabled(false);
			double midpoint = System.currentTimeMillis();
			
			
			mRenderer.setXAxisMin(midpoint - Chart.oneDay / 2);
			mRenderer.setXAxisMax(midpoint + Chart.oneDay / 2);
			mRenderer.setZoomInLimitX(mZoomInLimit);
			for(int i = 0; i < mNumberOfChart; i++){

				mRenderer.setYAxisMin(0, i);
				mRenderer.setYAxisMax(5, i);
			}
		}

		// Zero automatic labels, so only the custom text labels added by this class are drawn.
		mRenderer.setXLabels(0);
		mRenderer.setYLabels(0);
		Typeface tf = Typeface.createFromAsset(getContext().getAssets(),  "HelveticaNeue_ThinExt.otf");
		mRenderer.setTextTypeface(tf);
		
		// initTimeLabel
		mCurrentListID = -1;
		// -1 means no level, so updateTimeLabel builds the level and both neighbours and removes
		// no old labels.
		initTimeLabel();
		updateTimeLabel();

		// Each series gets a transparent fill under its line; updateDatasource colours it for the
		// current level's series.
		for (int i = 0; i < mNumberOfChart; i++) {
			XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
					XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
			fill.setColor(0);
			mRenderers.get(i).addFillOutsideLine(fill);
		}
		// The zoom level is picked before the y range, which reads visibleIndex.
		updateDatasource();
		updateYAxisRange();
		updateExtralabel();
	}

	/**
	 * Restyles the chart for export: white background, black text and axes, a legend and a 150 px
	 * bottom margin. Nothing here restores the on-screen style.
	 */
	public void setBitmapLayout() throws Exception{
		mRenderer.setBackgroundColor(Color.WHITE);
		mRenderer.setMarginsColor(0);
		mRenderer.setXLabelsColor(Color.BLACK);
		mRenderer.setLabelsColor(Color.BLACK);

		mRenderer.setAxesColor(Color.BLACK);
		mRenderer.setShowLegend(true);
		for(TextView textView: mLeftTitle){
			textView.setTextColor(Color.BLACK);
		}
		for(TextView textView: mRightTitle){
			textView.setTextColor(Color.BLACK);
		}
		
		float titleSize = 10;
		mRenderer.setLegendTextSize(titleSize);
		mRenderer.setMargins(new int[] { 0, 0, 150, 0 });
		
		setBackgroundColor(Color.WHITE);
		setPadding(20, 20, 20, 20);
	}
	
	
	/**
	 * Sets the window from range[0] to range[1] and adds every tick of the current label level;
	 * updateAllTimeLabel does not read its argument. The zoom level and label level are not
	 * recalculated.
	 */
	public void setXRange(Date[] range){
		mRenderer.setXAxisMin(range[0].getTime());
		mRenderer.setXAxisMax(range[1].getTime());
		updateAllTimeLabel(null);
		mChart.repaint();
	}
	
	/**
	 * Returns the live per-series state list, not indexes; a series is shown when its entry is not
	 * INVISIBLE.
	 */
	public ArrayList<Integer> getVisibleChartIndex() {
		return mChartState;
	}
	
	/**
	 * Shows a hidden series or hides a shown one, returning what the chosen method returns.
	 */
	public boolean toggleChart(int index) {
		return (mChartState.get(index) == INVISIBLE) ? setChartVisible(index) : setChartInvisible(index);
	}
	
	/**
	 * Hides series index by making its line and y labels transparent and both its titles
	 * invisible.
	 */
	public void setChartInvisibleForce(int index) {
		mLeftTitle.get(index).setVisibility(View.INVISIBLE);
		mRightTitle.get(index).setVisibility(View.INVISIBLE);
		XYSeriesRenderer thisRenderer = (XYSeriesRenderer) mRenderer
				.getSeriesRendererAt(index);
		mChartState.set(index, INVISIBLE);
		mRenderer.setYLabelsColor(index, 0);
		thisRenderer.setColor(0);
	}
	
	/**
	 * True only when the series was shown and is now hidden.
	 */
	public boolean setChartInvisible(int index) {
		boolean status = (mChartState.get(index) == INVISIBLE) ? false
				: true;
		if (status) {
			setChartInvisibleForce(index);
		}
		
		return status;
	}

	/**
	 * Uses the black_font colour for the axis labels.
	 */
	public void setChartVisibleForce(int index, Align align, boolean bShowAxis) {
		setChartVisibleForce(index, align, bShowAxis, getContext().getResources().getColor(R.color.black_font));
	}
	
	/**
	 * Puts series index on the given side, shows that side's title and labels when bShowAxis is
	 * true, and restores its recorded line colour. The other side's title keeps its visibility.
	 */
	public void setChartVisibleForce(int index, Align align, boolean bShowAxis, int color) {
		XYSeriesRenderer thisRenderer = (XYSeriesRenderer) mRenderer
				.getSeriesRendererAt(index);
		mRenderer.setYAxisAlign(align, index);
		mRenderer.setYLabelsAlign(align, index);
		if (align == Align.RIGHT) {
			mChartState.set(index, RIGHT);
			mRightTitle.get(index).setVisibility(bShowAxis ? View.VISIBLE : View.INVISIBLE);
			mRenderer.setYLabelsColor(index, bShowAxis ? color : 0);
			
		} else {
			mChartState.set(index, LEFT);
			mLeftTitle.get(index).setVisibility(bShowAxis ? View.VISIBLE : View.INVISIBLE);
			mRenderer.setYLabelsColor(index, bShowAxis ? color : 0);
			
		}
		
		thisRenderer.setColor(mChartColor.get(index));
	}

	/**
	 * Only a hidden series changes: it takes the left if no series is LEFT, else the right if none
	 * is RIGHT. When both sides are taken it stays hidden, yet true is still returned because it
	 * was hidden.
	 */
	public boolean setChartVisible(int index) {
		boolean status = mChartState.get(index) == INVISIBLE ? false
				: true;

		if (!status) {
			boolean leftEmpty = true;
			boolean rightEmpty = true;
			for (Integer i : mChartState) {
				if (i == LEFT) {
					leftEmpty = false;
				}
				if (i == RIGHT) {
					rightEmpty = false;
				}
			}

			if (leftEmpty) {
				setChartVisibleForce(index, Align.LEFT, true);
			} else if (rightEmpty) {
				setChartVisibleForce(index, Align.RIGHT, true);
			}
		}
		return !status;
	}

	/**
	 * Counts series that are not INVISIBLE; STATIC shares the value 0 and counts as hidden.
	 */
	private int checkChartState() {
		int count = 0;
		for (Integer i: mChartState) {
			if (i != INVISIBLE) {
				count++;
			}
		}
		return count;
	}

	// Dynamic Motion Part

	private boolean checkZoomOutLimit() {
		// Spans over one year are cut to one year around the same middle: 400 days centred on D
		// become D ± 183 days. The window is then stored for the zoom level that was current
		// before this zoom.
		if (mRenderer.getXAxisMax() - mRenderer.getXAxisMin() > mZoomOutLimit) {
			double _xMid = (mRenderer.getXAxisMax() + mRenderer.getXAxisMin()) / 2;
			mRenderer.setXAxisMax(_xMid + mZoomOutLimit / 2);
			mRenderer.setXAxisMin(_xMid - mZoomOutLimit / 2);
		}
		mlastMaxX[visibleIndex] = mRenderer.getXAxisMax();
		mlastMinX[visibleIndex] = mRenderer.getXAxisMin();
		return true;
	}

	/**
	 * Formats built in the constructors: HH:mm, dd MMM, MMM yyyy and yyyy.
	 */
	SimpleDateFormat format1 ;
	SimpleDateFormat format2;
	SimpleDateFormat format3;
	SimpleDateFormat format4;
	/**
	 * Adds a label for every tick in the current label level, so mCurrentListID must be 0 or more;
	 * range is not read. The ticks go to mPresentTick so the next level change removes them.
	 */
	private void updateAllTimeLabel(Date[] range){
		ArrayList<Date> thisMajorList = mAllMajorList.get(mCurrentListID);
		SimpleDateFormat format = new SimpleDateFormat(mCurrentLabelFormat);
		for(Date thisTick: thisMajorList){
			mRenderer.addXTextLabel(thisTick.getTime(),format.format(thisTick));
			mPresentTick.add(thisTick);
		}
	}
	
	/**
	 * Maps the span to a zoom level and shows only that level's series, with fill. Example: a
	 * 7-day span gives level 1, and a 60-day span gives level 2.
	 */
	public void updateDatasource() {
		double min = mRenderer.getXAxisMin();
		double max = mRenderer.getXAxisMax();
		double interval = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
		// Every series is hidden and unfilled first, so only the chosen level's series remain.
		for(int i = 0; i< mNumberOfChart; i++){
			setChartInvisibleForce(i);
			mRenderers.get(i).getFillOutsideLine()[0].setColor(0);
		}
		
		// Inclusive limits of 3 and 31 days, exclusive limits of 93 and 366 days.
		if (interval <= 3 * oneDay) {
			visibleIndex = 0;
		} else if (interval <= oneMonth) {
			visibleIndex = 1;
		} else if (interval < 3 * oneMonth) {
			visibleIndex = 2;
		} else if (interval < 366 * oneDay) {
			visibleIndex = 3;
		} else {
			visibleIndex = 4;
		}

		// The level's series all go on the left, with labels and fill.
		for (Integer index : chartIndex.get(visibleIndex)) {
			mRenderers.get(index).getFillOutsideLine()[0].setColor(fillColor);
			setChartVisibleForce(index, Align.LEFT, true);

		}
	}

	/**
	 * Adds a label at each day, month or year boundary inside the window, chosen by label level:
	 * 0–3 days, 4–5 months, 6 years, 7 none. Boundary labels read previous|next. With no boundary
	 * in view, the edge labels show the current unit instead.
	 */
	public void updateExtralabel() {
		
		Date _xMax = new Date((long) mRenderer.getXAxisMax());
		Date _xMin = new Date((long) mRenderer.getXAxisMin());
		// Old boundary labels were added 1 ms after the boundary, so removal uses the same offset.
		if(mExtraTick.size() > 0){
			for (Date extratick: mExtraTick){
				mRenderer.removeXTextLabel(extratick.getTime() + 1);
			}
			mExtraTick.clear();
		}
		// Between day and hour
		if (mCurrentListID <= 3) {
			// Walks back from the start of the day holding the window's end. For 18:00 on day D to
			// 06:00 on D+1, midnight of D+1 gets the label D|D+1; midnight of D is not after the
			// start, so the walk stops.
			Calendar daystart = getBeginOf(_xMax, pBeginOfDay);
			SimpleDateFormat format = format2;
			if (daystart.getTimeInMillis() > _xMin.getTime()) {
				Calendar prevDay = (Calendar) daystart.clone();
				while (daystart.getTimeInMillis() > _xMin.getTime()) {
					prevDay.add(Calendar.DATE, -1);
					mRenderer.addXTextLabel(daystart.getTime().getTime() + 1, "\n"+format.format(prevDay.getTime()) + "|"
					+ format.format(daystart.getTime()));
					mExtraTick.add(daystart.getTime());

					leftLabel.setVisibility(GONE);
					rightLabel.setVisibility(GONE);
					daystart.add(Calendar.DATE, -1);
				}
			}else{
				
				leftLabel.setText(format.format(daystart.getTime()));
				rightLabel.setText(format.format(daystart.getTime()));
				leftLabel.setVisibility(VISIBLE);
				rightLabel.setVisibility(VISIBLE);
				
			}

			// Between month and day
		} else if (mCurrentListID  <= 5) {
			// Same walk by calendar month, labelled MMM yyyy.
			Calendar daystart = getBeginOf(_xMax, pBeginOfMonth);
			SimpleDateFormat format = format3;
			if (daystart.getTimeInMillis() > _xMin.getTime()) {
				Calendar prevDay = (Calendar) daystart.clone();
				while (daystart.getTimeInMillis() > _xMin.getTime()) {
					prevDay.add(Calendar.MONTH, -1);
					mRenderer.addXTextLabel(daystart.getTime().getTime() + 1,"\n"
					+format.format(prevDay.getTime()) + "|"
					+ format.format(daystart.getTime()));
					mExtraTick.add(daystart.getTime());
					leftLabel.setVisibility(GONE);
					rightLabel.setVisibility(GONE);
					daystart.add(Calendar.MONTH, -1);
				}
			}else{
				leftLabel.setText(format.format(daystart.getTime()));
				rightLabel.setText(format.format(daystart.getTime()));
				leftLabel.setVisibility(VISIBLE);
				rightLabel.setVisibility(VISIBLE);
			}

			// Between year and month
		} else if ( mCurrentListID <= 6) {
			// Same walk by calendar year.
			Calendar daystart = getBeginOf(_xMax, pBeginOfYear);
			SimpleDateFormat format = format4;
			if (daystart.getTimeInMillis() > _xMin.getTime()) {
				Calendar prevDay = (Calendar) daystart.clone();
				while (daystart.getTimeInMillis() > _xMin.getTime()) {
					prevDay.add(Calendar.YEAR, -1);

					mRenderer.addXTextLabel(daystart.getTime().getTime() + 1,"\n"
					+format.format(prevDay.getTime()) + "|"
					+ format.format(daystart.getTime()));
					mExtraTick.add(daystart.getTime());
					leftLabel.setVisibility(GONE);
					rightLabel.setVisibility(GONE);
					daystart.add(Calendar.YEAR, -1);
				}
			}else{
				
				leftLabel.setText(format.format(daystart.getTime()));
				rightLabel.setText(format.format(daystart.getTime()));
				
				leftLabel.setVisibility(VISIBLE);
				rightLabel.setVisibility(VISIBLE);
			}
		}
	}

	/**
	 * Adds the tick just before the first shown and just after the last shown, moving those
	 * indexes out by one, so each pan or zoom reveals a label beyond each edge. An empty list
	 * returns early; mCurrentListID must be 0–7.
	 */
	public void updateVisibleTimeLabel() throws Exception{
		if(mAllMajorList.get(mCurrentListID).size()==0){
			return;
		}
		ArrayList<Date> thisMajorList = mAllMajorList.get(mCurrentListID);

		SimpleDateFormat format = new SimpleDateFormat(mCurrentLabelFormat);
		if (mCurrentFirstMajorTickIndex != 0) {

			Date thisTick = (thisMajorList.get(--mCurrentFirstMajorTickIndex));

			mRenderer.addXTextLabel(thisTick.getTime(),paddingstr + format.format(thisTick));
			
			mPresentTick.add(thisTick);
		}

		if (mCurrentLastMajorTickIndex < mAllMajorList.get(mCurrentListID)
				.size() - 1) {
			Date thisTick = thisMajorList.get(++mCurrentLastMajorTickIndex);

			mRenderer.addXTextLabel(thisTick.getTime(),paddingstr + format.format(thisTick));
			
			mPresentTick.add(thisTick);

		}
	}

	/**
	 * Picks the label level from the span and, when it changes or none exists, rebuilds the tick
	 * lists and relabels the window; mCurrentListID is updated last so the rebuild still sees the
	 * old level.
	 */
	public void updateTimeLabel() {
		double xMin = mRenderer.getXAxisMin();
		double xMax = mRenderer.getXAxisMax();

		int listID;
		double interval = mRenderer.getXAxisMax() - mRenderer.getXAxisMin();
		// Inclusive limits of 2 h, 8 h, 16 h, 2, 8, 31 and 366 days; a 5-hour window gives level
		// 1.
		if (interval <= 2 * oneHour) {
			listID = 0;
		} else if (interval <= 8 * oneHour) {
			listID = 1;
		} else if (interval <= 16 * oneHour) {
			listID = 2;
		} else if (interval <= 2 * oneDay) {
			listID = 3;
		} else if (interval <= 8 * oneDay) {
			listID = 4;
		} else if (interval <= 31 * oneDay) {
			listID = 5;
		} else if (interval <= 366 * oneDay) {
			listID = 6;
		} else {
			listID = 7;
		}
		if (listID != mCurrentListID || mCurrentListID ==-1) {
			final int newListID = listID;
			// Build the tick list for the new level and its neighbours, drop the stale one
			Runnable buildTickLists = new Runnable() {
				public void run() {
					// The first build prepares this level and both neighbours.
					if (mCurrentListID == -1) {
						initTimeLabel(newListID);
						initTimeLabel(newListID + 1);
						initTimeLabel(newListID - 1);
					} else if (newListID > mCurrentListID) {
						try{
							mAllMajorList.get(mCurrentListID - 1).clear();
						}catch(Exception e){
							e.printStackTrace();
						}
						if(mAllMajorList.get(newListID).size()==0){
							initTimeLabel(newListID);
						}
						initTimeLabel(newListID + 1);
					} else {
						try{
							mAllMajorList.get(mCurrentListID + 1).clear();
						}catch(Exception e){
							e.printStackTrace();
						}
						if(mAllMajorList.get(newListID).size()==0){
							initTimeLabel(newListID);
						}
						initTimeLabel(newListID - 1);
					}
				}
			};
			// Only levels 0–4 get a fixed tick interval; the jump below is computed only for
			// those, so the zero interval is never divided by.
			double majorTickInterval = 0;
			mCurrentLabelFormat = "";
			if (listID == 0) {
				mCurrentLabelFormat = "HH:mm";
				majorTickInterval = oneMinute* 15;
			} else if (listID == 1) {
				mCurrentLabelFormat = "HH";
				majorTickInterval = 1 * oneHour;
			} else if (listID == 2) {
				mCurrentLabelFormat = "HH";
				majorTickInterval = 3 * oneHour;
			} else if (listID == 3) {
				mCurrentLabelFormat = "HH";
				majorTickInterval = 6 * oneHour;
			} else if (listID == 4) {
				mCurrentLabelFormat = "dd";
				majorTickInterval = 24 * oneHour;
			} else if (listID == 5) {
				mCurrentLabelFormat = "dd";
			} else if (listID == 6) {
				mCurrentLabelFormat = "MM";
			} else {
				mCurrentLabelFormat = "yyyy";
			}
			
			String _labelFormat = mCurrentLabelFormat;
			// run(), not start(), executes the build on this thread, so the lists are ready before
			// they are read below.
			new Thread(buildTickLists).run();
			// Level 5 ticks restart each month, so the search window is widened by two days on
			// each side.
			if (listID == 5) {
				xMin = xMin - 2 * oneDay;
				xMax = xMax + 2 * oneDay;
			}
			Date _xMin = new Date((long) xMin);
			Date _xMax = new Date((long) xMax);


			// With no earlier level there are no labels to remove.
			if (mCurrentListID != -1) {
				// Remove all previous
				int sum = mPresentTick.size();
				for (int tickIndex = 0; tickIndex < sum; tickIndex++) {
					mRenderer.removeXTextLabel(mPresentTick.get(tickIndex).getTime());
				}
				mPresentTick = new ArrayList<Date>();
			}
			boolean tickMarkFlag = true;
			int sum = mAllMajorList.get(listID).size();
			int jumpFlag = 0;
			// Skips the ticks before the day holding xMin: level 1 lists step one hour from a
			// midnight, so a day ten days later starts at index 240. Levels 5–7 scan from the
			// start.
			if (listID <= 4) {
				jumpFlag = (int) ((getBeginOf(_xMin, pBeginOfDay).getTime().getTime() - mAllMajorList
						.get(listID).get(0).getTime()) / majorTickInterval);
			}
			for (int tickIndex = jumpFlag; tickIndex < sum; tickIndex++) {
				// getMajorTickLabel
				Date thisTick = mAllMajorList.get(listID).get(
						tickIndex);
				// Only ticks strictly inside the window are labelled; the first and last indexes
				// are kept for updateVisibleTimeLabel.
				if (thisTick.after(_xMin) && thisTick.before(_xMax)) {
					Log.d("chart", ""+thisTick);
					if (tickMarkFlag) {
						mCurrentFirstMajorTickIndex = tickIndex;
						tickMarkFlag = false;
					}

					mRenderer.addXTextLabel(thisTick.getTime(),paddingstr + new SimpleDateFormat(_labelFormat).format(thisTick));
					
					mPresentTick.add(thisTick);
					
					mCurrentLastMajorTickIndex = tickIndex;
				}
				// Stops at the first tick after the visible run.
				if (!tickMarkFlag && mCurrentLastMajorTickIndex != tickIndex) {
					break;
				}
			}
		}
		mCurrentListID = listID;
	}

	private void initTimeLabel() {
		// A fresh set of lists on every resume, also after onPause dropped them.
		mAllMajorList = new ArrayList<ArrayList<Date>>(8);
		for (int i = 0; i < 8; i++) {
			mAllMajorList.add(new ArrayList<Date>());
		}
	}

	/**
	 * Fills tick list listID, ignoring levels outside 0–7. It uses the first of the first
	 * mNumberOfChart series not holding only the (0, 0) placeholder and covers its x range widened
	 * by half the zoom-out limit each side, so ticks exist for any window panning can reach.
	 */
	private void initTimeLabel(int listID) {
		if (listID < 0 || listID > 7) {
			return;
		}
		
		// Skip series that only hold the placeholder point
		XYSeries timeSeries = mTimeSeries.get(0);
		int i=1;
		
		for (; i < mNumberOfChart; i++) {
			if(	timeSeries.getItemCount() == 1&& timeSeries.getX(0) == 0){
				timeSeries = mTimeSeries.get(i);
			} else {
				break;
			}
		}
		// A placeholder series ends at 0, so the range ends at the current time instead.
		double toTime = timeSeries.getMaxX();
		if(toTime == 0){
			toTime = System.currentTimeMillis();
		}
		Log.d("time label", "to time: " + new Date((long)toTime));
		ArrayList<Date> majorTickLocations = new ArrayList<Date>(50);
		double majorTickInterval = 0;
		double date = timeSeries.getMinX() - mZoomOutLimit/2;
		double next = 0;
		boolean bInit = true;
		// A series with one point or none starts half a year before that point or before toTime.
		if(timeSeries.getItemCount() == 1){
			if(timeSeries.getX(0) == 0){
				date = toTime - mZoomOutLimit/2;
			}else{
				date = timeSeries.getX(0) - mZoomOutLimit/2;
			}
		} else if(timeSeries.getItemCount() == 0){
			date = toTime - mZoomOutLimit/2;
		}
		
		while (date <= toTime + mZoomOutLimit / 2) {
			if (listID < 6) {
				// initMajorTick
				if (listID < 4 && bInit) {
					if (listID == 0) {
						majorTickInterval = oneMinute * 15;
					} else if (listID == 1) {
						majorTickInterval = 1 * oneHour;
					} else if (listID == 2) {
						majorTickInterval = 3 * oneHour;
					} else {
						majorTickInterval = 6 * oneHour;
					}
					date = getBeginOf(new Date((long) date), pBeginOfDay)
							.getTime().getTime();

					bInit = false;
				} else if (listID == 4 && bInit) {
					majorTickInterval = 1 * oneDay;
					date = getBeginOf(new Date((long) date), pBeginOfMonth)
							.getTime().getTime();
					bInit = false;
				} else if (bInit) {
					majorTickInterval = 3 * oneDay;
					date = getBeginOf(new Date((long) date), pBeginOfMonth)
							.getTime().getTime();
					bInit = false;
				}
				double labelLocation = date;
				double nextMajorTick = date + majorTickInterval;
				// add major
				majorTickLocations.add(new Date((long) (labelLocation	)));
				date = date + majorTickInterval;
				
				
				// Restart from the beginning of the month when the next tick crosses into a new month
				if (listID == 5) {
					// Level 5 gives the 1st, 4th, … 31st of January; 31 January plus three days
					// falls in February, so the next tick snaps back to 1 February.
					Date nmDate = new Date((long)nextMajorTick);
					Date lmDate = new Date((long)labelLocation);
					if(nmDate.getMonth()!= lmDate.getMonth()){

						bInit = true;
					}else{
						majorTickInterval = oneDay*3;
					}
				}

			} else {
				// Levels 6 and 7 step by calendar month or year from 1 January, carried through
				// next so month and year lengths are exact.
				if (listID == 6 && bInit) {
					majorTickInterval = oneMonth;
					date = getBeginOf(new Date((long) date), pBeginOfYear)
							.getTime().getTime();
					bInit = false;
				} else if (bInit) {
					majorTickInterval = oneYear;
					date = getBeginOf(new Date((long) date), pBeginOfYear)
							.getTime().getTime();
					bInit = false;
				} else {
					date = next;
				}
				
				Date labelDate = new Date((long) date);
				majorTickLocations.add(labelDate);
				Calendar _next = Calendar.getInstance();
				_next.setTime(labelDate);
				
				if(listID == 6){
					_next.add(Calendar.MONTH, 1);
				}else{
					_next.add(Calendar.YEAR, 1);
				}
				next = _next.getTime().getTime();
				
			}
		}

		
		if (mAllMajorList == null) {
			mAllMajorList = new ArrayList<ArrayList<Date>>();
		}
		mAllMajorList.set(listID, majorTickLocations);
	}

	/**
	 * Start of the day, month or year holding t in the default time zone. The six-argument set
	 * keeps t's millisecond field.
	 */
	private Calendar getBeginOf(Date t, int pBeginOf) {
		Calendar _t = Calendar.getInstance();
		_t.setTime(t);
		int day = _t.get(Calendar.DAY_OF_MONTH);
		int month = _t.get(Calendar.MONTH);

		if (pBeginOf == pBeginOfMonth || pBeginOf == pBeginOfYear) {
			day = 1;
		}
		if (pBeginOf == pBeginOfYear) {
			month = 0;
		}
		_t.set(_t.get(Calendar.YEAR), month, day, 0, 0, 0);
		return _t;
	}

	/**
	 * Earliest first key over the non-empty series of the current zoom level. With none, unboxing
	 * null throws NullPointerException to checkBound's caller.
	 */
	private double getVisibleMin() {
		Double min = null;
		for (Integer integer : chartIndex.get(visibleIndex)) {
			if (mDataSource.get(integer).size() != 0
					&& (min == null || mDataSource.get(integer).firstKey() < min)){
				min = mDataSource.get(integer).firstKey();
			}
		}
		return min;
	}

	/**
	 * Latest last key over the same series, with the same rule for none.
	 */
	private double getVisibleMax() {
		Double max = null;
		for (Integer integer : chartIndex.get(visibleIndex)) {
			if (mDataSource.get(integer).size() != 0
					&& (max == null || mDataSource.get(integer).lastKey() > max)){
				max = mDataSource.get(integer).lastKey();
			}
		}
		return max;
	}

	/**
	 * When the window's middle is not strictly inside the current level's data, restores the last
	 * accepted window for that level; without one the window stays. The result becomes the
	 * accepted window. Data from day 1 to day 10 with the middle on day 12 snaps back.
	 */
	private void checkBound() throws Exception {
		boolean allNull = true;
		double mid = (mRenderer.getXAxisMax() + mRenderer.getXAxisMin()) / 2;
		double half_interval = (mRenderer.getXAxisMax() - mRenderer
				.getXAxisMin()) / 2;
		if (mid > getVisibleMin() && mid < getVisibleMax()) {
			allNull = false;
		}
		if (allNull) {

			if (mlastMinX[visibleIndex] != null && mlastMaxX[visibleIndex] != null) {
				mRenderer.setXAxisMin(mlastMinX[visibleIndex]);
				mRenderer.setXAxisMax(mlastMaxX[visibleIndex]);
			} else {
				mRenderer.setXAxisMin(mid - half_interval);
				mRenderer.setXAxisMax(mid + half_interval);
			}
			
		}
		mlastMinX[visibleIndex] = mRenderer.getXAxisMin();
		mlastMaxX[visibleIndex] = mRenderer.getXAxisMax();
	}

	
	/**
	 * Exact key lookup: null when x is null or no point of series index has exactly that x.
	 */
	public Double getValueAt(int index, Double x){
		if(x == null){
			return null;
		}
		return mDataSource.get(index).get((Object) x);
	}

	/**
	 * Nearest point to the window's middle, searched within an offset per zoom level: 30 min, 90
	 * min, 12 h, 84 h or half of 31 days.
	 */
	public Double getCurrentMidPoint() {
		double offset;
		
		switch(visibleIndex){
		case 0:
			offset = 30* 60 * 1000;
			break;
		case 1:
			offset = 90* 60 * 1000;
			break;
		case 2:
			offset = 12* 60 * 60 * 1000;
			break;
		case 3:
			offset = 84* 60 * 60 * 1000;
			break;
		case 4:
			offset = oneMonth / 2;
			break;
		default:
			offset = 30* 60 * 1000;
		}
		return getCurrentMidPoint(getVisibleIndex(), offset);
	}
	
	/**
	 * A null offset returns the window's middle. Otherwise, among the level's series overlapping
	 * the window, the first nearest key within offset that is neither 0 nor -1 is returned, or
	 * null when none qualifies.
	 */
	public Double getCurrentMidPoint(int index, Double offset) {
		double xMin = mRenderer.getXAxisMin();
		double xMax = mRenderer.getXAxisMax();
		double xAvg = (xMax + xMin) * 0.5;
		Double res = xAvg;

		if (offset != null) {
			// loop through the charts to get the midpoint value of all charts.
			for (Integer integer : chartIndex.get(index)) {
				XYSeries timeSeries = mTimeSeries.get(integer);
				Boolean b = (timeSeries.getMinX() <= xMax && timeSeries
						.getMaxX() >= xMin);

				if (b) {
					res = getClosestKey(xAvg, new TreeMap<Double, Double>(mDataSource.get(integer)), offset);
					if(res != 0 && res != -1){
						return res;
					}
				}
			}
			return null;
		}
		return res;
	}

	/*
	 * ******************************************************************************
	 * Methods for custom chart api
	 * ******************************************************************************
	 */
	public Double getIntersectionPoint(int index, Double buffer){
		// Line x at mCurrentLinePosition across the window. A null buffer returns that x; inside
		// the series' range, its nearest key within buffer or -1; outside, the series' only point
		// when it has exactly one, else null.
		XYSeries timeSeries = mTimeSeries.get(index);
		double xMin = mRenderer.getXAxisMin();
		double xMax = mRenderer.getXAxisMax();

		double xline = xMin + (xMax - xMin) * mCurrentLinePosition;
		Double valueAtX;
		
		if(buffer == null){
			valueAtX = xline;
		}else{
			if(xline >= timeSeries.getMinX()&& xline <= timeSeries.getMaxX()){
				valueAtX = 0.0;

				valueAtX = getClosestKey(xline, new TreeMap<Double, Double>(mDataSource.get(index)), buffer);
			}else{
				if(timeSeries.getItemCount() == 1){
					valueAtX = timeSeries.getX(0);
				}else{
					valueAtX = null;
				}
			}
		}
		return valueAtX;
		
	}
	// Line Position and Location method
	private Double getClosestKey(Double key, TreeMap<Double,Double> map, Double buffer){
		// floorEntry and ceilingEntry bracket the key; the nearer wins and ties go to the higher,
		// so keys 10 and 20 with key 15 give 20. An empty map leaves res null, and unless buffer
		// is -1 unboxing it below throws.
		Map.Entry<Double, Double> lower = map.floorEntry(key);
		Map.Entry<Double, Double> higher = map.ceilingEntry(key);
		Double res = null;

		if(lower!=null && higher != null){
			if(Math.abs(key - lower.getKey())<Math.abs(key - higher.getKey())){
				res = lower.getKey();
			}
			else{
				res = higher.getKey();
			}
		}else if(lower!=null || higher!=null){
			if(lower!=null){
				res = lower.getKey();
			}
			else{
				res = higher.getKey();

			}
		}
		// -1 marks a key farther away than the buffer
		if(buffer != -1 && Math.abs(res - key) > buffer){
			res = -1d;
		}
		return res;
	}

	/**
	 * Sets a window of 1 day, 1 week, 31 days plus 2 ms, 93 days or 366 days around the current
	 * middle for level 0–4, then refreshes; other levels keep the window. The extra 2 ms push the
	 * 31-day span past oneMonth, so updateDatasource picks level 2 rather than 1 and each level
	 * here gives the same visibleIndex.
	 */
	public void setRange(int level ){
		double _xMid = (mRenderer.getXAxisMax()+mRenderer.getXAxisMin())/2;
		switch(level){
		case 0:
			mRenderer.setXAxisMin(_xMid - oneDay / 2);
			mRenderer.setXAxisMax(_xMid + oneDay / 2);
			break;
		case 1:
			mRenderer.setXAxisMin(_xMid - oneWeek / 2);
			mRenderer.setXAxisMax(_xMid + oneWeek / 2);
			break;
		case 2:
			mRenderer.setXAxisMin(_xMid - oneMonth / 2 - 1 );
			mRenderer.setXAxisMax(_xMid + oneMonth / 2 + 1 );
			break;
		case 3:
			mRenderer.setXAxisMin(_xMid - oneMonth * 3 / 2);
			mRenderer.setXAxisMax(_xMid + oneMonth * 3 / 2);
			break;
		case 4:
			mRenderer.setXAxisMin(_xMid - oneYear / 2);
			mRenderer.setXAxisMax(_xMid + oneYear / 2);
			break;
		}
		repaint();
		updateTimeLabel();
		updateDatasource();
		try {
			// The two calls add up to two more ticks beyond each edge.
			updateVisibleTimeLabel();
			
			updateVisibleTimeLabel();
			// A picked range stands: its window becomes the accepted one for its level.
			mlastMinX[visibleIndex] = mRenderer.getXAxisMin();
			mlastMaxX[visibleIndex] = mRenderer.getXAxisMax();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (popupView != null) {
			popupView.setVisibility(GONE);
		}
		updateYAxisRange();
		updateExtralabel();
		repaint();
	}
	
	/**
	 * Maps the span to 0–4 with exclusive limits of 1 week, 31, 93 and 366 days, so each setRange
	 * window maps back to its level; _xMid holds the span.
	 */
	public int getRange(){
		double _xMax = mRenderer.getXAxisMax(); 
		double _xMin = mRenderer.getXAxisMin();
		double _xMid = _xMax - _xMin;
		
		return _xMid < oneWeek? 0: _xMid < oneMonth ? 1 : _xMid < 3 * oneMonth ? 2 : _xMid < oneYear ? 3: 4;
	}

	/**
	 * Walks up through every View ancestor and tells each ScrollView whether to leave touch events
	 * to this chart.
	 */
	private void requestDisallowParentInterceptTouchEvent(View view, Boolean flag){
	    while(view.getParent() != null && view.getParent() instanceof View){
	        if(view.getParent() instanceof ScrollView){
	            view.getParent().requestDisallowInterceptTouchEvent(flag);
	        }
	        view = (View) view.getParent();
	    }
	}
	
}
