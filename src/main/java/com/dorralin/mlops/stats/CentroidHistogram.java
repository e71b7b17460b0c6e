package com.dorralin.mlops.stats;

import java.util.ArrayList;
import java.util.List;

import tech.tablesaw.api.DoubleColumn;

/**
 * A streaming histogram of at most maxBins buckets, kept in centroid order. When a new bucket
 * makes one too many, the two adjacent buckets with the nearest centroids merge into one.
 */
public class CentroidHistogram {

    private final int maxBins;
    private final List<CentroidBucket> buckets = new ArrayList<>();

    public CentroidHistogram(int maxBins) {
        this.maxBins = maxBins;
    }

    public void push(DoubleColumn column) {
        for (double value : column) {
            add(new CentroidBucket(value, 1));
        }
    }

    /**
     * Returns a new histogram holding the buckets of both, shrunk to this one's maxBins.
     */
    public CentroidHistogram merge(CentroidHistogram other) {
        CentroidHistogram merged = new CentroidHistogram(maxBins);
        buckets.forEach(merged::add);
        other.buckets.forEach(merged::add);
        return merged;
    }

    public List<CentroidBucket> getBucketList() {
        return buckets;
    }

    private void add(CentroidBucket bucket) {
        int index = 0;
        while (index < buckets.size() && buckets.get(index).getCentroid() <= bucket.getCentroid()) {
            index++;
        }
        buckets.add(index, bucket);

        while (buckets.size() > maxBins) {
            int nearest = 0;
            for (int i = 1; i < buckets.size() - 1; i++) {
                if (gap(i) < gap(nearest)) {
                    nearest = i;
                }
            }
            CentroidBucket left = buckets.get(nearest);
            CentroidBucket right = buckets.remove(nearest + 1);
            long count = left.getCount() + right.getCount();
            double centroid = (left.getCentroid() * left.getCount()
                    + right.getCentroid() * right.getCount()) / count;
            buckets.set(nearest, new CentroidBucket(centroid, count));
        }
    }

    private double gap(int index) {
        return buckets.get(index + 1).getCentroid() - buckets.get(index).getCentroid();
    }
}
