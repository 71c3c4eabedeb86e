// Stand-in for the app's backend (the app's own server cannot be had): the timetable generated from
// timetable.json, the shapes of trip_shapes.json and the live state worked out from the check-in
// points received. Times use the JVM's default time zone.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Timetable {
    private static final long WINDOW_BEFORE = 30 * 60, WINDOW_AFTER = 120 * 60, BLINK_SECONDS = 5 * 60;
    private static final DateTimeFormatter HMS = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final JsonNodeFactory JSON = JsonNodeFactory.instance;

    /** One scheduled run of a line on one service day. */
    static final class Trip {
        int id;
        JsonNode line;
        LocalDate day;
        int[] stops;
        long[] times;
        String[] platforms;
        String shapeId;
        double[] fractions;
    }

    /** A received check-in point, with its place on the trip and its delay. */
    static final class Point {
        String user;
        long time;
        double fraction;
        long delay;
    }

    private final Map<Integer, JsonNode> stops = new HashMap<>();
    private final JsonNode lines;
    private final Map<String, List<double[]>> shapes = new HashMap<>();
    private final Map<Integer, List<Point>> points = new HashMap<>();

    Timetable() {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode timetable = read(mapper, "/backend/timetable.json");
        for (JsonNode stop : timetable.get("stops")) stops.put(stop.get("id").asInt(), stop);
        lines = timetable.get("lines");
        JsonNode shapeJson = read(mapper, "/trip_shapes/trip_shapes.json");
        for (java.util.Iterator<String> it = shapeJson.fieldNames(); it.hasNext(); ) {
            String id = it.next();
            List<double[]> shape = new ArrayList<>();
            for (JsonNode p : shapeJson.get(id)) shape.add(new double[]{p.get(0).asDouble(), p.get(1).asDouble(), p.get(2).asDouble()});
            shapes.put(id, shape);
        }
    }

    private static JsonNode read(ObjectMapper mapper, String resource) {
        try (InputStream in = Timetable.class.getResourceAsStream(resource)) {
            if (in == null) throw new IllegalStateException("missing resource " + resource);
            return mapper.readTree(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static int minutes(String hhmm) {
        LocalTime t = LocalTime.parse(hhmm);
        return t.getHour() * 60 + t.getMinute();
    }

    /** Trip id = service day (epoch day) * 10000 + line * 200 + direction * 100 + run of the day. */
    Trip trip(int id) {
        int rest = id % 10000, lineIndex = rest / 200, up = rest % 200 / 100, run = rest % 100;
        if (id < 0 || lineIndex >= lines.size()) return null;
        JsonNode line = lines.get(lineIndex);
        int departure = minutes(line.get("first").asText()) + run * line.get("headway").asInt();
        if (departure > minutes(line.get("last").asText())) return null;

        Trip trip = new Trip();
        trip.id = id;
        trip.line = line;
        trip.day = LocalDate.ofEpochDay(id / 10000);
        int n = line.get("stops").size();
        trip.stops = new int[n];
        trip.times = new long[n];
        trip.platforms = new String[n];
        trip.fractions = new double[n];
        trip.shapeId = line.get("name").asText() + (up == 1 ? "_UP" : "_DN");
        List<double[]> shape = shapes.get(trip.shapeId);
        for (int i = 0; i < n; i++) {
            int listed = up == 1 ? n - 1 - i : i;
            if (i > 0) departure += line.get("minutes").get(up == 1 ? listed : listed - 1).asInt();
            trip.stops[i] = line.get("stops").get(listed).asInt();
            trip.platforms[i] = line.get(up == 1 ? "up" : "down").get(listed).asText();
            trip.times[i] = trip.day.atStartOfDay().plusMinutes(departure).atZone(ZoneId.systemDefault()).toEpochSecond();
            JsonNode stop = stops.get(trip.stops[i]);
            trip.fractions[i] = shape.get(nearest(shape, stop.get("lat").asDouble(), stop.get("lon").asDouble()))[2];
        }
        return trip;
    }

    private List<Trip> tripsOn(LocalDate day) {
        List<Trip> trips = new ArrayList<>();
        for (int line = 0; line < lines.size(); line++)
            for (int up = 0; up < 2; up++)
                for (int run = 0; run < 100; run++) {
                    Trip trip = trip((int) (day.toEpochDay() * 10000 + line * 200 + up * 100 + run));
                    if (trip == null) break;
                    trips.add(trip);
                }
        return trips;
    }

    private static int nearest(List<double[]> shape, double lat, double lon) {
        int best = 0;
        double bestDistance = Double.MAX_VALUE, scale = Math.cos(Math.toRadians(lat));
        for (int i = 0; i < shape.size(); i++) {
            double dLat = shape.get(i)[0] - lat, dLon = (shape.get(i)[1] - lon) * scale;
            double d = dLat * dLat + dLon * dLon;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** Scheduled time at a fraction of the trip, interpolated between its stops. */
    private static double scheduledAt(Trip trip, double fraction) {
        int last = trip.stops.length - 1;
        if (fraction <= trip.fractions[0]) return trip.times[0];
        for (int i = 0; i < last; i++) {
            double from = trip.fractions[i], to = trip.fractions[i + 1];
            if (fraction <= to) {
                double share = to > from ? (fraction - from) / (to - from) : 0;
                return trip.times[i] + share * (trip.times[i + 1] - trip.times[i]);
            }
        }
        return trip.times[last];
    }

    private Point latest(Trip trip) {
        List<Point> list = points.get(trip.id);
        Point latest = null;
        if (list != null)
            for (Point p : list) if (latest == null || p.time >= latest.time) latest = p; // ties: the last received
        return latest;
    }

    private int liveRatio(int tripId) {
        Set<String> users = new HashSet<>();
        for (Point p : points.getOrDefault(tripId, new ArrayList<>())) users.add(p.user);
        return users.size();
    }

    private int liveMaxRatio() {
        int max = 0;
        for (int tripId : points.keySet()) max = Math.max(max, liveRatio(tripId));
        return max;
    }

    /** Change of the delay between the trip's last two points, in seconds as text. */
    private String delayError(Trip trip) {
        List<Point> list = new ArrayList<>(points.getOrDefault(trip.id, new ArrayList<>()));
        if (list.size() < 2) return "0";
        list.sort(Comparator.comparingLong(p -> p.time));
        return String.valueOf(Math.abs(list.get(list.size() - 1).delay - list.get(list.size() - 2).delay));
    }

    private static String time(long epochSeconds) {
        return HMS.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()));
    }

    private static boolean afterServiceDay(Trip trip, long epochSeconds) {
        return Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()).toLocalDate().isAfter(trip.day);
    }

    private String name(int stopId) {
        return stops.get(stopId).get("name").asText();
    }

    private static int status(Trip trip, Point latest, int i) {
        return latest == null ? 0 : trip.fractions[i] <= latest.fraction ? 1 : 2;
    }

    /** Trips calling at the stop whose departure there lies within the window around dateTime. */
    synchronized ArrayNode stopResults(int stopId, long dateTime) {
        LocalDate day = Instant.ofEpochSecond(dateTime).atZone(ZoneId.systemDefault()).toLocalDate();
        List<ObjectNode> results = new ArrayList<>();
        int liveMax = liveMaxRatio();
        for (LocalDate d = day.minusDays(1); !d.isAfter(day.plusDays(1)); d = d.plusDays(1))
            for (Trip trip : tripsOn(d)) {
                int i = 0;
                while (i < trip.stops.length && trip.stops[i] != stopId) i++;
                if (i >= trip.stops.length - 1) continue;
                Point latest = latest(trip);
                long liveDeparture = trip.times[i] + (latest == null ? 0 : latest.delay);
                if (liveDeparture < dateTime - WINDOW_BEFORE || liveDeparture > dateTime + WINDOW_AFTER) continue;

                ObjectNode livetrip = JSON.objectNode();
                livetrip.putObject("last_stop").put("name", name(trip.stops[trip.stops.length - 1]));
                livetrip.put("headsign", trip.line.get("headsign").asText());
                ArrayNode stopIds = livetrip.putArray("stop_id_list");
                for (int s : trip.stops) stopIds.add(s);
                livetrip.put("is_live", latest != null);
                livetrip.put("shape_id", trip.shapeId);
                livetrip.putObject("first_stop").put("name", name(trip.stops[0]));
                livetrip.putObject("line").put("name", trip.line.get("name").asText());
                livetrip.put("id", trip.id);

                ObjectNode stoptime = JSON.objectNode();
                stoptime.put("status", status(trip, latest, i));
                stoptime.put("starts_on_previous_day", afterServiceDay(trip, trip.times[i]));
                stoptime.put("live_starts_on_previous_day", afterServiceDay(trip, liveDeparture));
                stoptime.putObject("stop").put("name", name(stopId));
                stoptime.put("platform_name", trip.platforms[i].split(" ")[0]);
                stoptime.put("stop_sequence", i + 1);
                stoptime.put("live_departure_time", time(liveDeparture));
                stoptime.put("departure_timestamp", trip.times[i]);
                stoptime.put("live_ratio", liveRatio(trip.id));
                stoptime.put("livemax_ratio", liveMax);
                stoptime.put("delay_error", delayError(trip));
                stoptime.put("departure_time", time(trip.times[i]));
                stoptime.put("live_departure_timestamp", liveDeparture);
                stoptime.set("livetrip", livetrip);

                ObjectNode result = JSON.objectNode();
                result.put("blink", latest != null && now() - latest.time <= BLINK_SECONDS);
                // The live train has passed the stop (MainActivity.loadTrips sets its own value).
                result.put("crossed", status(trip, latest, i) == 1);
                result.set("stoptime", stoptime);
                results.add(result);
            }
        results.sort(Comparator.comparingLong(r -> r.get("stoptime").get("live_departure_timestamp").asLong()));
        ArrayNode response = JSON.arrayNode();
        response.addObject().putArray("response").addAll(results);
        return response;
    }

    /** The trip's stop times in StopTime's keys, or null for an unknown trip. */
    synchronized ArrayNode stopList(int tripId) {
        Trip trip = trip(tripId);
        if (trip == null) return null;
        Point latest = latest(trip);
        ArrayNode response = JSON.arrayNode();
        ObjectNode body = response.addObject();
        body.put("server_timestamp", now());
        ArrayNode list = body.putArray("response");
        for (int i = 0; i < trip.stops.length; i++) {
            long liveDeparture = trip.times[i] + (latest == null ? 0 : latest.delay);
            String[] platform = trip.platforms[i].split(" ");
            ObjectNode stopTime = list.addObject();
            stopTime.put("status", status(trip, latest, i));
            stopTime.put("platform_side", platform[1]);
            stopTime.put("starts_on_previous_day", afterServiceDay(trip, trip.times[i]));
            stopTime.put("live_starts_on_previous_day", afterServiceDay(trip, liveDeparture));
            stopTime.putObject("stop").put("id", trip.stops[i]).put("name", name(trip.stops[i]));
            stopTime.put("platform_name", platform[0]);
            stopTime.put("stop_sequence", i + 1);
            stopTime.put("live_departure_time", time(liveDeparture));
            stopTime.put("live_departure_timestamp", liveDeparture);
            stopTime.put("id", tripId % 1000000 * 100 + i + 1);
            stopTime.put("departure_time", time(trip.times[i]));
            stopTime.put("departure_timestamp", trip.times[i]);
            stopTime.put("trip_fraction", trip.fractions[i]);
        }
        return response;
    }

    /**
     * Takes the posted batches ([{"curr_timestamp", "checkin_list": [point...]}]) and answers each
     * point with the trip's delay, live counts and the point's fraction of the trip. Point times
     * are moved onto the server clock by the difference between server time and curr_timestamp.
     */
    synchronized ArrayNode checkin(JsonNode batches) {
        long serverTime = now();
        ArrayNode replies = JSON.arrayNode();
        for (JsonNode batch : batches) {
            long offset = batch.has("curr_timestamp") ? serverTime - batch.get("curr_timestamp").asLong() : 0;
            for (JsonNode point : batch.get("checkin_list")) {
                Trip trip = point.has("trip_id") ? trip(point.get("trip_id").asInt()) : null;
                Point received = null;
                if (trip != null && point.has("lat") && point.has("lon")) {
                    received = new Point();
                    received.user = point.path("user_id").asText();
                    received.time = point.path("timestamp").asLong(serverTime - offset) + offset;
                    List<double[]> shape = shapes.get(trip.shapeId);
                    received.fraction = shape.get(nearest(shape, point.get("lat").asDouble(), point.get("lon").asDouble()))[2];
                    received.delay = Math.round(received.time - scheduledAt(trip, received.fraction));
                    points.computeIfAbsent(trip.id, k -> new ArrayList<>()).add(received);
                } else if (trip != null) {
                    received = latest(trip);
                }
                ObjectNode reply = replies.addObject();
                reply.put("delay", received == null ? "not live" : String.valueOf(received.delay));
                reply.put("live_ratio", trip == null ? 0 : liveRatio(trip.id));
                reply.put("livemax_ratio", liveMaxRatio());
                reply.put("trip_fraction", received == null ? 0.0 : received.fraction);
            }
        }
        ArrayNode response = JSON.arrayNode();
        ObjectNode body = response.addObject();
        body.put("server_timestamp", serverTime);
        body.set("response", replies);
        return response;
    }
}
