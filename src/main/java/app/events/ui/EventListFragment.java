/*
 * Shows the earthquake list in a RecyclerView inside a swipe-to-refresh layout and opens a detail
 * dialog for a tapped event. The host must be TerremotoMainActivity: it is cast in onCreate and
 * then used for searching, sorting, reporting and pending-event handling. The adapter arrives
 * later through showAdapter, and taps, openEventById and the sort row all read that adapter's
 * visibleItems. State is shared through static AppSettings fields: listSortMode is cycled here,
 * pendingEventId is cleared once a dialog is shown, and locationEnabled, deviceLocation and
 * distance are read.
 */
package app.events.ui;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;
import it.mic.terremoto.dettaglio.DettaglioEventoActivity;

import app.adapters.QuakeListAdapter;

import app.form.AppSettings;

import app.util.DisplayScale;

import app.weather.Earthquake;

import app.share.EventIntents;

public class EventListFragment extends Fragment {
    /**
     * Assigned in onCreateView; null until the view exists, which the scroll, click and onDestroy
     * paths check.
     */
    private RecyclerView eventList;
    private LinearLayoutManager layoutManager = null;
    private TerremotoMainActivity activity;
    /**
     * Public, and stays null if the layout has no swipeRefreshLayout view; nothing in this class
     * calls setRefreshing, so the host has to reach this field to stop the spinner.
     */
    public SwipeRefreshLayout refreshLayout = null;
    private ImageButton scrollTopButton = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException under any other host activity. onCreate runs before
        // onCreateView, so the field is set before the layout manager is built from it.
        this.activity = (TerremotoMainActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);

        this.eventList = rootView.findViewById(R.id.eventList);
        layoutManager = new LinearLayoutManager(activity);
        this.eventList.setLayoutManager(layoutManager);

