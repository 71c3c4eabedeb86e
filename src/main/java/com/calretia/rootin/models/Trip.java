/*
 * Mutable model for one trip. It holds the trip id, line and head sign, scheduled and live
 * departures, stop names, live ratios, several flags and a list of stop ids. Fields are public and
 * also have getters and setters, so callers can write fields directly and bypass the setters. The
 * 24-argument constructor routes every value through its setter, while the no-arg constructor
 * leaves all fields null.
 */
package com.calretia.rootin.models;

import java.util.List;

public class Trip {

    /**
     * A boxed Boolean, like every flag here, so null is a third state beside true and false.
     * Unboxing a null flag throws NullPointerException.
     */
    public Boolean blink;

    public Boolean crossed;

    public Integer currentStopStatus;

    /**
     * Scheduled and live previous-day flags are stored separately, mirroring the scheduled and
     * live pairs for departure time and timestamp.
     */
    public Boolean startOnPreviousDay;
    public Boolean liveStartOnPreviousDay;

    public Integer tripId;

    public String lineName;
    public String headSignType;
    public String headSignExtra;

    public String delayError;

    public String currentStopName;
    public Integer currentStopSequence;

    public String startStopName;
    public String lastStopName;

    /**
     * The String and Long forms of a departure are independent fields. Nothing here derives one
     * from the other or checks that they agree; the same holds for the live pair.
     */
    public String departureTime;
    public Long departureTimeStamp;

    /**
     * Nullable Integers with no range enforced by this class.
     */
    public Integer liveRatio;
    public Integer livemaxRatio;

    public String liveDepartureTime;
    public Long liveDepartureTimeStamp;

    public Boolean isLive;

    public String shapeId;
    public String platformName;

    /**
     * Stored by reference: the constructor, setter and getter all share the caller's list, so
     * adding or removing ids through any of them changes what every holder sees. Null is accepted.
     */
    public List<Integer> stopIdList;

    public Trip(){}

    /**
     * Argument order differs from field order. For example, delayError comes after livemaxRatio,
     * and headSignType and headSignExtra come after shapeId. With many adjacent Strings, Integers
     * and Booleans, swapped arguments of one type compile without error.
     */
    public Trip(Boolean blink, Boolean crossed, Integer currentStopStatus, Boolean startOnPreviousDay, Boolean liveStartOnPreviousDay, Integer tripId, String lineName, String currentStopName,
                Integer currentStopSequence, String startStopName, String lastStopName,
                String departureTime, Long departureTimeStamp, Integer liveRatio, Integer livemaxRatio, String delayError, String liveDepartureTime, Long liveDepartureTimeStamp, Boolean isLive, String shapeId, String headSignType,
                String headSignExtra, String platformName, List<Integer> stopIdList){

        // Because values pass through the setters, any check placed in a setter also applies to
        // construction, but not to direct writes to the public fields.
        setBlink(blink);
        setCrossed(crossed);
        setCurrentStopStatus(currentStopStatus);
        setStartOnPreviousDay(startOnPreviousDay);
        setLiveStartOnPreviousDay(liveStartOnPreviousDay);

        setTripId(tripId);

        setLineName(lineName);
        setCurrentStopName(currentStopName);
        setCurrentStopSequence(currentStopSequence);
        setStartStopName(startStopName);
        setLastStopName(lastStopName);
        setDepartureTime(departureTime);
        setDepartureTimeStamp(departureTimeStamp);
        setLiveRatio(liveRatio);
        setLivemaxRatio(livemaxRatio);
        setDelayError(delayError);
        setLiveDepartureTime(liveDepartureTime);
        setLiveDepartureTimeStamp(liveDepartureTimeStamp);
        setIsLive(isLive);
        setShapeId(shapeId);
        setHeadSignType(headSignType);
        setHeadSignExtra(headSignExtra);
        setPlatformName(platformName);
        setStopIdList(stopIdList);
    }

    public Boolean getBlink() {
        return blink;
    }

    public Boolean getCrossed() {
        return crossed;
    }

