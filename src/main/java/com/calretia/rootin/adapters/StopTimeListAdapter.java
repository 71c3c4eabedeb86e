/*
 * Binds a list of trips to RecyclerView rows that show scheduled and displayed departure times,
 * platform, last stop, and live or crossed state. setTrips swaps in a new list, clears the
 * selection and fills the line colour and name maps. onCreateViewHolder inflates a row and gives
 * it to TripRowViewHolder along with this adapter. onBindViewHolder first resets every conditional
 * view of the recycled row, then applies the trip's state. The row at selectedPosition also shows
 * an expanded stop list built from the shared stopTimes and referenceTime, but only once stopTimes
 * holds entries.
 */
package com.calretia.rootin.adapters;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView.Adapter;
import android.support.v7.widget.RecyclerView.ViewHolder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.android.volley.RequestQueue;
import com.calretia.rootin.R;
import com.calretia.rootin.models.StopTime;
import com.calretia.rootin.models.Trip;
import com.calretia.rootin.network.VolleyManager;
import com.calretia.rootin.utility.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StopTimeListAdapter extends Adapter {

  private final String tag = "StopTimeListRecycler";
  List<Trip> trips = new ArrayList<>();
  LayoutInflater inflater;
  Context context;
  RequestQueue requestQueue;
  LinearLayoutManager layoutManager;
  /**
   * Index of the one row that may expand; setTrips sets it to -1, which matches no position, so no
   * row is expanded after a new list arrives.
   */
  int selectedPosition;
  String destinationName;
  Map<String, Integer> lineColors = new HashMap<>();
  Map<String, String> lineNames = new HashMap<>();
  /**
   * Stop times for the selected trip only, shared by whichever holder is bound at
   * selectedPosition; an empty list keeps that row collapsed.
   */
  List<StopTime> stopTimes = new ArrayList<>();
  LinearLayout expandedStopList;
  LinearLayout expandedDetailContainer;
  /**
   * Passed together with stopTimes to the holder's updateLastSeen when the selected row is bound.
   */
  Long referenceTime = 0L;

  public StopTimeListAdapter(Context context, LinearLayoutManager layoutManager) {
    this.inflater = LayoutInflater.from(context);
    this.context = context;
    this.requestQueue = VolleyManager.getInstance().requestQueue;
    this.layoutManager = layoutManager;
  }

  // Splits an "H:m:s" time into its display time and its am/pm part.
  static String[] formatTime(String time) {
    // The input needs at least three colon-separated integer parts, or parsing or indexing throws;
    // "17:05:00" gives 17, 5 and 0 to formatQueryTime, whose first two results are joined with ":"
    // and whose third becomes the second element.
    List<String> tempTimeSplit = Arrays.asList(time.split(":"));
    String[] tempTime = TimeUtils.formatQueryTime(Integer.parseInt(tempTimeSplit.get(0)),
      Integer.parseInt(tempTimeSplit.get(1)), Integer.parseInt(tempTimeSplit.get(2)));
    return new String[]{tempTime[0] + ":" + tempTime[1], tempTime[2]};
  }

  @Override
  public final int getItemCount() {
    return trips.size();
  }

  @Override
  public final ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = inflater.inflate(R.layout.include_stop_time_list_recycler_view, parent, false);
    return new TripRowViewHolder(this, view);
  }

  @Override
  public final void onBindViewHolder(ViewHolder vh, int position) {
    TripRowViewHolder holder = (TripRowViewHolder) vh;
    final Trip trip = trips.get(position);

    // Rows are recycled, so the detail bar, progress, stop list and both animations are cleared
    // before each bind; without this a row reused from an expanded or live trip would keep that
    // content.
    holder.detailInfoBarContainer.setVisibility(View.GONE);
    holder.detailInfoBar.setVisibility(View.GONE);
    holder.progressContainer.setVisibility(View.GONE);
    holder.stopList.removeAllViews();
    holder.liveWifiAnimation.setVisibility(View.INVISIBLE);
    holder.liveCrossedWifiAnimation.setVisibility(View.INVISIBLE);

    // Both conditions are needed: a selected row whose stop times have not arrived stays collapsed
    // instead of showing an empty detail bar.
    if (position == selectedPosition && stopTimes.size() != 0) {
      holder.detailInfoBarContainer.setVisibility(View.VISIBLE);
      holder.detailInfoBar.setVisibility(View.VISIBLE);
      holder.bindLineName();
      holder.populateStopList(holder.stopList, stopTimes);
      holder.updateLastSeen(this.stopTimes, this.referenceTime);
    }

    holder.lastStopName.setText(trip.lastStopName);
    holder.platformNumber.setText(trip.platformName);

    // equals is called on the trip's fields, so headSignExtra and headSignType must be non-null;
    // any value other than the exact strings hides the icon.
    if (trip.headSignExtra.equals("Ladies")) holder.headSignExtra.setVisibility(View.VISIBLE);
    else holder.headSignExtra.setVisibility(View.INVISIBLE);
    if (trip.headSignType.equals("Fast")) holder.headSign.setVisibility(View.VISIBLE);
    else holder.headSign.setVisibility(View.INVISIBLE);

    String[] shownTimeParts;
    String[] scheduledTimeParts;

    // The scheduled time always comes from departureTime, and only its time part is shown, with no
    // am/pm.
    scheduledTimeParts = formatTime(trip.departureTime);
    holder.scheduleDepartureTime.setText(scheduledTimeParts[0]);

    // A trip counts as live only when isLive is set and currentStopStatus is non-zero; otherwise
    // the scheduled time is shown in the primary colour and the delay line is hidden.
    if ((trip.isLive) & trip.currentStopStatus != 0) {
      shownTimeParts = formatTime(trip.liveDepartureTime);
      holder.departureTime.setText(shownTimeParts[0]);
      holder.departureTimeAmpm.setText(shownTimeParts[1]);
      holder.departureTime.setTextColor(context.getResources().getColor(R.color.colorLive));
      holder.departureTimeAmpm.setTextColor(context.getResources().getColor(R.color.colorLive));
      holder.delayMessage.setVisibility(View.VISIBLE);
      // The delay in minutes is multiplied by 60 before it is turned into a string, so a 3-minute
      // delay reaches formatDelay as "180".
      holder.delayMessage.setText(TimeUtils.formatDelay(String.valueOf(
          TimeUtils.getDelayMinutes(
              trip.liveDepartureTime,
              trip.liveStartOnPreviousDay,
              trip.departureTime,
              trip.startOnPreviousDay
          ) *
              60)));

      holder.liveWifiAnimation.setVisibility(View.VISIBLE);
      // The view's background must be an AnimationDrawable or this cast throws; the same holds for
      // the crossed animation below.
      AnimationDrawable frameAnimation = (AnimationDrawable) holder.liveWifiAnimation.getBackground();
      frameAnimation.start();
    } else {
      shownTimeParts = formatTime(trip.departureTime);
      holder.departureTime.setText(shownTimeParts[0]);
      holder.departureTimeAmpm.setText(shownTimeParts[1]);
      holder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
      holder.departureTimeAmpm.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
      holder.delayMessage.setVisibility(View.GONE);
    }

    // Crossed trips are greyed out and masked; this runs after the live branch, so it overrides
    // the live colour and hides the animation started there.
    if (trip.crossed) {
      holder.liveWifiAnimation.setVisibility(View.INVISIBLE);
      holder.departureTime.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.departureTimeAmpm.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.mask.setVisibility(View.VISIBLE);
      holder.scheduleDepartureTime.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.lastStopName.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.delayMessage.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.platformNumber.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.platformLabel.setTextColor(context.getResources().getColor(R.color.colorTextTertiary));
      holder.headSign.setColorFilter(context.getResources().getColor(R.color.colorTextTertiary), PorterDuff.Mode.MULTIPLY);
      holder.headSignExtra.setColorFilter(context.getResources().getColor(R.color.colorTextTertiary), PorterDuff.Mode.MULTIPLY);
      // A crossed trip that is still live shows the crossed animation instead of the normal one.
      if ((trip.isLive) & trip.currentStopStatus != 0) {
        holder.liveCrossedWifiAnimation.setVisibility(View.VISIBLE);
        AnimationDrawable frameAnimation = (AnimationDrawable) holder.liveCrossedWifiAnimation.getBackground();
        frameAnimation.start();
      }
    } else {
      // Restores the normal colours and filters, since a recycled row may have been greyed for a
      // crossed trip; the departure time colours are already set by the live branch above.
      holder.mask.setVisibility(View.GONE);
      holder.scheduleDepartureTime.setTextColor(context.getResources().getColor(R.color.colorTextSecondary));
      holder.lastStopName.setTextColor(context.getResources().getColor(R.color.colorTextPrimary));
      holder.delayMessage.setTextColor(context.getResources().getColor(R.color.colorTextSecondary));
      holder.platformNumber.setTextColor(context.getResources().getColor(R.color.colorTextSecondary));
      holder.platformLabel.setTextColor(context.getResources().getColor(R.color.colorTextSecondary));
      holder.headSign.setColorFilter(context.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
      holder.headSignExtra.setColorFilter(context.getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
    }
  }

  /**
   * Replaces the list and its destination name; the method does not itself notify the view of the
   * change.
   */
  public final void setTrips(List<Trip> trips, String destinationName) {
    this.selectedPosition = -1;
    this.trips = trips;
    this.destinationName = destinationName;
    // Both maps use the same line codes as keys and are refilled on every call; put on an existing
    // key overwrites it, so repeated calls do not grow them.
    lineColors.put("CR", context.getResources().getColor(R.color.green_500));
    lineColors.put("WR", context.getResources().getColor(R.color.red_500));
    lineColors.put("HR", context.getResources().getColor(R.color.blue_500));
    lineColors.put("TH", context.getResources().getColor(R.color.purple_500));
    lineColors.put("DN-PL", context.getResources().getColor(R.color.amber_500));
    lineNames.put("CR", "Central line");
    lineNames.put("WR", "Western line");
    lineNames.put("HR", "Harbour line");
    lineNames.put("TH", "Trans harbour line");
    lineNames.put("DN-PL", "Dahanu Panvel line");
  }
}
