/*
 * Touch listener for a RecyclerView that feeds every intercepted event to a GestureDetector. Once
 * the detector reports a tap, the row under the touch point is handed to the callback. The
 * callback's return value decides whether the event is intercepted. No state is kept beyond the
 * listener and the detector.
 */
package app.events.ui;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns a tap on the list into onItemClick with the row under it. A tap on no row gives a null
 * view and RecyclerView.NO_POSITION.
 */
public class RecyclerClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        /**
         * @return true if the tap was consumed
         */
        boolean onItemClick(View view, int position);
    }

    private final OnItemClickListener listener;
    private final GestureDetector gestureDetector;

    public RecyclerClickListener(Context context, OnItemClickListener listener) {
        this.listener = listener;
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Only the single-tap-up callback is overridden to report the event as consumed,
                // so taps are what reach the row lookup.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        // Events the detector does not report as consumed are not intercepted, so scrolling and
        // flinging still reach the list.
        if (!gestureDetector.onTouchEvent(e)) {
            return false;
        }
        View child = rv.findChildViewUnder(e.getX(), e.getY());
        // getChildAdapterPosition may also give NO_POSITION for a row that is being removed or is
        // not yet laid out.
        int position = child != null ? rv.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;
        // When the callback returns true, the RecyclerView sends the rest of the gesture to
        // onTouchEvent below, which ignores it.
        return listener.onItemClick(child, position);
    }

    /**
     * Nothing is left to do after interception, because the click was already delivered.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
