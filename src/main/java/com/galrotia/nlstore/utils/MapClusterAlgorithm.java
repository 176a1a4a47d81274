/*
 * Groups map markers into clusters for the maps-utils cluster manager. Items live in one ordered
 * list that the add, remove and update methods change, and getClusters rebuilds every cluster from
 * that list on each call, using a radius that halves with each zoom level. MyCluster keeps its
 * members in a hash set and caches their average position, clearing the cache whenever its
 * membership changes.
 */
package com.galrotia.nlstore.utils;

import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.AbstractAlgorithm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Greedy clustering: each item in list order not yet taken starts a cluster and takes later items
 * within a zoom-dependent distance of that cluster's current centroid.
 */
public class MapClusterAlgorithm extends AbstractAlgorithm<ClusterItem> {
    private static final String LOG_TAG = "MAP_CLUSTER_ALG";

    /**
     * Members are held in a HashSet, so items equal under equals count once; the clusters
     * themselves compare by identity.
     */
    private static class MyCluster implements Cluster<ClusterItem> {
        private final HashSet<ClusterItem> cluster_list = new HashSet<>();
        private LatLng cache_position; // may be null

        public MyCluster(@NonNull ClusterItem clusterItem) {
            cluster_list.add(clusterItem);
        }

        @Override
        public LatLng getPosition() {
            // The centroid is the plain mean of latitudes and longitudes, cached until add or
            // remove clears it; an empty set yields (0, 0).
            if (cache_position != null)
                return cache_position;
            double lat = 0, lng = 0;
            if (!cluster_list.isEmpty()) {
                for (ClusterItem item: cluster_list) {
                    LatLng latLng = item.getPosition();
                    lat += latLng.latitude;
                    lng += latLng.longitude;
                }
                lat /= cluster_list.size();
                lng /= cluster_list.size();
            }
            cache_position = new LatLng(lat, lng);
            return cache_position;
        }

        @Override
        public int getSize() {
            return cluster_list.size();
        }

        @NonNull
        @Override
        public Collection<ClusterItem> getItems() {
            return cluster_list;
        }

        public void add(@NonNull ClusterItem clusterItem) {
            cache_position = null;
            cluster_list.add(clusterItem);
        }

        public boolean contains(@NonNull ClusterItem clusterItem) {
            return cluster_list.contains(clusterItem);
        }

        public boolean remove(@NonNull ClusterItem clusterItem) {
            cache_position = null;
            return cluster_list.remove(clusterItem);
        }

        /**
         * Straight-line distance in metres from the current centroid to the item, computed by
         * Location.distanceTo on two temporary Location objects filled in by instance
         * initializers.
         */
        public float distance(@NonNull ClusterItem clusterItem) {
            final LatLng latLng_c = getPosition();
            final LatLng latLng_i = clusterItem.getPosition();
            return new Location("") {{
                setLatitude(latLng_c.latitude);
                setLongitude(latLng_c.longitude);
            }}.distanceTo(new Location("") {{
                setLatitude(latLng_i.latitude);
                setLongitude(latLng_i.longitude);
            }});
        }
    }

    /**
     * Order matters, because it decides which item seeds each cluster in getClusters.
     */
    private final ArrayList<ClusterItem> items = new ArrayList<>();

    @Override
    public boolean addItem(ClusterItem clusterItem) {
        items.add(clusterItem);
        return true;
    }

    @Override
    public boolean addItems(Collection<ClusterItem> collection) {
        items.addAll(collection);
        return true;
    }

    @Override
    public void clearItems() {
        items.clear();
    }

    @Override
    public boolean removeItem(ClusterItem clusterItem) {
        return items.remove(clusterItem);
    }

    @Override
    public boolean updateItem(ClusterItem clusterItem) {
        // Removing and then adding moves the item to the end of the list, which can change which
        // cluster it joins; an item that was not present is not added, and false is returned.
        boolean result = removeItem(clusterItem);
        if (result)
            result = addItem(clusterItem);
        return result;
    }

    @Override
    public boolean removeItems(Collection<ClusterItem> collection) {
        return items.removeAll(collection);
    }

    @Override
    public Set<? extends Cluster<ClusterItem>> getClusters(float v) {
        // Radius in metres halves per zoom step: zoom 10 gives 5,000,000 / 1024 ≈ 4883 m, and zoom
        // 15 gives about 153 m.
        final float distance = (float) (5000000.0 / Math.pow(2.0, v));
        Log.d(LOG_TAG, "zoom=" + v + " distance=" + distance);
        // find distance between items
        HashSet<MyCluster> clusterHashSet = new HashSet<>();
        // An item already absorbed by an earlier cluster does not start its own cluster.
        for (int i = 0; i < items.size(); i++) {
            // Checks every earlier cluster even after a hit; the outcome is the same as stopping
            // at the first match.
            boolean taken = false;
            for (MyCluster cluster: clusterHashSet)
                taken |= cluster.contains(items.get(i));
            if (taken)
                continue;
            // create cluster
            MyCluster my_cluster = new MyCluster(items.get(i));
            // search similar items
            for (int j = i + 1; j < items.size(); j++) {
                // Each item is measured against the centroid as it stands after the earlier
                // additions, so every accepted item moves the reference point for the items after
                // it.
                ClusterItem clusterItem = items.get(j);
                // calc distance between item_i and item_j
                if (my_cluster.distance(clusterItem) > distance)
                    continue;
                // check item_j may be already contains in other cluster
                boolean doAdd = true;
                // Skips items an earlier cluster has already taken; items already in this cluster
                // need no check because the set ignores repeats.
                for (MyCluster cluster: clusterHashSet) {
                    if (cluster.contains(clusterItem)) {
                        doAdd = false;
                        break;
                    }
                }
                if (doAdd) {
                    my_cluster.add(clusterItem);
                }
            }
            // Each pass that is not skipped adds exactly one cluster, so the count equals the
            // number of seed items.
            clusterHashSet.add(my_cluster);
        }
        Log.d(LOG_TAG, "cluster count = " + clusterHashSet.size());
        return clusterHashSet;
    }

    @Override
    public Collection<ClusterItem> getItems() {
        // Returns the live list, so changes made by the caller affect later clustering.
        return items;
    }

    @Override
    public void setMaxDistanceBetweenClusteredItems(int i) {}

    @Override
    public int getMaxDistanceBetweenClusteredItems() {
        return 0;
    }
}
