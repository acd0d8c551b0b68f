// Plain stand-in for the dispatch server that PickupAPI calls (a real one commands cabs): mounted at /api/ on the HTTP stub server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The dispatch server stand-in. Each call is a form POST to /api/&lt;call&gt; and gets a JSON reply
 * with status "ok", or status "fail" with reasonID and message:
 * <ul>
 * <li>authenticate (deviceid): token, one per device id; an empty id is refused (1).</li>
 * <li>book (token, name, phone, companyid, pickup, time, passenger_count, dropoff,
 * dropofflocation, pickuplocation, totalmobility, notes, fare): jobid; the job is stored as sent,
 * in state 1 (created).</li>
 * <li>job (token, jobid): results, an array of the stored job.</li>
 * <li>cancel (token, jobid): sets state -1; an unknown or finished job is refused (1).</li>
 * <li>fare (pickup, dropoff, terminal, passenger_count): result OK, message "$NN", fixed true; the
 * price comes from the distance between the addresses as the Gazetteer places them (terminal and
 * passengers do not change it); an address it cannot place is refused (22).</li>
 * </ul>
 * A wrong token is refused (91). A job's state, driver and driver location change only through
 * dispatch(), which tests call to act as the dispatcher.
 */
public class DispatchServer implements HttpHandler {
	private static final double FARE_BASE = 4;
	private static final double FARE_PER_KM = 2.5;

	private static final Map<String, String> tokens = new HashMap<>();
	private static final Map<Integer, Job> jobs = new HashMap<>();
	private static int nextJobId = 1;

	private static class Job {
		Map<String, String> sent;
		int passengers;
		int state = 1;
		int driverId;
		double lat, lng;
	}

	/** Forgets every token and job. */
	public static synchronized void reset() {
		tokens.clear();
		jobs.clear();
		nextJobId = 1;
	}

	/** Acts as the dispatcher: sets the job's state, driver id and driver location. */
	public static synchronized void dispatch(int jobId, int state, int driverId, double lat, double lng) {
		Job job = jobs.get(jobId);
		if (job == null) throw new IllegalArgumentException("no job " + jobId);
		job.state = state;
		job.driverId = driverId;
		job.lat = lat;
		job.lng = lng;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		String path = exchange.getRequestURI().getPath();
		JSONObject reply;
		try {
			reply = answer(path.substring(path.lastIndexOf('/') + 1), StubServers.params(body, StandardCharsets.UTF_8));
		} catch (JSONException | RuntimeException e) {
			reply = refusal("-1", "Bad request: " + e);
		}
		StubServers.reply(exchange, 200, "application/json", reply.toString());
	}

	private static synchronized JSONObject answer(String call, Map<String, String> form) throws JSONException {
		if (call.equals("authenticate")) {
			String device = form.getOrDefault("deviceid", "");
			if (device.isEmpty()) return refusal("1", "No device id was given.");
			return ok().put("token", tokens.computeIfAbsent(device, d -> UUID.randomUUID().toString()));
		}
		if (call.equals("fare")) return fare(form.get("pickup"), form.get("dropoff"));

		if (!tokens.containsValue(form.get("token"))) return refusal("91", "Your sign-in is not valid. Please try again.");
		if (call.equals("book")) {
			Job job = new Job();
			job.sent = form;
			job.passengers = Integer.parseInt(form.get("passenger_count"));
			jobs.put(nextJobId, job);
			return ok().put("jobid", nextJobId++);
		}
		int id = Integer.parseInt(form.get("jobid"));
		Job job = jobs.get(id);
		if (job == null) return refusal("1", "There is no job " + id + ".");
		if (call.equals("job")) return ok().put("results", new JSONArray().put(describe(id, job)));
		if (call.equals("cancel")) {
			if (job.state == -1 || job.state == 5) return refusal("1", "Job " + id + " is already finished.");
			job.state = -1;
			return ok();
		}
		return refusal("-1", "Unknown call " + call + ".");
	}

	private static JSONObject describe(int id, Job job) throws JSONException {
		JSONObject location = new JSONObject()
				.put("lat", String.valueOf(job.lat))
				.put("lng", String.valueOf(job.lng));
		return new JSONObject()
				.put("id", id)
				.put("pickup", job.sent.get("pickup"))
				.put("dropoff", job.sent.get("dropoff"))
				.put("name", job.sent.get("name"))
				.put("phone", job.sent.get("phone"))
				.put("time", job.sent.get("time"))
				.put("notes", job.sent.get("notes"))
				.put("state", job.state)
				.put("passenger_count", job.passengers)
				.put("driverid", job.driverId)
				.put("driverlocation", location);
	}

	private static JSONObject fare(String pickup, String dropoff) throws JSONException {
		double[] from = Gazetteer.locate(pickup);
		double[] to = Gazetteer.locate(dropoff);
		if (from == null || to == null) {
			return refusal("22", "Cannot find the address " + (from == null ? pickup : dropoff) + ".");
		}
		long price = Math.round(FARE_BASE + FARE_PER_KM * kilometres(from, to));
		return ok().put("result", "OK").put("message", "$" + price).put("fixed", true);
	}

	/** Great-circle (haversine) distance in km between two lat,lng points. */
	private static double kilometres(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 2 * 6371 * Math.asin(Math.sqrt(h));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("status", "ok");
	}

	private static JSONObject refusal(String reasonId, String message) {
		try {
			return new JSONObject().put("status", "fail").put("reasonID", reasonId).put("message", message);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
