package com.seldalio.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Part of the booking-server stand-in (see BookingServer): one method a verb, each computing its
 * reply from the request and the server's data, in the field names of the app's reply classes.
 */
class Verbs {
	static final int PRICE_EXACT = 1;
	static final int PRICE_ESTIMATED = 4;

	static String search(BookingServer s, JsonObject req) {
		String text = req.get("address").getAsString().toLowerCase();
		List<JsonObject> found = BookingServer.objects(s.addresses).stream()
				.filter(a -> (a.get("premise").getAsString() + " " + a.get("address").getAsString()).toLowerCase().contains(text))
				.collect(Collectors.toList());
		int limit = req.has("matchlimit") && req.get("matchlimit").getAsInt() > 0 ? req.get("matchlimit").getAsInt() : found.size();
		return matches(s, found.size(), found.subList(0, Math.min(limit, found.size())));
	}

	static String location(BookingServer s, JsonObject req) {
		double lat = req.get("latitude").getAsDouble(), lng = req.get("longitude").getAsDouble();
		int precision = req.get("precision").getAsInt();
		List<JsonObject> near = BookingServer.objects(s.addresses).stream()
				.filter(a -> metres(lat, lng, a) <= precision)
				.sorted(Comparator.comparingDouble(a -> metres(lat, lng, a))).collect(Collectors.toList());
		return matches(s, near.size(), near);
	}

	private static String matches(BookingServer s, int count, List<JsonObject> match) {
		JsonObject r = new JsonObject();
		r.addProperty("count", count);
		JsonArray array = new JsonArray();
		match.forEach(array::add);
		r.add("match", array);
		return r.toString();
	}

	/**
	 * Vehicles within the radius, the type names, and the ETA in minutes of the nearest vehicle:
	 * entry 0 of any type, then one a type, -1 where none is free.
	 */
	static String showFree(BookingServer s, JsonObject req) {
		double lat = req.get("latitude").getAsDouble(), lng = req.get("longitude").getAsDouble();
		int radius = req.get("radius").getAsInt();
		JsonArray types = s.hello.getAsJsonArray("vehicleTypes");
		JsonArray free = new JsonArray();
		double[] nearest = new double[types.size() + 1];
		java.util.Arrays.fill(nearest, Double.MAX_VALUE);
		for (JsonObject v : BookingServer.objects(s.vehicles)) {
			double d = metres(lat, lng, v.get("lat").getAsDouble(), v.get("lng").getAsDouble());
			if (d > radius)
				continue;
			int type = types.asList().indexOf(v.get("type"));
			JsonObject f = new JsonObject();
			f.add("lat", v.get("lat"));
			f.add("lng", v.get("lng"));
			f.addProperty("mask", 1 << type);
			f.add("dir", v.get("dir"));
			f.add("vel", v.get("vel"));
			f.add("desc", v.get("type"));
			free.add(f);
			nearest[0] = Math.min(nearest[0], d);
			nearest[type + 1] = Math.min(nearest[type + 1], d);
		}
		JsonArray eta = new JsonArray();
		for (double d : nearest)
			eta.add(d == Double.MAX_VALUE ? -1 : (int) Math.ceil(d / 1000 / s.tariff.get("speedKmh").getAsDouble() * 60));
		JsonObject r = new JsonObject();
		r.add("vehicle", free);
		r.add("vehicleType", types);
		r.add("eta", eta);
		return r.toString();
	}

