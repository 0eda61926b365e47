/*
 * Drives a RecyclerView of Earthquake items in which each item's viewType selects a header, ad or
 * detail row. allItems keeps everything; applyQuery, run first from the constructor with
 * TerremotoMainActivity.searchQuery, rebuilds visibleItems by case-insensitive matching on
 * description and region and then hands it to setSortMode, which drops ad rows, sorts, picks the
 * header sort icon and notifies the view. getFilter offers a second path that swaps visibleItems
 * from a background filter without re-sorting. onBindViewHolder reads the static AppSettings flags
 * at bind time, so a change to them shows only once rows are bound again.
 */
package app.adapters;

import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ads.AdError;
import app.ads.AdLoadListener;
import app.ads.AdLoader;
import app.ads.AdTargeting;
import app.form.AnimationFactory;
import app.form.AppSettings;
import app.util.DisplayScale;
import app.weather.Earthquake;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import it.mic.terremoto.R;
import it.mic.terremoto.TerremotoMainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ListIterator;
import java.util.Locale;

/**
 * RecyclerView adapter over the items by their viewType: 2 is a header row, 3 is a native ad
 * row, and any other value is a detail row. visibleItems is the filtered and sorted subset of
 * allItems that is shown.
 */
public class QuakeListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

    /**
     * Holder for header rows (view type 2); it caches the three views that onBindViewHolder fills.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public ImageView icon;
        public TextView title;
        public TextView subtitle;

        public SimpleViewHolder(View v, final QuakeListAdapter adapter) {

            super(v);

            // init
            icon = v.findViewById(R.id.list_icon);
            title = v.findViewById(R.id.list_title);
            subtitle = v.findViewById(R.id.list_subtitle);
        }
    }

    /**
     * Holder for detail rows; it looks up each view once so binding avoids repeated searches.
     * Several field names differ from their view ids, and onBindViewHolder, not the name, decides
     * what each shows.
     */
    public static class DetailViewHolder extends RecyclerView.ViewHolder {

        public ImageView primaryIcon;
        public ImageView secondaryIcon;
        public TextView titleText;
        public TextView subtitleText;
        public TextView dateText;
        public TextView valueText;
        public TextView placeText;
        public ImageView statusIconOn;
        public ImageView statusIconOff;
        public LinearLayout extraRow;
        public TextView labelText;
        public TextView magnitudeText;
        public TextView regionText;
        public TextView depthText;
        public TextView detailText;
        public ImageView mapIcon;
        public ImageView markerIcon;

        public DetailViewHolder(View v, final QuakeListAdapter adapter) {

            super(v);

            // init
            primaryIcon = v.findViewById(R.id.iconView);
            secondaryIcon = v.findViewById(R.id.iconViewRegion);
            titleText = v.findViewById(R.id.headingText);
            subtitleText = v.findViewById(R.id.headingRegionText);
            dateText = v.findViewById(R.id.dateText);
            valueText = v.findViewById(R.id.magnitudeText);
            placeText = v.findViewById(R.id.magnitudePlaceText);
            statusIconOn = v.findViewById(R.id.iconFlagOn);
            statusIconOff = v.findViewById(R.id.iconFlagOff);
            extraRow = v.findViewById(R.id.alarmFullText);
            labelText = v.findViewById(R.id.labelDetailText);
            // Takes R.id.valueDetailText; onBindViewHolder writes the distance from getDistanceKm
            // here.
            magnitudeText = v.findViewById(R.id.valueDetailText);
            // onBindViewHolder sets this to AppSettings.distanceUnit, shown next to depthText.
            regionText = v.findViewById(R.id.regionText);
            depthText = v.findViewById(R.id.depthText);
            detailText = v.findViewById(R.id.detailText);
            mapIcon = v.findViewById(R.id.imageMap);
            markerIcon = v.findViewById(R.id.imageEqMarker);
        }
    }

    /**
     * Holder for ad rows (view type 3). Each construction builds a loader and sends a request, so
     * every ad holder the RecyclerView creates starts its own load.
     */
    public static class AdViewHolder extends RecyclerView.ViewHolder {

        public AdViewHolder(View v, final QuakeListAdapter adapter) {

            super(v);

            // init
            final NativeAdView adView = v.findViewById(R.id.native_ad_view);
            // The ad view stays hidden until onAdLoaded shows it; a failed load or a skipped
            // request leaves it hidden.
            adView.setVisibility(View.GONE);
            final TemplateView templateView = v.findViewById(R.id.ad_template);

            AdLoader adLoader = new AdLoader.AdLoaderBuilder(v.getContext(), "ca-app-pub-0000000000000000/0000000000")
                    .forNativeAd(new NativeAd.OnNativeAdLoadedListener() {

                        @Override
                        public void onNativeAdLoaded(NativeAd ad) {
                            templateView.setNativeAd(ad);

                            // The adapter keeps only the latest loaded ad, so a later load from
                            // another holder replaces it.
                            adapter.nativeAd = ad;
                        }
                    })
                    .withAdListener(new AdLoadListener() {

                        @Override
                        public void onAdFailedToLoad(AdError adError) {
                            adView.setVisibility(View.GONE);

                            Log.e("AD", "onAdFailedToLoad(): " + adError.getMessage());
                        }

                        @Override
                        public void onAdLoaded() {
                            adView.setVisibility(View.VISIBLE);

                            Log.d("AD", "onAdLoaded()");
                        }
                    })
                    .build();

            AdTargeting adRequest = TerremotoMainActivity.adTargeting;

            // No request is sent while the activity has no targeting object.
            if (adRequest != null) {
               adLoader.loadAd(adRequest);
            }
        }
    }

    // live data
    public NativeAd nativeAd = null;

    /**
     * Full data set as given to the constructor; neither filtering path removes anything from it.
     */
    private ArrayList<Earthquake> allItems = null;
    /**
     * Rows actually shown; getItemCount, getItemViewType and onBindViewHolder index it by adapter
     * position.
     */
    public ArrayList<Earthquake> visibleItems = new ArrayList<Earthquake>();
    private Filter filter = null;

    // sort mode: 1 date, 2 magnitude, 3 distance
    private int sortMode = 1;
    // filter
    private String query = null;
    // sort image
    private int sortIconRes = R.drawable.sort;

    /**
     * If TerremotoMainActivity.searchQuery is null, applyQuery returns at once and the list starts
     * empty.
     */
    public QuakeListAdapter(ArrayList<Earthquake> allItems) {

        this.allItems = allItems;

        applyQuery(TerremotoMainActivity.searchQuery);
    }

    /**
     * A null query is ignored. The first empty query refills visibleItems in allItems order and
     * returns before sorting. Any other query, a repeated one included, filters, then re-sorts
     * with the current mode.
     */
    public void applyQuery(String query) {

        if (visibleItems == null || query == null)
            return;

        // A null query returns before this point, so the previous rows stay; any other query
        // rebuilds the list from allItems.
        visibleItems.clear();

        if (this.query == null) {
            if (query.equals("")) {
                this.query = query;
                visibleItems.addAll(allItems);

                return;
            }
        }

        this.query = query;

        // no filtering
        if (query.length() == 0) {
            visibleItems.addAll(allItems);

            setSortMode(sortMode, true);
        }
        else {
            for (Earthquake quake : allItems) {
                // Example: query "Rom" matches a description "ROMA" once both are lowercased in
                // the default locale. getDescription() is lowercased without a null check, while a
                // null region is simply skipped.
                if (quake.getDescription().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())) ||
                        (quake.getRegion() != null && quake.getRegion().toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault())))) {
                    visibleItems.add(quake);
                }
            }

            setSortMode(sortMode, true);
        }
    }

    /**
     * Returns early only when the mode is unchanged and no refresh is forced; otherwise it sets
     * the icon, strips ad rows, sorts visibleItems in place and notifies.
     */
    public synchronized void setSortMode(final int mode, boolean forceRefresh) {

        if (sortMode == mode && !forceRefresh)
            return;

        sortMode = mode;

        // Any mode outside 1 to 3 gets the plain icon, and the comparator below returns 0 for
        // every pair, so the stable Collections.sort keeps the current order.
        switch (sortMode) {
            case 1:
                sortIconRes = R.drawable.sort;

                break;

            case 2:
                sortIconRes = R.drawable.sort_desc;

                break;

            case 3:
                sortIconRes = R.drawable.sort_list;

                break;

            default:
                sortIconRes = R.drawable.sort;

                break;
        }

        // remove ads
        for (ListIterator<Earthquake> iterator = visibleItems.listIterator(); iterator.hasNext(); ) {
            // Ad rows (view type 3) are dropped before sorting, so they never take part in the
            // comparison.
            if (iterator.next().viewType == 3) {
                iterator.remove();
            }
        }

        final int sort = mode;

        Collections.sort(visibleItems, new Comparator<Earthquake>() {

            @Override
            public int compare(Earthquake o1, Earthquake o2) {

                int i = 0;
                String s1, s2;

                if (sort == 1) {
                    // Detail rows (view type 1) use their compact date; other rows get "99"
                    // appended so they sort above details sharing their prefix. Example: a header
                    // key "A" and a detail key "A05" become "A99" and "A05", and the descending
                    // compare below places the header first.
                    s1 = (o1.viewType == 1) ? o1.getDateCompact() : o1.getDateCompact() + "99";
                    s2 = (o2.viewType == 1) ? o2.getDateCompact() : o2.getDateCompact() + "99";

                    i = s2.compareToIgnoreCase(s1);
                }
                else if (sort == 2) {
                    // Detail rows use the first eight characters of the compact date followed by
                    // the magnitude value as text, so within one day the greater text comes first;
                    // the compact date needs at least eight characters or substring throws.
                    s1 = (o1.viewType == 1) ? o1.getDateCompact().substring(0, 8) + o1.getMagnitudeInfo().value : o1.getDateCompact() + "99";
                    s2 = (o2.viewType == 1) ? o2.getDateCompact().substring(0, 8) + o2.getMagnitudeInfo().value : o2.getDateCompact() + "99";

                    i = s2.compareToIgnoreCase(s1);
                }
                else if (sort == 3) {
                    // In this mode headers keep their full compact date with no suffix, while
                    // detail rows are cut to the eight-character prefix.
                    s1 = (o1.viewType == 1) ? o1.getDateCompact().substring(0, 8) : o1.getDateCompact();
                    s2 = (o2.viewType == 1) ? o2.getDateCompact().substring(0, 8) : o2.getDateCompact();

                    // Different keys sort descending, as in the other modes.
                    if (!s1.equals(s2)) {
                        i = s2.compareToIgnoreCase(s1);
                    }
                    else {
                        if (o1.viewType == 1) {
                            // The distance is zero-padded to six digits so text order matches
                            // number order for values from 0 to 999999: 42 becomes "000042" and
                            // 150 becomes "000150".
                            s1 = s1 + String.format(Locale.US, "%06d", o1.getDistanceKm());
                        }

                        if (o2.viewType == 1) {
                            s2 = s2 + String.format(Locale.US, "%06d", o2.getDistanceKm());
                        }

                        // Equal prefixes compare ascending, so within a day the nearer quake is
                        // listed first.
                        i = s1.compareToIgnoreCase(s2);
                    }
                }

                return i;
            }
        });

        // The whole list is notified, since sorting can move any row.
        notifyDataSetChanged();
    }

    @Override
    public Filter getFilter() {

        // The filter is created once and cached in the field.
        if (filter != null)
            return filter;

        return filter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {

                FilterResults results = new FilterResults();

                // This path lowercases under Locale.ITALY, whereas applyQuery uses the default
                // locale, so the two paths lowercase under different locales.
                if (constraint != null && constraint.length() != 0) {
                    ArrayList<Earthquake> filteredItems = new ArrayList<Earthquake>();

                    for (Earthquake quake : allItems) {
                        if (quake.getDescription().toLowerCase(Locale.ITALY).contains(constraint.toString().toLowerCase(Locale.ITALY)) || (quake.getRegion() != null && quake.getRegion().toLowerCase(Locale.ITALY).contains(constraint.toString().toLowerCase(Locale.ITALY)))) {
                            filteredItems.add(quake);
                        }
                    }

                    results.values = filteredItems;
                    results.count = filteredItems.size();
                }
                else {
                    // An empty or null constraint returns allItems itself; publishResults copies
                    // it into visibleItems, so clearing visibleItems leaves allItems untouched.
                    results.values = allItems;
                    results.count = allItems.size();
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {

                // The result replaces visibleItems as is: unlike applyQuery, it is not re-sorted
                // and ad rows are not removed.
                visibleItems.clear();
                visibleItems.addAll((ArrayList<Earthquake>) results.values);

                notifyDataSetChanged();
            }
        };
    }

    @Override
    public int getItemCount() {

        return visibleItems.size();
    }

    @Override
    public int getItemViewType(int position) {

        // The value picks the holder class in onCreateViewHolder, and the casts in
        // onBindViewHolder rely on that same value.
        return visibleItems.get(position).viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

        // get item
        final Earthquake item = visibleItems.get(position);

        // Header rows show the current sort icon, animated through AnimationFactory for modes 2
        // and 3 and left still for mode 1 or an unknown mode.
        if (holder.getItemViewType() == 2) {
            // bind title
            ((SimpleViewHolder)holder).icon.setImageResource(sortIconRes);

            if (sortIconRes != R.drawable.sort) {
                ((SimpleViewHolder)holder).icon.startAnimation(AnimationFactory.create());
            }
            else {
                ((SimpleViewHolder)holder).icon.clearAnimation();
            }

            ((SimpleViewHolder)holder).title.setText(item.getDate());
            ((SimpleViewHolder)holder).subtitle.setText(item.getMagnitudeInfo().valueText);
            ((SimpleViewHolder)holder).subtitle.setTextColor(Earthquake.getColorForMagnitude(item.getMagnitudeInfo().value));
        }
        else if (holder.getItemViewType() != 3) {
            ((DetailViewHolder)holder).titleText.setText(item.getDescription());

            // findViewById returns null when the inflated layout lacks the id, so this view is
            // optional.
            if (((DetailViewHolder)holder).subtitleText != null) {
                if (item.getRegion() != null && item.getRegion().length() != 0) {
                    ((DetailViewHolder) holder).subtitleText.setText(item.getRegion());
                    ((DetailViewHolder) holder).subtitleText.setVisibility(View.VISIBLE);
                }
                else {
                    ((DetailViewHolder) holder).subtitleText.setText("");
                    ((DetailViewHolder) holder).subtitleText.setVisibility(View.GONE);
                }
            }

            ((DetailViewHolder)holder).dateText.setText(item.getDisplayDate());
            ((DetailViewHolder) holder).valueText.setText(item.getMagnitudeInfo().valueText + " ");
            ((DetailViewHolder) holder).valueText.setTextColor(Earthquake.getColorForMagnitude(item.getMagnitudeInfo().value));

            // Distance shows only when location is on and known. Example: 85 is drawn red, while
            // 100 or more is black.
            if (AppSettings.locationEnabled && AppSettings.deviceLocation != null) {
                ((DetailViewHolder)holder).labelText.setText(AppSettings.distanceUnit);
                ((DetailViewHolder)holder).magnitudeText.setText(String.valueOf(item.getDistanceKm()));

                if (item.getDistanceKm()<100)
                    ((DetailViewHolder)holder).magnitudeText.setTextColor(Color.parseColor("#C90303"));
                else
                    ((DetailViewHolder)holder).magnitudeText.setTextColor(Color.BLACK);

                ((DetailViewHolder)holder).extraRow.setVisibility(View.VISIBLE);
            }
            else {
                ((DetailViewHolder)holder).magnitudeText.setText("");
                ((DetailViewHolder)holder).extraRow.setVisibility(View.GONE);
            }

            // place
            ((DetailViewHolder)holder).placeText.setText(item.getMagnitudeInfo().type);

            // getMode() must not be null, because a switch on a null String throws
            // NullPointerException. "a" shows the on icon, "m" shows the off icon, and anything
            // else hides both.
            switch (item.getMode()) {
                case "a":
                    ((DetailViewHolder) holder).statusIconOn.setVisibility(View.VISIBLE);
                    ((DetailViewHolder)holder).statusIconOff.setVisibility(View.GONE);

                    break;
                case "m":
                    ((DetailViewHolder) holder).statusIconOn.setVisibility(View.GONE);
                    ((DetailViewHolder)holder).statusIconOff.setVisibility(View.VISIBLE);

                    break;
                default:
                    ((DetailViewHolder) holder).statusIconOn.setVisibility(View.GONE);
                    ((DetailViewHolder)holder).statusIconOff.setVisibility(View.GONE);

                    break;
            }
                    
            // depth
            ((DetailViewHolder)holder).regionText.setText(AppSettings.distanceUnit);
            ((DetailViewHolder)holder).depthText.setText(item.getDepthText());
            ((DetailViewHolder)holder).depthText.setTextColor(item.getDisplayColor());
            ((DetailViewHolder)holder).detailText.setText(item.getPlaceName());

            // image
            if (!AppSettings.showFlags || item.getFlagResId() == 0) {
                ((DetailViewHolder)holder).primaryIcon.setVisibility(View.GONE);
                ((DetailViewHolder)holder).secondaryIcon.setVisibility(View.GONE);
            }
            else {
                // image
                ((DetailViewHolder)holder).primaryIcon.setImageResource(item.getFlagResId());
                ((DetailViewHolder)holder).primaryIcon.setVisibility(View.VISIBLE);

                // The region icon is shown only alongside a flag; with flags off or a flag id of 0
                // both icons are hidden.
                if (item.getRegionResId() != 0) {
                    ((DetailViewHolder) holder).secondaryIcon.setImageResource(item.getRegionResId());
                    ((DetailViewHolder) holder).secondaryIcon.setVisibility(View.VISIBLE);
                }
                else {
                    ((DetailViewHolder)holder).secondaryIcon.setVisibility(View.GONE);
                }
            }

            // With images off the map and marker views are hidden and no coordinates are parsed.
            if (!AppSettings.showImages) {
                // map
                ((DetailViewHolder)holder).mapIcon.setVisibility(View.GONE);
                ((DetailViewHolder)holder).markerIcon.setVisibility(View.GONE);
            }
            else {
                // scroll the map to the position
                ((DetailViewHolder)holder).mapIcon.setImageResource(R.drawable.mappa);
                // getLatitude() and getLongitude() must hold decimal text. Non-numeric text throws
                // NumberFormatException.
                double mapPosLat = Double.parseDouble(item.getLatitude());
                double displayScale = DisplayScale.getPixelDensity();
                double mapPosLng = Double.parseDouble(item.getLongitude());
                // The vertical offset grows faster than latitude: density × lat × (lat²/14400 +
                // 1). Example: density 2 and latitude 60 give 2 × 60 × 1.25 = 150, scrolled as
                // -150; longitude 12 gives x = 24.
                int mapPosY = (int) (DisplayScale.getPixelDensity() * mapPosLat * (mapPosLat * mapPosLat / 120 / 120 + 1));
                ((DetailViewHolder)holder).mapIcon.scrollTo((int) (displayScale * mapPosLng), -mapPosY);

                // marker
                ((DetailViewHolder)holder).markerIcon.setImageResource(item.getMarkerIcon());

                // visibility
                ((DetailViewHolder)holder).mapIcon.setVisibility(View.VISIBLE);
                ((DetailViewHolder)holder).markerIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Ad rows send their ad request in the holder constructor, so a load starts whenever a new ad
     * holder is created rather than each time one is bound.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // headers
        if (viewType == 2) {
            // inflate a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_header, parent, false);

            return new SimpleViewHolder(v, this);
        }
        else if (viewType == 3) {
            // inflate a new view
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.native_admob_view, parent, false);

            return new AdViewHolder(v, this);
        }

        // inflate a new view
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_detail, parent, false);

        return new DetailViewHolder(v, this);
    }
}