    public String getCurrentStopName() {
        return currentStopName;
    }

    public Integer getCurrentStopSequence() {
        return currentStopSequence;
    }

    public Integer getCurrentStopStatus() {
        return currentStopStatus;
    }

    public String getDelayError() {
        return delayError;
    }

    public String getDepartureTime() {
        return departureTime;
    }

    public Long getDepartureTimeStamp() {
        return departureTimeStamp;
    }

    public String getHeadSignExtra() {
        return headSignExtra;
    }

    public String getHeadSignType() {
        return headSignType;
    }

    public Boolean getIsLive() {
        return isLive;
    }

    public String getLastStopName() {
        return lastStopName;
    }

    public String getLineName() {
        return lineName;
    }

    public String getLiveDepartureTime() {
        return liveDepartureTime;
    }

    public Long getLiveDepartureTimeStamp() {
        return liveDepartureTimeStamp;
    }

    public Integer getLiveRatio() {
        return liveRatio;
    }

    public Boolean getLiveStartOnPreviousDay() {
        return liveStartOnPreviousDay;
    }

    public Integer getLivemaxRatio() {
        return livemaxRatio;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getShapeId() {
        return shapeId;
    }

    public Boolean getStartOnPreviousDay() {
        return startOnPreviousDay;
    }

    public String getStartStopName() {
        return startStopName;
    }

    /**
     * Returns the stored list itself, so a caller can change this trip's stop ids through it.
     */
    public List<Integer> getStopIdList() {
        return stopIdList;
    }

    public Integer getTripId() {
        return tripId;
    }

    public void setBlink(Boolean blink) {
        this.blink = blink;
    }

    public void setCrossed(Boolean crossed) {
        this.crossed = crossed;
    }

    public void setCurrentStopName(String currentStopName) {
        this.currentStopName = currentStopName;
    }

    public void setCurrentStopSequence(Integer currentStopSequence) {
        this.currentStopSequence = currentStopSequence;
    }

    public void setCurrentStopStatus(Integer currentStopStatus) {
        this.currentStopStatus = currentStopStatus;
    }

    public void setDelayError(String delayError) {
        this.delayError = delayError;
    }

    public void setDepartureTime(String departureTime) {
        this.departureTime = departureTime;
    }

    public void setDepartureTimeStamp(Long departureTimeStamp) {
        this.departureTimeStamp = departureTimeStamp;
    }

    public void setHeadSignExtra(String headSignExtra) {
        this.headSignExtra = headSignExtra;
    }

    public void setHeadSignType(String headSignType) {
        this.headSignType = headSignType;
    }

    public void setIsLive(Boolean isLive) {
        this.isLive = isLive;
    }

    public void setLastStopName(String lastStopName) {
        this.lastStopName = lastStopName;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }

    public void setLiveDepartureTime(String liveDepartureTime) {
        this.liveDepartureTime = liveDepartureTime;
    }

    public void setLiveDepartureTimeStamp(Long liveDepartureTimeStamp) {
        this.liveDepartureTimeStamp = liveDepartureTimeStamp;
    }

    public void setLiveRatio(Integer liveRatio) {
        this.liveRatio = liveRatio;
    }

    public void setLiveStartOnPreviousDay(Boolean liveStartOnPreviousDay) {
        this.liveStartOnPreviousDay = liveStartOnPreviousDay;
    }

    public void setLivemaxRatio(Integer livemaxRatio) {
        this.livemaxRatio = livemaxRatio;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setShapeId(String shapeId) {
        this.shapeId = shapeId;
    }

    public void setStartOnPreviousDay(Boolean startOnPreviousDay) {
        this.startOnPreviousDay = startOnPreviousDay;
    }

    public void setStartStopName(String startStopName) {
        this.startStopName = startStopName;
    }

    public void setStopIdList(List<Integer> stopIdList) {
        this.stopIdList = stopIdList;
    }

    public void setTripId(Integer tripId) {
        this.tripId = tripId;
    }
}
