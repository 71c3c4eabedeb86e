/*
 * Mutable holder of four nullable values: a delay string, two integer ratios and a trip fraction.
 * It is filled either by the four-argument constructor or by the no-arg constructor followed by
 * setters.
 */
package com.calretia.rootin.models;

public class LocationQueryResponse {

    private String delay;
    private Integer livemax_ratio;
    private Integer live_ratio;
    private Double trip_fraction;

    public LocationQueryResponse() {
    }

    /**
     * Arguments come in the order livemax_ratio, live_ratio, trip_fraction, delay, which differs
     * from the field order. The two Integer ratios are adjacent, so swapping them still compiles.
     */
    public LocationQueryResponse(Integer livemax_ratio, Integer live_ratio, Double trip_fraction, String delay){

        this.livemax_ratio = livemax_ratio;
        this.live_ratio = live_ratio;
        this.trip_fraction = trip_fraction;
        this.delay = delay;
    }

    public String getDelay() {
        return delay;
    }

    public Integer getLive_ratio() {
        return live_ratio;
    }

    public Integer getLivemax_ratio() {
        return livemax_ratio;
    }

    public Double getTrip_fraction() {
        return trip_fraction;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }

    public void setLive_ratio(Integer live_ratio) {
        this.live_ratio = live_ratio;
    }

    public void setLivemax_ratio(Integer livemax_ratio) {
        this.livemax_ratio = livemax_ratio;
    }

    public void setTrip_fraction(Double trip_fraction) {
        this.trip_fraction = trip_fraction;
    }
}