	/**
	 * A quote (book false) or a booking (book true) priced from the tariff over the route.
	 */
	static String book(BookingServer s, JsonObject req) {
		if (!s.validSession(req))
			return access(5);
		double voucher = 0;
		if (req.has("voucherID") && !req.get("voucherID").isJsonNull()) {
			JsonObject v = BookingServer.objects(s.vouchers).stream().filter(o -> o.get("id").equals(req.get("voucherID"))).findFirst().orElse(null);
			if (v == null)
				return BookingServer.error("Unknown voucher " + req.get("voucherID"));
			voucher = v.get("value").getAsDouble();
		}
		JsonObject dropoff = req.has("dropoff") ? req.getAsJsonObject("dropoff") : null;
		boolean toDropoff = dropoff != null && dropoff.has("address") && dropoff.get("address").getAsString().trim().length() > 0;
		double km = 0;
		JsonObject from = req.getAsJsonObject("pickup");
		JsonArray route = req.has("via") ? req.getAsJsonArray("via").deepCopy() : new JsonArray();
		if (toDropoff)
			route.add(dropoff);
		for (JsonElement to : route) {
			km += metres(from.get("latitude").getAsDouble(), from.get("longitude").getAsDouble(), to.getAsJsonObject()) / 1000;
			from = to.getAsJsonObject();
		}
		double base = Math.max(s.tariff.get("minimum").getAsDouble(), s.tariff.get("flagFall").getAsDouble() + km * s.tariff.get("perKm").getAsDouble());
		base = Math.round(base * 100) / 100.0;
		double surcharge = s.tariff.get("surcharge").getAsDouble();
		JsonObject r = new JsonObject();
		r.addProperty("basePrice", base);
		r.addProperty("surcharge", surcharge);
		r.addProperty("price", base + surcharge);
		r.addProperty("priceAvailable", toDropoff ? PRICE_EXACT : PRICE_ESTIMATED);
		r.addProperty("voucherValue", voucher);
		String quote = BookingServer.sha256(req.get("pickup").toString() + route + req.get("vehicleType") + req.get("payment") + req.get("voucherID") + r);
		r.addProperty("jwtQuote", quote);
		if (!req.get("book").getAsBoolean())
			return r.toString();

		String sent = req.has("jwtQuote") && !req.get("jwtQuote").isJsonNull() ? req.get("jwtQuote").getAsString() : "";
		if (sent.length() > 0 && !sent.equals(quote)) {
			JsonObject stale = new JsonObject();
			stale.addProperty("errorCode", 72);
			return stale.toString();
		}
		int jobId = s.newJobId();
		JsonObject job = r.deepCopy();
		job.addProperty("jobID", jobId);
		job.add("uuid", req.get("uuid"));
		job.add("userID", req.get("userID"));
		job.add("payment", req.get("payment"));
		job.add("pickup", req.get("pickup"));
		job.add("dropoff", toDropoff ? dropoff : null);
		job.add("via", req.has("via") ? req.get("via") : new JsonArray());
		job.addProperty("authorised", false);
		job.addProperty("status", 1);
		boolean card = "card".equals(job.get("payment").getAsString());
		if (card && req.has("card") && req.getAsJsonObject("card").get("token").getAsString().length() > 0)
			job.addProperty("card", req.getAsJsonObject("card").get("pan").getAsString() + "¦T" + req.getAsJsonObject("card").get("token").getAsString());
		if (card && s.hello.get("card3d").getAsBoolean()) {
			job.addProperty("status", 0);
			job.addProperty("payUrl", s.baseUrl + "pay?job=" + jobId);
			job.addProperty("payID", "PAY" + jobId);
		}
		s.jobs.put(jobId, job);
		// An edit replaces the booking it names: that one is cancelled.
		if (req.has("replaces") && !req.get("replaces").isJsonNull() && s.jobs.containsKey(req.get("replaces").getAsInt()))
			s.jobs.get(req.get("replaces").getAsInt()).addProperty("status", 7);
		JsonObject booked = r.deepCopy();
		for (String key : new String[] {"jobID", "pickup", "dropoff", "via", "authorised", "payUrl", "payID"})
			if (job.has(key))
				booked.add(key, job.get(key));
		return booked.toString();
	}

