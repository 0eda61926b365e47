/*
 * Subclass of SwipeRefreshLayout that asks a listener whether its child can still scroll up.
 * Without a listener it logs an error and answers false, so a pull can start the refresh.
 */
package it.mic.terremoto.news;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public class SwipeRefreshLayoutNotizie extends SwipeRefreshLayout {

    public interface OnChildScrollUpListener {
        boolean isChildScrollUp();
    }

    private OnChildScrollUpListener scrollUpListener;

    /**
     * This two-argument constructor allows the layout to be inflated from XML.
     */
    public SwipeRefreshLayoutNotizie(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp () {
        if (this.scrollUpListener==null)
            Log.e(SwipeRefreshLayoutNotizie.class.getSimpleName(),"listener non definito.");
        return this.scrollUpListener != null && this.scrollUpListener.isChildScrollUp();
    }

    /**
     * Must be called before the user pulls, otherwise canChildScrollUp logs an error on every
     * check.
     */
    public void setOnChildScrollUpListener(final OnChildScrollUpListener listener) {
        this.scrollUpListener = listener;
    }
}
