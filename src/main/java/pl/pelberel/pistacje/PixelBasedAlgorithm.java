/*
 * Groups stations into map clusters by their distance in screen pixels at the current camera, for
 * the map clustering library's Algorithm interface. Items live in a synchronized set that the add
 * and remove methods change and getClusters iterates while holding its lock. getClusters takes a
 * Projection from DisplayMap; without a map or projection it returns one cluster per station,
 * otherwise it assigns each station greedily to the first existing cluster whose on-screen center
 * is near enough.
 */
package pl.pelberel.pistacje;

import android.graphics.Point;
import android.os.ConditionVariable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class PixelBasedAlgorithm implements Algorithm<Station> {
    /**
     * Synchronized because the clustering library may call getClusters off the UI thread while
     * items are added or removed; iteration must still hold the set's own lock.
     */
    private final Set<Station> mItems =
            Collections.synchronizedSet(new HashSet<Station>());
    private GoogleMap mMap;

    public PixelBasedAlgorithm(GoogleMap map) {
        mMap = map;
    }

    @Override
    public void addItem(Station item) {
        mItems.add(item);
    }

    @Override
    public void addItems(Collection<Station> items) {
        mItems.addAll(items);
    }

    @Override
    public void clearItems() {
        mItems.clear();
    }

    @Override
    public void removeItem(Station item) {
        mItems.remove(item);
    }

    @Override
    public Set<? extends Cluster<Station>> getClusters(double zoom) {
        // The zoom argument is not used; grouping depends only on the projection read here.
        HashSet<StaticCluster<Station>> clusters = new HashSet<>();
        DisplayMap map = DisplayMap.getInstance();

        Projection projection = null;
        // The condition starts open when a map exists, so block returns at once; with a null map
        // nothing opens it and block waits the full second.
        ConditionVariable mapAvailable = new ConditionVariable(map != null);
        mapAvailable.block(1000);
        if (map != null) {
            // The camera as it is now: getProjection waits up to one second for the UI thread.
            projection = map.getProjection();
        }

        // Fallback: each station becomes its own cluster at its own position, so nothing is
        // merged.
        if (map == null || projection == null) {
            synchronized (mItems) {
                for (Station item : mItems) {
                    StaticCluster<Station> cluster = new StaticCluster<>(item.getPosition());
                    cluster.add(item);
                    clusters.add(cluster);
                }
            }
        } else {
            LatLngBounds bounds = projection.getVisibleRegion().latLngBounds;

            synchronized (mItems) {
                for (final Station item : mItems) {
                    LatLng position = item.location;
                    // The same projection is used for every station, so all pixel distances refer
                    // to one camera state.
                    Point point = projection.toScreenLocation(position);

                    boolean found = false;

                    // Threshold 200 is a squared distance, about 14.1 px; offsets of 10 px in x
                    // and 10 px in y give exactly 200 and start a new cluster, while 10 and 9 give
                    // 181 and join.
                    for (StaticCluster<Station> cluster : clusters) {
                        Point center = projection.toScreenLocation(cluster.getPosition());

                        // Joins the first cluster whose on-screen center is close enough
                        if (distanceSquared(center, point) < 200.0) {
                            cluster.add(item);
                            found = true;
                            break;
                        }
                    }

                    // A new cluster is centered on this station, and its center is not moved as
                    // later members join, so membership always depends on the first member's
                    // position.
                    if (!found) {
                        StaticCluster<Station> cluster = new StaticCluster<>(position);
                        cluster.add(item);
                        clusters.add(cluster);
                    }
                }
            }
        }

        return clusters;
    }

    @Override
    public Collection<Station> getItems() {
        // Returns the live synchronized set, not a copy; callers iterating it must synchronize on
        // it.
        return mItems;
    }

    private static double distanceSquared(Point a, Point b) {
        // The cast makes each multiplication run in double, so large pixel offsets cannot overflow
        // int.
        return (double) (a.x - b.x) * (a.x - b.x) + (double) (a.y - b.y) * (a.y - b.y);
    }
}
