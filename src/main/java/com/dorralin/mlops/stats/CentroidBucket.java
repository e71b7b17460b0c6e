package com.dorralin.mlops.stats;

public class CentroidBucket {

    private final double centroid;
    private final long count;

    public CentroidBucket(double centroid, long count) {
        this.centroid = centroid;
        this.count = count;
    }

    public double getCentroid() {
        return centroid;
    }

    public long getCount() {
        return count;
    }
}
