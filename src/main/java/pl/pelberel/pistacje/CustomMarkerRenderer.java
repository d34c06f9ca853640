package pl.pelberel.pistacje;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;

/**
 * Draws marker icons.
 *
 * Station markers show the company logo, or the logo with the minimum price
 * when a price is available for the selected fuel types.
 *
 * Cluster markers show logos of the most numerous companies in the cluster,
 * together with either the number of stations or the minimum price.
 */
public class CustomMarkerRenderer extends DefaultClusterRenderer<Station> {

    /**
     * Context used to access resources.
     */
    private final Context mContext;
    /**
     * Search service instance
     */
    private final SearchService mSearchServiceInstance;
    /**
     * Logos storage
     */
    private final CompaniesLogoManager mLogoManager;
    /**
     * Cluster manager (used to check, whether marker is a cluster marker)
     */
    private final ClusterManager<Station> mClusterManager;
    /**
     * Size of side of drawn icon. It is always spanned in both width and height
     */
    private final int mIconSize;
    /**
     * Container used to render icons
     */
    private final ImageView mIconImageView;
    /**
     * Drawable used when company logo is not available
     */
    private final Drawable unknownCompanyIcon;
    /**
     * Icon generator used to create icons from company logos
     */
    private final IconGenerator mIconGenerator;
    /**
     * Icon bitmap for unknown company when marker is selected
     */
    private final BitmapDescriptor selectedUnknownCompanyIconDescriptor;
    /**
     * Icon bitmap for unknown company when marker is not selected
     */
    private final BitmapDescriptor unknownCompanyIconDescriptor;
    /**
     * System service used to inflate icon layouts
     */
    private final LayoutInflater mLayoutInflater;
    /**
     * Cache of generated company icons for non-selected markers without price
     */
    private final SparseArray<BitmapDescriptor> mGeneratedCompanyIcons;
    /**
     * Currently chosen fuel types filter
     */
    private Station.FuelTypes mFuelTypesFilter;
    /**
     * Minimum price used during coloring stations
     */
    private BigDecimal mMinPrice = null;
    /**
     * Maximum price
     */
    private BigDecimal mMaxPrice = null;
    /**
     * Number of stations with defined price
     */
    private int mStationsWithPrice = 0;
    /**
     * Hsv table with for holding values for HSV->RGB conversion
     */
    static float[] hsv = new float[3];
    /**
     * Difference from the minimum price, within which prices are colored green.
     * It is adjusted in {@link #setMinMaxPrice(BigDecimal, BigDecimal)}.
     */
    static float coloredMaxDiff = 0.05f;
    /**
     * Cluster view builder
     */
    private final IconGenerator mClusterWithCounterIconGenerator;
    /**
     * Cluster price view builder
     */
    private final IconGenerator mClusterWithPriceIconGenerator;
    /**
     * Price icon builder
     */
    private final IconGenerator mPriceIconGenerator;
    /**
     * Group of components (logo, price) to add into IconGenerator
     */
    private final ViewGroup mPriceIconViewGroup;
    /**
     * Group of components (views) added to IconGenerator
     */
    private final ViewGroup mPriceIconContentViewGroup;
    /**
     * Group of components (logos) to add into IconGenerator
     */
    private final ViewGroup mClusterCounterIconContentViewGroup;
    /**
     * Group of components (logos, price) to add into IconGenerator
     */
    private final ViewGroup mClusterPriceIconContentViewGroup;

    /**
     * Constructor of CustomMarkerRenderer
     * @param context Application Context
     * @param map map instance that the items will be rendered into
     * @param clusterManager the ClusterManager that the renderer is created for
     */
    public CustomMarkerRenderer(Context context, GoogleMap map, ClusterManager<Station> clusterManager) {
        super(context, map, clusterManager);
        mContext = context;
        mSearchServiceInstance = SearchService.getInstance();
        mLogoManager = CompaniesLogoManager.getInstance();
        mClusterManager = clusterManager;

        mLogoManager.registerClusterRenderCallback(new CompaniesLogoManager.ClusterRenderCallback() {
            @Override
            public void run(Cluster<Station> cluster, Marker marker) {
                // Redraws only if the marker is still one of the cluster manager's cluster
                // markers; a marker removed by reclustering is left alone.
                if (mClusterManager.getClusterMarkerCollection().getMarkers().contains(marker)) {
                    if(cluster != null && marker != null) {
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(
                                generateClusterIcon(cluster)
                        ));
                    }
                }
            }
        });

