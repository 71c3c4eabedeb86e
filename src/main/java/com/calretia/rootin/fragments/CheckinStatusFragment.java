/*
 * Shows the current check-in: arrival time at the chosen destination, the wait until then, and a
 * delay line and live animation when liveStatus is not "not live". It also shows the trip's stop
 * list. All values come from MyApplication's static check-in state. onCreateView fills the views
 * once and builds the adapter. onStart refreshes the list, starts a 4-second loop alternating
 * arrival time and countdown, and registers a TIME_TICK receiver that reruns updateEta, while
 * onStop undoes both. The update methods write to views found in onCreateView, so they must not
 * run before it.
 */
package com.calretia.rootin.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calretia.rootin.R;
import com.calretia.rootin.adapters.TripStatusAdapter;
import com.calretia.rootin.application.MyApplication;
import com.calretia.rootin.utility.TimeUtils;

import java.util.Calendar;

public final class CheckinStatusFragment extends Fragment {
    LinearLayout etaTimeContainer;
    LinearLayout arrivalTimeContainer;
    /**
     * Main-thread handler for blinkRunnable. The runnable reposts itself, so it keeps running
     * until onStop removes it.
     */
    Handler handler;
    Runnable blinkRunnable;
    private final String TAG = CheckinStatusFragment.class.getSimpleName();
    private final int DELAY_MS = 4000;
    private TextView arrivalTime, arrivalAmPm, etaHours, etaMinutes,delayMessage;
    private AnimationDrawable wifiAnimation;
    private IntentFilter intentFilter;
    private TimeTickReceiver timeTickReceiver;
    /**
     * Application context set in onAttach. It builds the adapter and layout manager, and the
     * receiver is registered and unregistered through it.
     */
    private Context context;
    private LinearLayoutManager layoutManager;
    private RecyclerView stopList;
    private LinearLayout etaHoursContainer, etaContainer;
    private View liveWifiAnimation;
    // This index is 1-based. List index is 0-based.
    private int currentStopIndex;
    private TripStatusAdapter adapter;


    /**
     * getPassengerDestinationIndex is 1-based, hence the -1. currentStopTimes must have at least that many
     * entries. time[0], time[1] and time[2] are used as hours, minutes and the AM/PM suffix.
     */
    public final void updateArrivalTime() {
        int destinationIndex = TimeUtils.getPassengerDestinationIndex(MyApplication.currentTrip, MyApplication.checkedInDestination);

        String departureTime = MyApplication.currentStopTimes.get(destinationIndex - 1).getDeparture_time();

        String[] time = TimeUtils.splitTime(departureTime, MyApplication.liveStatus);
        arrivalTime.setText(time[0] + ":" + time[1]);
        arrivalAmPm.setText(time[2]);
    }

    public final void updateEta() {
        int destinationIndex = TimeUtils.getPassengerDestinationIndex(MyApplication.currentTrip, MyApplication.checkedInDestination);
        Long currentDepartureTimestamp = MyApplication.currentStopTimes.get(destinationIndex - 1).getDeparture_timestamp();
        Long liveDepartureSeconds = TimeUtils.toLiveTimestamp(currentDepartureTimestamp, MyApplication.liveStatus);
        // Dividing by 1000 gives seconds, matching the unit of clockOffsetSeconds.
        Long currentSeconds = Calendar.getInstance().getTimeInMillis() / 1000;
        // Converts local time to server time, for example local 1000 with an offset of 30 gives
        // 970.
        Long serverSeconds = currentSeconds - MyApplication.clockOffsetSeconds;
        // The difference is in seconds at this point. The next line passes it to roundUpMinutes,
        // and the result is treated as minutes from then on.
        int waitTimeInMinutes = (int) (liveDepartureSeconds - serverSeconds);
        waitTimeInMinutes = TimeUtils.roundUpMinutes(waitTimeInMinutes);
        // A departure already passed shows 0 rather than a negative wait.
        if (waitTimeInMinutes <= 0)
            waitTimeInMinutes = 0;
        Integer[] timeComponents = TimeUtils.splitHoursMinutes(waitTimeInMinutes);
        // timeComponents[0] is shown as hours and [1] as minutes. The hours block is hidden when
        // hours is 0, so only minutes show.
        if (timeComponents[0] != 0) {
            etaHoursContainer.setVisibility(View.VISIBLE);
            etaHours.setText(String.valueOf(timeComponents[0]));
            etaMinutes.setText(String.valueOf(timeComponents[1]));
        } else {
            etaHoursContainer.setVisibility(View.GONE);
            etaMinutes.setText(String.valueOf(timeComponents[1]));
        }
    }
    public final void updateDelayMessage() {
        // The match is exact, so any other liveStatus value counts as live and is passed to
        // formatDelay.
        if (MyApplication.liveStatus.equals("not live")) {
            delayMessage.setVisibility(View.GONE);
        } else {
            delayMessage.setVisibility(View.VISIBLE);
            delayMessage.setText(TimeUtils.formatDelay(MyApplication.liveStatus));
        }
    }