	static String resolveStatus(BookingServer s, JsonObject req) {
		JsonObject job = s.jobs.get(req.get("job").getAsInt());
		if (job == null)
			job = s.jobs.values().stream().filter(j -> j.get("uuid").equals(req.get("uuid"))).findFirst().orElse(null);
		if (job == null)
			return BookingServer.error("Unknown job");
		JsonObject status = new JsonObject();
		status.add("status", job.get("status"));
		status.add("job", job.get("jobID"));
		status.addProperty("cancelReason", job.has("cancelReason") ? job.get("cancelReason").getAsInt() : 0);
		JsonObject resolve = new JsonObject();
		for (String key : new String[] {"authorised", "card", "expiry", "price", "priceAvailable", "pickup", "dropoff", "via", "payUrl"})
			if (job.has(key))
				resolve.add(key, job.get(key));
		JsonObject r = new JsonObject();
		r.add("status", array(status));
		r.add("resolve", array(resolve));
		return r.toString();
	}

	static String cancel(BookingServer s, JsonObject req) {
		if (!s.validSession(req))
			return access(5);
		JsonObject job = s.jobs.get(req.get("job").getAsInt());
		if (job == null)
			return BookingServer.error("Unknown job");
		job.addProperty("status", 7);
		JsonObject r = new JsonObject();
		r.addProperty("access", 0);
		r.addProperty("status", 7);
		r.addProperty("needsRefund", job.get("authorised").getAsBoolean() && "card".equals(job.get("payment").getAsString()));
		return r.toString();
	}

	static String credentials(BookingServer s, JsonObject req) {
		JsonObject r = new JsonObject();
		for (JsonObject a : BookingServer.objects(s.accounts)) {
			if (a.get("account").equals(req.get("account")) && a.get("username").equals(req.get("username"))
					&& a.get("password").equals(req.get("password"))) {
				r.addProperty("valid", true);
				r.add("references", a.get("references"));
				return r.toString();
			}
		}
		r.addProperty("valid", false);
		return r.toString();
	}

	/**
	 * Phase 0 registers a user, 4 logs in by email and password, 7 checks the session.
	 */
	static String register(BookingServer s, JsonObject req) {
		int phase = req.get("phase").getAsInt();
		JsonObject u;
		if (phase == 0) {
			if (s.user("email", req.get("email")) != null)
				return registered(4, null, 0);
			if (s.user("phone", req.get("phone")) != null)
				return registered(3, null, 0);
			u = new JsonObject();
			for (String key : new String[] {"name", "email", "phone", "password"})
				u.add(key, req.get(key));
			u.addProperty("userID", s.newUserId());
			s.users.add(u);
		} else if (phase == 4) {
			u = s.user("email", req.get("email"));
			if (u == null)
				return registered(9, null, 0);
			int userID = u.get("userID").getAsInt();
			int failed = s.failedLogins.getOrDefault(userID, 0);
			if (failed >= BookingServer.LOGIN_TRIES)
				return registered(13, null, BookingServer.LOCKED_MINS);
			if (!u.get("password").equals(req.get("password"))) {
				s.failedLogins.put(userID, ++failed);
				return failed >= BookingServer.LOGIN_TRIES ? registered(10, null, BookingServer.LOCKED_MINS) : registered(11, null, 0);
			}
			s.failedLogins.remove(userID);
		} else if (phase == 7) {
			if (!s.validSession(req))
				return registered(11, null, 0);
			return registered(1, s.user("userID", req.get("userID")), 0);
		} else {
			return BookingServer.error("Unsupported phase " + phase);
		}
		u.addProperty("session", BookingServer.newSession());
		return registered(1, u, 0);
	}

	private static String registered(int registerError, JsonObject user, int lockedMins) {
		JsonObject r = new JsonObject();
		r.addProperty("registerError", registerError);
		r.addProperty("lockedMins", lockedMins);
		if (user != null) {
			r.addProperty("userStatus", 3);
			r.add("userID", user.get("userID"));
			r.add("session", user.get("session"));
		}
		return r.toString();
	}

	private static String access(int code) {
		JsonObject r = new JsonObject();
		r.addProperty("access", code);
		return r.toString();
	}

	private static JsonArray array(JsonObject o) {
		JsonArray a = new JsonArray();
		a.add(o);
		return a;
	}

	static double metres(double lat, double lng, JsonObject address) {
		return metres(lat, lng, address.get("latitude").getAsDouble(), address.get("longitude").getAsDouble());
	}

	/**
	 * Haversine distance in metres.
	 */
	static double metres(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
