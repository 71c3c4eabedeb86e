/*
 * Mutable record of one stop on a trip. It holds a scheduled departure and a live departure, each
 * as a string plus a Long timestamp and a previous-day flag. It also holds the stop, its platform
 * name and side, sequence, status, id and trip fraction. Every field is a boxed type or reference,
 * so any of them can be null, and the no-arg constructor leaves all of them null.
 */
package com.calretia.rootin.models;

public class StopTime {

    private Integer status;

    private String platform_side;

    private Boolean starts_on_previous_day;
    private Boolean live_starts_on_previous_day;

    /**
     * Held by reference: the constructor, setStop and getStop all pass the same Stop object, so a
     * change made to it through one holder is seen by every other.
     */
    private Stop stop;

    private String platform_name;

    private Integer stop_sequence;

    /**
     * The live string and timestamp are separate fields, and no code keeps them in step, so one
     * can be set while the other is null or disagrees. The same holds for departure_time and
     * departure_timestamp.
     */
    private String live_departure_time;
    private Long live_departure_timestamp;

    private Integer id;

    private String departure_time;
    private Long departure_timestamp;

    private Double trip_fraction;

    public StopTime(){}

    /**
     * Thirteen positional arguments, in an order different from the fields. Several Strings,
     * Booleans, Integers and Longs sit close together, so swapping two of the same type compiles
     * without error.
     */
    public StopTime(Integer status, String platform_side, Boolean starts_on_previous_day, Boolean live_starts_on_previous_day, Stop stop,
                    String platform_name, Integer stop_sequence, String live_departure_time,
                    Long live_departure_timestamp, Integer id,
                    String departure_time, Long departure_timestamp, Double trip_fraction){

        this.status = status;

        this.platform_side = platform_side;
        this.starts_on_previous_day = starts_on_previous_day;
        this.live_starts_on_previous_day = live_starts_on_previous_day;

        this.stop = stop;

        this.platform_name = platform_name;

        this.stop_sequence = stop_sequence;

        this.live_departure_time = live_departure_time;
        this.live_departure_timestamp = live_departure_timestamp;

        this.id = id;

        this.departure_time = departure_time;
        this.departure_timestamp = departure_timestamp;

        this.trip_fraction = trip_fraction;

    }

    public String getDeparture_time() {
        return departure_time;
    }

    public Long getDeparture_timestamp() {
        return departure_timestamp;
    }

    public Integer getId() {
        return id;
    }

    public String getLive_departure_time() {
        return live_departure_time;
    }

    public Long getLive_departure_timestamp() {
        return live_departure_timestamp;
    }

    /**
     * Returns the boxed value. Assigning it to a boolean unboxes it and throws
     * NullPointerException if it was never set; the same applies to getStarts_on_previous_day.
     */
    public Boolean getLive_starts_on_previous_day() {
        return live_starts_on_previous_day;
    }

    public String getPlatform_name() {
        return platform_name;
    }

    public String getPlatform_side() {
        return platform_side;
    }

    public Boolean getStarts_on_previous_day() {
        return starts_on_previous_day;
    }

    public Integer getStatus() {
        return status;
    }

    public Stop getStop() {
        return stop;
    }

    public Integer getStop_sequence() {
        return stop_sequence;
    }

    public Double getTrip_fraction() {
        return trip_fraction;
    }

    public void setDeparture_time(String departure_time) {
        this.departure_time = departure_time;
    }

    public void setDeparture_timestamp(Long departure_timestamp) {
        this.departure_timestamp = departure_timestamp;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setLive_departure_time(String live_departure_time) {
        this.live_departure_time = live_departure_time;
    }

    public void setLive_departure_timestamp(Long live_departure_timestamp) {
        this.live_departure_timestamp = live_departure_timestamp;
    }

    public void setLive_starts_on_previous_day(Boolean live_starts_on_previous_day) {
        this.live_starts_on_previous_day = live_starts_on_previous_day;
    }

    public void setPlatform_name(String platform_name) {
        this.platform_name = platform_name;
    }

    public void setPlatform_side(String platform_side) {
        this.platform_side = platform_side;
    }

    public void setStarts_on_previous_day(Boolean starts_on_previous_day) {
        this.starts_on_previous_day = starts_on_previous_day;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public void setStop_sequence(Integer stop_sequence) {
        this.stop_sequence = stop_sequence;
    }

    public void setTrip_fraction(Double trip_fraction) {
        this.trip_fraction = trip_fraction;
    }
}