    public final void updateLiveAnimation() {
        if (MyApplication.liveStatus.equals("not live")) {
            liveWifiAnimation.setVisibility(View.INVISIBLE);
            wifiAnimation.stop();
        } else {
            liveWifiAnimation.setVisibility(View.VISIBLE);
            wifiAnimation.start();
        }
    }

    /**
     * currentStopIndex is taken from checkedInStopSequence here. Adapter positions are 0-based. The
     * scroll target sits 3 positions below the current stop and is clamped at 0; for example, stop
     * 5 scrolls to 2 and stop 2 scrolls to 0.
     */
    public final void refreshStopList() {
        currentStopIndex = MyApplication.checkedInStopSequence;
        // The adapter fields are set before setAdapter, so the rebound list uses the latest
        // check-in state.
        adapter.liveStatus = MyApplication.liveStatus;
        adapter.destinationName = MyApplication.checkedInDestination;
        // Computed from adapter.trip, the trip captured when onCreateView built the adapter, not
        // from the current currentTrip.
        adapter.destinationIndex = TimeUtils.getPassengerDestinationIndex(adapter.trip, MyApplication.checkedInDestination) - 1;
        adapter.currentIndex = currentStopIndex - 1;
        stopList.setAdapter(adapter);
        int scrollToPosition = currentStopIndex - 3;
        if (scrollToPosition < 0)
            scrollToPosition = 0;

        layoutManager.scrollToPosition(scrollToPosition);
    }


    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity.getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_checkin_status, container, false);
        intentFilter = new IntentFilter();
        // TIME_TICK is sent once a minute and reaches only receivers registered in code, as
        // onStart does.
        intentFilter.addAction(Intent.ACTION_TIME_TICK);
        timeTickReceiver = new TimeTickReceiver(this);
        etaContainer = (LinearLayout) rootView.findViewById(R.id.eta_container);
        etaTimeContainer = (LinearLayout) rootView.findViewById(R.id.eta_time_container);
        etaHoursContainer = (LinearLayout) rootView.findViewById(R.id.eta_time_hr_container);
        etaHours = (TextView) rootView.findViewById(R.id.eta_time_hr);
        etaMinutes = (TextView) rootView.findViewById(R.id.eta_time_min);
        arrivalTime = (TextView) rootView.findViewById(R.id.arrival_time);
        arrivalTimeContainer = (LinearLayout) rootView.findViewById(R.id.arrival_time_container);
        arrivalAmPm = (TextView) rootView.findViewById(R.id.arrival_time_ampm);
        delayMessage = (TextView) rootView.findViewById(R.id.delay_message);
        liveWifiAnimation = rootView.findViewById(R.id.live_wifi_animation);
        stopList = (RecyclerView) rootView.findViewById(R.id.stop_list_container);
        wifiAnimation = (AnimationDrawable) liveWifiAnimation.getBackground();
        handler = new Handler();
        // Swaps which of the two time views is visible and reposts itself, so after onStart the
        // arrival time and countdown alternate every DELAY_MS.
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (arrivalTimeContainer.getVisibility() == View.VISIBLE) {
                    etaTimeContainer.setVisibility(View.VISIBLE);
                    arrivalTimeContainer.setVisibility(View.GONE);
                } else {
                    etaTimeContainer.setVisibility(View.GONE);
                    arrivalTimeContainer.setVisibility(View.VISIBLE);
                }
                handler.postDelayed(blinkRunnable, DELAY_MS);
            }
        };
        // These update calls must follow the findViewById lookups because they write to those
        // views.
        etaContainer.setVisibility(View.VISIBLE);
        updateArrivalTime();
        updateEta();
        updateDelayMessage();
        updateLiveAnimation();
        layoutManager = new LinearLayoutManager(context);
        stopList.setLayoutManager(layoutManager);
        // Reverse layout puts adapter position 0 at the bottom, so the first stop is drawn lowest.
        layoutManager.setReverseLayout(true);
        // The adapter is created here, and refreshStopList in onStart needs it, so onStart must
        // follow onCreateView.
        adapter = new TripStatusAdapter(context, MyApplication.currentTrip, MyApplication.currentStopTimes);
        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with removeCallbacks in onStop; posting again without that removal would run a
        // second loop alongside the first.
        handler.postDelayed(blinkRunnable, DELAY_MS);
        refreshStopList();
        // Registered only while started and unregistered in onStop, so the wait stops updating
        // when the fragment is stopped.
        context.registerReceiver(timeTickReceiver, intentFilter);
    }

    @Override
    public final void onStop() {
        super.onStop();
        handler.removeCallbacks(blinkRunnable);
        context.unregisterReceiver(timeTickReceiver);
    }
}
