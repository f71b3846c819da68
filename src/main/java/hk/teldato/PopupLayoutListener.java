/*
 * Calls the wrapped chart's updateValueLabel on every global layout pass it is registered for.
 */
package hk.teldato;

import android.view.ViewTreeObserver;

class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public void onGlobalLayout()
    {
        this.chart.updateValueLabel();
    }


    PopupLayoutListener(Chart chart)
    {
    	super();
        this.chart = chart;
    }

    final Chart chart;
}