        // Icon size is twice the cluster icon dimension (pxls)
        mIconSize =  context.getResources().getDimensionPixelSize(R.dimen.cluster_icon_size) * 2;
        // This single view and its generator serve every plain logo icon. makeIcon renders what
        // the view holds at that moment, so set the drawable and style just before each call.
        mIconImageView = new ImageView(context);
        mIconImageView.setLayoutParams(new ViewGroup.LayoutParams(mIconSize, mIconSize));
        mIconImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        unknownCompanyIcon = context.getResources().getDrawable(R.drawable.unknown_company);
        mIconImageView.setImageDrawable(unknownCompanyIcon);
        mIconGenerator = new IconGenerator(context);
        mIconGenerator.setContentView(mIconImageView);
        mIconGenerator.setStyle(IconGenerator.STYLE_ORANGE);
        // Both placeholder bitmaps are rendered once while the view shows the unknown-company
        // drawable: orange for selected, white for unselected.
        selectedUnknownCompanyIconDescriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon());
        mIconGenerator.setStyle(IconGenerator.STYLE_WHITE);
        unknownCompanyIconDescriptor = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon());

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mClusterWithCounterIconGenerator = new IconGenerator(context);
        mClusterCounterIconContentViewGroup = (ViewGroup) mLayoutInflater.inflate(R.layout.cluster_grid, null);
        mClusterWithCounterIconGenerator.setContentView(mClusterCounterIconContentViewGroup);
        mClusterWithPriceIconGenerator = new IconGenerator(context);
        mClusterPriceIconContentViewGroup = (ViewGroup) mLayoutInflater.inflate(R.layout.cluster_grid_with_price, null);
        mClusterWithPriceIconGenerator.setContentView(mClusterPriceIconContentViewGroup);
        mPriceIconGenerator = new IconGenerator(context);
        mPriceIconViewGroup = (ViewGroup) mLayoutInflater.inflate(R.layout.price_icon, null);
        // A separate copy of the cluster price layout. generateClusterIconWithPrice fills this
        // copy and sets it on the price cluster generator on each call.
        mPriceIconContentViewGroup = (ViewGroup) mLayoutInflater.inflate(R.layout.cluster_grid_with_price, null);
        mPriceIconGenerator.setContentView(mPriceIconViewGroup);
        mGeneratedCompanyIcons = new SparseArray<>();
        mFuelTypesFilter = new Station.FuelTypes();
    }

    /**
     * Determines, if cluster should be drawn on map
     * It is done by counting amount of points in cluster.
     * If count number is greater than 1, then it will be drawn as cluster.
     * Otherwise items will be rendered like ordinary elements.
     * @param cluster cluster which will be rendered
     * @return True if cluster will be rendered as a cluster, false otherwise.
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<Station> cluster) {
        // One station draws as a plain station marker; two or more draw as a cluster.
        return cluster.getSize() > 1;
    }

    /**
     * Called to assign new properties to items, which are non-clusters.
     * @param station element, which will be rendered
     * @param markerOptions Marker options, which items properties should be assigned to
     */
    @Override
    protected void onBeforeClusterItemRendered(Station station, MarkerOptions markerOptions) {
        // The anchor is at bottom centre, so the icon's tip marks the station. Old marker links
        // are cleared, and onClusterItemRendered sets the new marker.
        markerOptions.anchor(0.5f, 1).icon(unknownCompanyIconDescriptor);
        station.associatedMarker = null;
        station.associatedCluster = null;
        station.associatedClusterMarker = null;
    }

    /**
     * Called for non-clusters after their properties were applied.
     * @param station element, which was rendered
     * @param marker marker instance, which was created for this element
     */
    @Override
    protected void onClusterItemRendered(Station station, Marker marker) {
        station.associatedMarker = new WeakReference<>(marker);
        // The marker must exist before drawing, since drawStationMarker returns early without it.
        this.drawStationMarker(station);
    }

    /**
     * Called to assign new properties to clusters.
     * @param cluster element, which will be rendered
     * @param markerOptions Marker options, which items properties should be assigned to
     */
    @Override
    protected void onBeforeClusterRendered(Cluster<Station> cluster, MarkerOptions markerOptions) {
        // Stations inside a cluster lose their own marker and point to the cluster. The cluster
        // marker is linked in onClusterRendered.
        for (Station s : cluster.getItems()) {
            s.associatedMarker = null;
            s.associatedCluster = new WeakReference<>(cluster);
            s.associatedClusterMarker = null;
        }

        Bitmap icon = generateClusterIcon(cluster);
        markerOptions.anchor(0.5f, 1)
                .icon(BitmapDescriptorFactory.fromBitmap(icon));
    }

    /**
     * Called for clusters after their properties were applied.
     * @param cluster cluster, which was rendered
     * @param marker marker instance, which was created for this cluster
     */
    @Override
    protected void onClusterRendered(Cluster<Station> cluster, Marker marker) {
        for (Station s : cluster.getItems()) {
            s.associatedClusterMarker = new WeakReference<Marker>(marker);
        }

        // Has an effect only if building the icon registered this cluster as waiting for a logo.
        mLogoManager.assignMarkerForCluster(cluster, marker);
    }

    /**
     * Generates and assigns new icon for markers.
     * @param station station which marker images is to be updated
     */
    public void drawStationMarker(Station station) {
        if (station.associatedMarker == null) {
            return;
        }

        Marker marker = station.associatedMarker.get();
        if (marker == null) {
            return;
        }

        boolean isSelected = false;
        if (DisplayMap.getInstance().getHighlightedStation() == station) {
            isSelected = true;
        }

        // Null when the station has no price for any fuel type in the current filter; the
        // logo-only icon is drawn then.
        BigDecimal minStationPrice = station.minPrice(mFuelTypesFilter);
        BitmapDescriptor icon;

        if (minStationPrice != null) {
            mPriceIconGenerator.setStyle(isSelected ? IconGenerator.STYLE_ORANGE : IconGenerator.STYLE_WHITE);
            TextView priceView = (TextView) mPriceIconViewGroup.findViewById(R.id.price);
            priceView.setTypeface(App.priceFont);
            NumberFormat format = NumberFormat.getInstance();
            format.setCurrency(Currency.getInstance("PLN"));
            format.setMinimumFractionDigits(2);
            priceView.setTextColor(textColorForPrice(minStationPrice));
            priceView.setText(format.format(minStationPrice));

            ImageView logoView = (ImageView) mPriceIconViewGroup.findViewById(R.id.logo);

            // Returns false only when the cache already has an entry. That entry can be null after
            // a failed download, hence the placeholder fallback.
            boolean wait = mLogoManager.addCompanyToQueue(station.company_id);
            Drawable logo = unknownCompanyIcon;
            if(!wait) {
                logo = mLogoManager.logoForCompany(station.company_id);
                if(logo == null) {
                    logo = unknownCompanyIcon;
                }
            }
            logoView.setImageDrawable(logo);
            icon = BitmapDescriptorFactory.fromBitmap(mPriceIconGenerator.makeIcon());
        } else {
            // The cache holds only unselected icons. Selected icons are always rebuilt in orange.
            // The placeholder shown while a logo is pending is not cached, so a later draw tries
            // again.
            icon = mGeneratedCompanyIcons.get(station.company_id);
            if (icon == null || isSelected) {
                icon = isSelected ? selectedUnknownCompanyIconDescriptor : unknownCompanyIconDescriptor;
                boolean wait = mLogoManager.addCompanyToQueue(station.company_id);
                if(!wait) {
                    Drawable logo = mLogoManager.logoForCompany(station.company_id);
                    if (logo != null) {
                        mIconImageView.setImageDrawable(logo);
                        mIconGenerator.setStyle(isSelected ? IconGenerator.STYLE_ORANGE : IconGenerator.STYLE_WHITE);
                        icon = BitmapDescriptorFactory.fromBitmap(mIconGenerator.makeIcon());
                    }
                }
                if(!wait && !isSelected) {
                    // After a failed download the placeholder is cached for this company.
                    mGeneratedCompanyIcons.put(station.company_id, icon);
                }
            }
        }
        marker.setIcon(icon);
    }

    /**
     * Generates cluster icon based on its properties.
     * Companies are ordered by number of their stations in the cluster.
     * If any station has a price for the filtered fuel types, icon with minimum price is generated,
     * otherwise icon with number of stations.
     * @param cluster cluster, for which icon will be generated
     * @return generated icon
     */
    private Bitmap generateClusterIcon(Cluster<Station> cluster) {
        BigDecimal minPrice = null;
        for (Station station: cluster.getItems()) {
            FuelPrice sPrice;
            // The minimum is taken over every station and every filtered fuel type. It stays null
            // when no price exists, which picks the counter icon.
            if (station.fuels.size() > 0) {
                for (FuelType type: mFuelTypesFilter) {
                    sPrice = station.fuels.get(type.id);
                    if (sPrice != null &&
                            (minPrice == null || sPrice.price.compareTo(minPrice) < 0)) {
                        minPrice = sPrice.price;
                    }
                }
            }
        }

        // Counts stations per company: companies 7, 7, 3 give {7:2, 3:1}, ordered as [7, 3].
        final SparseIntArray array = new SparseIntArray();
        for (Station station : cluster.getItems()) {
            int counter = array.get(station.company_id, 0);
            array.put(station.company_id, counter + 1);
        }
        ArrayList<Integer> ordered = new ArrayList<>(array.size());
        for (int i = 0; i < array.size(); i++) {
            ordered.add(array.keyAt(i));
        }
        Collections.sort(ordered, new Comparator<Integer>() {
            @Override
            public int compare(Integer lhs, Integer rhs) {
                // Sorts by count, highest first. Ties keep SparseIntArray key order (ascending
                // id), because Collections.sort is stable.
                return array.get(rhs, 0) - array.get(lhs, 0);
            }
        });

        if (minPrice == null) {
            return generateClusterIconWithCounter(cluster, ordered);
        } else {
            return generateClusterIconWithPrice(cluster, ordered, minPrice);
        }
    }

    /**
     * Generates cluster icon, which contains number of stations in cluster,
     * minimum price of fuels (for selected filter)
     * and logos of the three most numerous companies in cluster.
     * Clusters with logos not yet available are registered for redrawing.
     *
     * @param cluster cluster, for which icons are generated
     * @param ordered sorted list of companies present in the cluster (measured by number of stations in cluster
     *                for given company).
     * @return Bitmat containing generated icon
     */
    private Bitmap generateClusterIconWithPrice(Cluster<Station> cluster, ArrayList<Integer> ordered,
                                                BigDecimal minPrice) {
        // Up to three logo slots, read as children 0 to 2 of the layout. Unused slots are made
        // INVISIBLE, not GONE, so the icon keeps its size.
        int minCount = Math.min(3, ordered.size());
        for (int i = 0; i < minCount; i++) {
            ImageView imageView = (ImageView) mPriceIconContentViewGroup.getChildAt(i);
            imageView.setVisibility(View.VISIBLE);

            int companyId = ordered.get(i);
            Drawable logo;

            boolean wait = mLogoManager.addCompanyToQueue(companyId);
            // While a logo is pending, the placeholder is shown and the cluster is redrawn each
            // second until downloads end.
            if (wait) {
                logo = unknownCompanyIcon;
                mLogoManager.addClusterToUpdate(cluster);
            } else {
                logo = mLogoManager.logoForCompany(companyId);
                if(logo == null) {
                    logo = unknownCompanyIcon;
                }
            }
            imageView.setImageDrawable(logo);

        }
        for (int i = ordered.size(); i < 3; i++) {
            ImageView imageView = (ImageView) mPriceIconContentViewGroup.getChildAt(i);
            imageView.setVisibility(View.INVISIBLE);
        }
        TextView counterLabel = (TextView) mPriceIconContentViewGroup.findViewById(R.id.cluster_counter);
        counterLabel.setText(mContext.getResources().getQuantityString(
                R.plurals.number_of_stations, cluster.getSize(), cluster.getSize()));
        TextView priceLabel = (TextView) mPriceIconContentViewGroup.findViewById(R.id.price_label);
        priceLabel.setTypeface(App.priceFont);
        NumberFormat format = NumberFormat.getInstance();
        format.setCurrency(Currency.getInstance("PLN"));
        format.setMinimumFractionDigits(2);
        priceLabel.setText(String.format(mContext.getString(R.string.cluster_icon_from), format.format(minPrice)));
        priceLabel.setTextColor(textColorForPrice(minPrice));
        priceLabel.setVisibility(View.VISIBLE);
        // The content view is set on every call.
        mClusterWithPriceIconGenerator.setContentView(mPriceIconContentViewGroup);
        return mClusterWithPriceIconGenerator.makeIcon();
    }

    /**
     * Generates cluser icon containing 4 most numerous companies logos
     * and number of stations in cluster.
     * Clusters with logos not yet available are registered for redrawing.
     * @param cluster cluster, for which icons are generated
     * @param ordered sorted list of companies present in the cluster (measured by number of stations in cluster
     *                for given company).
     * @return Bitmat containing generated icon
     */
    private Bitmap generateClusterIconWithCounter(Cluster<Station> cluster, ArrayList<Integer> ordered) {
        int count = ordered.size();
        // Up to four logo slots here; unused ones are made INVISIBLE as in the price variant.
        int minCount = Math.min(4, count);
        for (int i = 0; i < minCount; i++) {
            ImageView imageView = (ImageView) mClusterCounterIconContentViewGroup.getChildAt(i);
            imageView.setVisibility(View.VISIBLE);

            int companyId = ordered.get(i);
            Drawable logo;

            boolean wait = mLogoManager.addCompanyToQueue(companyId);
            if (wait) {
                logo = unknownCompanyIcon;
                mLogoManager.addClusterToUpdate(cluster);
            } else {
                logo = mLogoManager.logoForCompany(companyId);
                if(logo == null) {
                    logo = unknownCompanyIcon;
                }
            }
            imageView.setImageDrawable(logo);

        }
        for (int i = count; i < 4; i++) {
            ImageView imageView = (ImageView) mClusterCounterIconContentViewGroup.getChildAt(i);
            imageView.setVisibility(View.INVISIBLE);
        }
        TextView clusterCounterLabel = (TextView) mClusterCounterIconContentViewGroup.findViewById(R.id.cluster_counter);
        // Shows the number of stations, not of companies.
        clusterCounterLabel.setText(Integer.toString(cluster.getSize()));
        return mClusterWithCounterIconGenerator.makeIcon();
    }

    /**
     * Set new filter value, which will determine how price is calculated
     * @param newFilter new fuels filter
     */
    public void setFuelTypesFilter(Station.FuelTypes newFilter) {
        mFuelTypesFilter = newFilter;
    }

    /**
     * Set new minimum and maximum prices. If both are given, the range of prices
     * colored green is set to 20% of their difference.
     * @param min Minimal price
     * @param max Maximum price
     */
    public void setMinMaxPrice(BigDecimal min, BigDecimal max) {
        mMinPrice = min;
        mMaxPrice = max;
        if (min != null && max != null) {
            BigDecimal diff = max.subtract(min);
            // Example: min 5.00 and max 6.00 give 0.20, so prices up to 5.20 are green. If either
            // is null, the previous value stays (0.05 at start).
            coloredMaxDiff = (diff.floatValue() * 0.2f);
        }
    }

    /**
     * Sets number of stations with defined prices in given item set.
     * @param stations Number of stations with defined prices in set
     */
    public void setNumberOfStationsWithPrice(int stations) {
        mStationsWithPrice = stations;
    }

    /**
     * Calculate text color for price: blue without minimum price,
     * shades of green near the minimum price, black otherwise.
     *
     * @param price price to calculate colour
     * @return color of specified price
     */
    public int textColorForPrice(BigDecimal price) {
        int retval;
        if(mMinPrice == null) {
            // With no known minimum, every price is opaque blue.
            retval = Color.BLUE;
        } else {
            float priceFloat = price.subtract(mMinPrice).floatValue();
            if(priceFloat <= coloredMaxDiff) {
                hsv[0] = 87.0f;
                hsv[1] = 1.0f;
                // Hue 87 at full saturation; brightness falls from 0.8 at the minimum to 0.4 at
                // the range edge. With a range of 0.20, a price 0.10 above the minimum gets 0.6.
                // With no range (minimum equals maximum) the price is the minimum and gets 0.8.
                hsv[2] = (coloredMaxDiff > 0 ? 1.0f - (priceFloat / coloredMaxDiff) : 1.0f) * 0.4f + 0.4f;
                retval = Color.HSVToColor(hsv);
            } else {
                retval = Color.BLACK;
            }
        }
        return retval;
    }

}