        // Event rows open the detail dialog, the sort row cycles the sort mode
        this.eventList.addOnItemTouchListener(new RecyclerClickListener(activity, new RecyclerClickListener.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                // Rejects negative positions before they are used as an index into visibleItems,
                // where get would throw.
                if (position < 0)
                    return false;

                // The viewType field gives the row kind: 1 is an event and 2 is the sort row. Any
                // other value leaves the touch unconsumed.
                Earthquake earthquake = ((QuakeListAdapter) eventList.getAdapter()).visibleItems.get(position);
                if (earthquake.viewType == 1)
                {
                    showEventDialog(earthquake);
                    return true;
                }
                if (earthquake.viewType == 2)
                {
                    // cycleSortMode must run first so that setSortMode receives the new mode.
                    cycleSortMode();
                    // Same second argument as showAdapter passes when the adapter is first
                    // attached.
                    activity.eventsAdapter.setSortMode(AppSettings.listSortMode, false);
                    return true;
                }
                return false;
            }
        }));

        this.eventList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (eventList != null) {
                    // Only the first attached child matters: its adapter position says how far the
                    // list is scrolled.
                    View child = eventList.getChildAt(0);
                    if (child != null) {
                        int childTop = eventList.getChildAdapterPosition(child);
                        // Example: first visible row at position 2 shows the button; at 0 or 1, or
                        // at NO_POSITION (-1) during layout changes, it is hidden. scrollTopButton
                        // is assigned further down, before any scroll can arrive.
                        if (childTop > 1) {
                            scrollTopButton.setVisibility(View.VISIBLE);
                        } else {
                            scrollTopButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // The size and refresh listener are set only when the layout contains the refresh view.
        if (refreshLayout != null) {
            refreshLayout.setSize(SwipeRefreshLayout.LARGE);
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh hands the work to the host activity's search; the list
                    // changes only when a new adapter comes through showAdapter.
                    activity.searchEvents(true);
                }
            });
        }

        this.scrollTopButton = rootView.findViewById(R.id.buttonScrollTop);
        scrollTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (eventList != null)
                {
                    eventList.scrollToPosition(0);
                    scrollTopButton.setVisibility(View.GONE); //show on scroll anyway
                }
            }
        });
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView, so the host can rely on eventList existing; the flag tells it
        // whether a notification or link left an event to open.
        if (AppSettings.pendingEventId != null) {
            this.activity.showPendingEvent(true);
        } else {
            this.activity.showPendingEvent(false);
        }
    }

    // Cycles the sort mode 1 -> 2 -> 3 -> 1; mode 3 is only reachable with the location setting and deviceLocation
    private void cycleSortMode() {
        // Mode 3 needs both the location setting and a non-null deviceLocation. Without them, mode 2 wraps
        // back to 1.
        boolean hasLocation = AppSettings.locationEnabled && AppSettings.deviceLocation != null;

        if (AppSettings.listSortMode == 1) {
            AppSettings.listSortMode = 2;
        } else if (AppSettings.listSortMode == 2) {
            if (hasLocation) {
                AppSettings.listSortMode = 3;
            } else {
                AppSettings.listSortMode = 1;
            }
        } else if (AppSettings.listSortMode == 3) {
            AppSettings.listSortMode = 1;
        }
    }

    /**
     * The sort mode is applied before the adapter is attached, so the first layout is already
     * sorted. The button is hidden because a new list starts at the top and only a scroll shows it
     * again.
     */
    public void showAdapter(QuakeListAdapter adapter, int sortMode) {
        adapter.setSortMode(sortMode, false);
        eventList.setAdapter(adapter);
        this.scrollTopButton.setVisibility(View.GONE);
    }

    /**
     * Linear scan of the visible rows; only the first matching id opens a dialog, and no match
     * does nothing. showAdapter must have run first, or getAdapter returns null and the loop
     * throws.
     */
    public void openEventById(String id) {
        QuakeListAdapter adapter = (QuakeListAdapter) this.eventList.getAdapter();
        for (Earthquake earthquake : adapter.visibleItems) {
            if (earthquake.getId().equals(id))
            {
                showEventDialog(earthquake);
                break;
            }
        }
    }

    private void showEventDialog(final Earthquake quake) {
        // Builds each dialog under this fragment's monitor, so two callers (a tap and
        // openEventById) cannot interleave building it.
        synchronized(this) {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(1);
            dialog.setContentView(R.layout.layout_dettaglioterremoto_mod);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));

            CardView cardView = (CardView) dialog.findViewById(R.id.card_view);
            // Tapping anywhere on the card closes the dialog.
            cardView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            cardView.setCardBackgroundColor(quake.getColor());

            ((TextView) dialog.findViewById(R.id.textViewEventDescription)).setText(quake.getDescription());
            TextView textViewRegion = (TextView) dialog.findViewById(R.id.textViewEventRegion);
            // The region view is optional in the layout; a null or empty region hides it rather
            // than leaving a blank line.
            if (textViewRegion != null) {
                if (quake.getRegion() != null && quake.getRegion().length() != 0) {
                    textViewRegion.setText(quake.getRegion());
                    textViewRegion.setVisibility(View.VISIBLE);
                } else {
                    textViewRegion.setText("");
                    textViewRegion.setVisibility(View.GONE);
                }
            }
            ((TextView) dialog.findViewById(R.id.textViewEventPlace)).setText(quake.getPlaceName());
            TextView textViewMagnitude = (TextView) dialog.findViewById(R.id.textViewEventMagnitude);
            textViewMagnitude.setText(quake.getMagnitudeInfo().valueText);
            textViewMagnitude.setTextColor(quake.getColor());

            ((TextView) dialog.findViewById(R.id.textViewEventMagnitudeType)).setText(quake.getMagnitudeInfo().type);
            ((TextView) dialog.findViewById(R.id.textViewEventRadius)).setText(getString(R.string.event_dialog_radius, AppSettings.distance));
            TextView textViewDistance = (TextView) dialog.findViewById(R.id.textViewEventDistance);
            // The depth text goes into the view named distance, coloured by getDisplayColor, while
            // magnitude uses getColor.
            textViewDistance.setText(quake.getDepthText());
            textViewDistance.setTextColor(quake.getDisplayColor());
            ((TextView) dialog.findViewById(R.id.textViewEventDateTime)).setText(quake.getDisplayDate());

            // Example: with pixel density 2, longitude 10 and latitude 60, the factor is 1 + 0.25 =
            // 1.25. The map scrolls by 20 horizontally and by -(int)(2 × 60 × 1.25) = -150
            // vertically.
            ImageView mapView = (ImageView) dialog.findViewById(R.id.map);
            // getLatitude and getLongitude must hold numeric text. Otherwise parseDouble throws and
            // the dialog is never shown.
            double posY = Double.parseDouble(quake.getLatitude());
            // The vertical offset is scaled by (1 + (posY / 120)^2)
            mapView.scrollBy((int) (DisplayScale.getPixelDensity() * Double.parseDouble(quake.getLongitude())),
                    -((int) (DisplayScale.getPixelDensity() * posY * ((posY * posY) / 120.0d / 120.0d + 1.0d))));
            ((ImageView) dialog.findViewById(R.id.iconMag)).setImageResource(quake.getMarkerIcon());
            ((Button) dialog.findViewById(R.id.buttonNavigation)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen opens only for events with a non-empty URL; the dialog is
                    // dismissed in both cases.
                    if (!quake.getEventUrl().isEmpty())
                    { //Open the event detail screen
                        Intent intent = new Intent(activity, DettaglioEventoActivity.class);
                        // putExtra accepts the Earthquake object itself, so the type must be
                        // Serializable or Parcelable for this line to compile.
                        intent.putExtra("EVENTO", quake);
                        EventListFragment.this.startActivity(intent);
                    }
                    dialog.dismiss();
                }
            });

            ((Button) dialog.findViewById(R.id.buttonSegnala)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed before reporting so the report flow is not shown under the open
                    // dialog.
                    dialog.dismiss();
                    activity.reportEvent(quake);
                }
            });

            ((Button) dialog.findViewById(R.id.buttonCondividi)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss(); //Close dialog

                    // A SHARE analytics event carrying the event id and description is logged
                    // before the share sheet opens, including when no share intent can be built.
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, quake.getId());
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, quake.getDescription());
                    FirebaseAnalytics.getInstance(getContext()).logEvent(FirebaseAnalytics.Event.SHARE, bundle);

                    final Intent intent = EventIntents.createShareIntent(getActivity(), quake); //Condividi
                    // A null share intent falls back to a short toast; any exception from showing
                    // it, such as a detached fragment, is swallowed.
                    if (intent != null) {
                        startActivity(Intent.createChooser(intent, getString(R.string.shareTip)));
                    } else {
                        try {
                            Toast.makeText(getActivity(), "Error", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                }
            });
            dialog.show();
            // Cleared after show so a later onViewCreated reports no pending event and the same
            // event is not reopened.
            AppSettings.pendingEventId = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.eventList != null)
        {
            // Only scroll listeners are removed; the item touch listener stays attached to the
            // view.
            this.eventList.clearOnScrollListeners();
        }
    }
}
