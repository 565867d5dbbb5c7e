/*
 * Stand-in for the app's web API, which can't be had here: the in-memory state and rules of the
 * replacement server (accounts and tokens, mountains and their sync, weather, favourites, push
 * registrations, uploaded tracks and the profile totals computed from them).
 */
package com.draridor.stubs.apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class ApiStore {

	/** An error reply: HTTP status, errors[0].code and errors[0].message. */
	static final class ApiException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		final String code;

		ApiException(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	static final class Account {
		final long id;
		String email;
		String password;
		String firstName;
		String lastName;
		String facebookId;
		String facebookToken;
		String city;
		String state;
		String pushDeviceId;
		String pushDeviceType;
		/** mountain id to [favorited, updated_at] */
		final Map<String, Object[]> favorites = new LinkedHashMap<String, Object[]>();
		/** track changes for me/tracks: {id, change, updated_at} */
		final List<Object[]> trackChanges = new ArrayList<Object[]>();

		Account(long id) {
			this.id = id;
		}
	}

	private static final class Track {
		int id;
		Account owner;
		String deviceTrackId;
		String mountainId;
		String hash;
		String etag;
		String day;
		long runs;
		Instant created;
		Instant updated;
		byte[] data;
	}

	private static final class PendingUpload {
		Account owner;
		String deviceTrackId;
		String mountainId;
		Instant expires;
	}

	private static final String ACCESS_KEY_ID = "DRARIDORSTUBKEY";
	private static final String[] WEEKDAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};

	private final String baseUrl;
	private final byte[] signingSecret = new byte[20];
	private final List<JsonObject> mountains = new ArrayList<JsonObject>();
	private final Map<Long, Account> accounts = new LinkedHashMap<Long, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	private final Map<String, PendingUpload> pending = new HashMap<String, PendingUpload>();
	private final Map<String, Track> tracksByKey = new LinkedHashMap<String, Track>();
	private long nextUserId = 1001;
	private int nextTrackId = 1;

	ApiStore(String baseUrl, InputStream mountainData) {
		this.baseUrl = baseUrl;
		new SecureRandom().nextBytes(signingSecret);
		if (mountainData == null) {
			throw new IllegalStateException("mountains.json is not on the class path");
		}
		JsonObject doc = JsonParser.parseReader(new InputStreamReader(mountainData, StandardCharsets.UTF_8)).getAsJsonObject();
		for (JsonElement e : doc.getAsJsonArray("mountains")) {
			JsonObject m = e.getAsJsonObject();
			// the trail map is served here, so its address follows the base URL as the photos' do
			m.addProperty("trail_map_full_url", baseUrl + "trailmaps/" + m.get("id").getAsString() + ".png");
			mountains.add(m);
		}
	}

	// ---- envelope ----

	Map<String, Object> meta() {
		return meta(Instant.now());
	}

	private static Map<String, Object> meta(Instant timestamp) {
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("timestamp", timestamp.toString());
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("meta", meta);
		return body;
	}

	/** An absent or unreadable time (e.g. "0") is the start of time, so everything is newer. */
	private static Instant since(String time) {
		if (time == null) {
			return Instant.EPOCH;
		}
		try {
			return Instant.parse(time.trim());
		} catch (DateTimeParseException e) {
			return Instant.EPOCH;
		}
	}

	private static String required(Map<String, String> form, String name, String message) {
		String v = form.get(name);
		if (v == null || v.trim().isEmpty() || v.equals("null")) {
			throw new ApiException(400, "invalid_" + name, message);
		}
		return v.trim();
	}

	private static double number(Map<String, String> form, String name) {
		try {
			return Double.parseDouble(form.get(name));
		} catch (RuntimeException e) {
			return 0d;
		}
	}

	// ---- accounts ----

	synchronized Account account(String token) {
		Account a = token == null ? null : tokens.get(token);
		if (a == null) {
			throw new ApiException(401, "auth_required", "Please log in again");
		}
		return a;
	}

	private Account newAccount() {
		Account a = new Account(nextUserId++);
		accounts.put(a.id, a);
		return a;
	}

	private Map<String, Object> session(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, a);
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("id", String.valueOf(a.id));
		p.put("token", token);
		p.put("expires", Instant.now().plus(30, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
		p.put("first_name", a.firstName);
		p.put("last_name", a.lastName);
		p.put("email", a.email);
		p.put("facebook_id", a.facebookId);
		p.put("twitter_update", false);
		p.put("facebook_publish_checkins", false);
		p.put("facebook_publish_stream", false);
		p.put("facebook_offline_access", a.facebookId != null);
		Map<String, Object> u = new LinkedHashMap<String, Object>();
		u.put("id", String.valueOf(a.id));
		u.put("first_name", a.firstName);
		u.put("last_name", a.lastName);
		u.put("email", a.email);
		Map<String, Object> body = meta();
		body.put("permissions", p);
		body.put("user", u);
		return body;
	}

	synchronized Map<String, Object> register(Map<String, String> form) {
		String email = required(form, "email", "Please enter your email address").toLowerCase();
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			throw new ApiException(400, "invalid_email", "Please enter a valid email address");
		}
		String password = required(form, "password", "Please enter a password");
		if (password.length() < 6) {
			throw new ApiException(400, "invalid_password", "The password must have at least 6 characters");
		}
		for (Account a : accounts.values()) {
			if (email.equals(a.email)) {
				throw new ApiException(409, "email_taken", "An account with this email already exists");
			}
		}
		Account a = newAccount();
		a.email = email;
		a.password = password;
		a.firstName = required(form, "first_name", "Please enter your first name");
		a.lastName = required(form, "last_name", "Please enter your last name");
		locate(a, number(form, "latitude"), number(form, "longitude"));
		return session(a);
	}

	synchronized Map<String, Object> login(Map<String, String> form) {
		String email = required(form, "email", "Please enter your email address").toLowerCase();
		String password = required(form, "password", "Please enter your password");
		for (Account a : accounts.values()) {
			if (email.equals(a.email) && password.equals(a.password)) {
				return session(a);
			}
		}
		throw new ApiException(401, "invalid_credentials", "Invalid email or password");
	}

	synchronized Map<String, Object> facebookLogin(Map<String, String> form) {
		String fbId = required(form, "facebook_id", "Missing Facebook id");
		String fbToken = required(form, "facebook_token", "Missing Facebook token");
		Account found = null;
		for (Account a : accounts.values()) {
			if (fbId.equals(a.facebookId)) {
				found = a;
			}
		}
		if (found == null) {
			found = newAccount();
			found.facebookId = fbId;
			found.firstName = "Facebook";
			found.lastName = "User " + fbId;
			locate(found, number(form, "latitude"), number(form, "longitude"));
		}
		found.facebookToken = fbToken;
		return session(found);
	}

	synchronized void logout(String token) {
		account(token);
		tokens.remove(token);
	}

	/** The city and state of the nearest ski area within 150 km, as the account's home. */
	private void locate(Account a, double lat, double lng) {
		double best = 150d;
		for (JsonObject m : mountains) {
			double d = distanceKm(lat, lng, m.get("latitude").getAsDouble(), m.get("longitude").getAsDouble());
			if (d < best) {
				best = d;
				a.city = m.get("city").getAsString();
				a.state = m.get("state").getAsString();
			}
		}
	}

	private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371d * 2 * Math.asin(Math.sqrt(h));
	}

	// ---- mountains ----

	private JsonObject find(String id) {
		for (JsonObject m : mountains) {
			if (m.get("id").getAsString().equals(id)) {
				return m;
			}
		}
		return null;
	}

	/** All mountains, or those of the given ids (unknown ids are left out). */
	synchronized Map<String, Object> mountains(List<String> ids) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		if (ids == null) {
			list.addAll(mountains);
		} else {
			for (String id : ids) {
				JsonObject m = find(id);
				if (m != null) {
					list.add(m);
				}
			}
		}
		Map<String, Object> body = meta();
		body.put("mountains", list);
		return body;
	}

	synchronized Map<String, Object> mountain(String id) {
		JsonObject m = find(id);
		if (m == null) {
			throw new ApiException(404, "not_found", "No mountain with id " + id);
		}
		return mountains(List.of(id));
	}

	private static Map<String, Object> syncRecord(JsonObject m) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("id", m.get("id").getAsString());
		r.put("name", m.get("name").getAsString());
		r.put("latitude", m.get("latitude").getAsFloat());
		r.put("longitude", m.get("longitude").getAsFloat());
		r.put("updated_at", m.get("updated_at").getAsString());
		return r;
	}

	/** New and updated mountains since lastSync; everything is new without one. */
	synchronized Map<String, Object> syncMountains(String lastSync) {
		Instant now = Instant.now();
		Instant since = since(lastSync);
		List<Object> added = new ArrayList<Object>();
		List<Object> updated = new ArrayList<Object>();
		List<Object> deleted = new ArrayList<Object>();
		for (JsonObject m : mountains) {
			if (lastSync == null || since(m.get("created_at").getAsString()).isAfter(since)) {
				added.add(syncRecord(m));
			} else if (since(m.get("updated_at").getAsString()).isAfter(since)) {
				updated.add(syncRecord(m));
			}
		}
		// the data file only grows, so no mountain is ever deleted
		Map<String, Object> body = meta(now);
		body.put("new_mountains", added);
		body.put("updated_mountains", updated);
		body.put("deleted_mountains", deleted);
		return body;
	}

	/** Three days (today, +1, +2) of weather made from the mountain's snow figures and latitude. */
	synchronized Map<String, Object> weather(String id) {
		JsonObject m = find(id);
		if (m == null) {
			throw new ApiException(404, "not_found", "No mountain with id " + id);
		}
		double lat = m.get("latitude").getAsDouble();
		int snow24 = m.get("snow_24").getAsInt();
		int snow48 = m.get("snow_48").getAsInt();
		LocalDate today = LocalDate.now();
		List<Object> days = new ArrayList<Object>();
		for (int i = 0; i < 3; i++) {
			LocalDate date = today.plusDays(i);
			int seed = Math.abs((id + date).hashCode());
			int high = (int) Math.round(52 - (lat - 35) * 1.2) - seed % 7;
			int low = high - 12 - seed % 5;
			// fresh snow keeps falling on the first day where it fell lately; later days vary
			int snow = i == 0 ? snow24 / 2 : (snow48 > 0 ? seed % (1 + snow48 / 2) : 0);
			String icon;
			String conditions;
			int precip;
			if (snow > 0) {
				icon = low < 32 ? "snow" : "rain";
				conditions = low < 32 ? "Snow" : "Rain";
				precip = 60 + seed % 40;
			} else if (seed % 3 == 0) {
				icon = "partlycloudy";
				conditions = "Partly Cloudy";
				precip = seed % 20;
			} else {
				icon = "clear";
				conditions = "Clear";
				precip = seed % 10;
			}
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			d.put("day", date.toString());
			d.put("high_temp", high);
			d.put("low_temp", low);
			d.put("conditions", conditions);
			d.put("icon", icon);
			d.put("pct_chance_precip", precip);
			d.put("qpf_allday", snow / 10);
			d.put("qpf_day", snow / 20);
			d.put("qpf_night", snow / 10 - snow / 20);
			d.put("snow_allday", snow);
			d.put("snow_day", snow / 2);
			d.put("snow_night", snow - snow / 2);
			d.put("max_wind_speed", 10 + seed % 25);
			d.put("max_wind_dir", new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[seed % 8]);
			d.put("avg_wind_speed", 5 + seed % 10);
			d.put("avg_wind_dir", new String[] {"N", "NE", "E", "SE", "S", "SW", "W", "NW"}[(seed / 8) % 8]);
			d.put("max_humidity", 70 + seed % 30);
			d.put("min_humidity", 30 + seed % 30);
			d.put("avg_humidity", 50 + seed % 30);
			days.add(d);
		}
		Map<String, Object> body = meta();
		body.put("weather", days);
		return body;
	}

	// ---- favourites ----

	synchronized Map<String, Object> syncFavorites(Account a, JsonObject request) {
		Instant now = Instant.now();
		Instant since = since(request.has("last_sync_time") ? request.get("last_sync_time").getAsString() : null);
		if (request.has("changes") && request.get("changes").isJsonArray()) {
			for (JsonElement e : request.getAsJsonArray("changes")) {
				JsonObject c = e.getAsJsonObject();
				String id = c.has("id") ? c.get("id").getAsString() : null;
				String change = c.has("change") ? c.get("change").getAsString() : "";
				if (!change.equalsIgnoreCase("favorited") && !change.equalsIgnoreCase("unfavorited")) {
					throw new ApiException(400, "invalid_change", "Unknown change: " + change);
				}
				if (id != null && find(id) != null) {
					a.favorites.put(id, new Object[] {change.equalsIgnoreCase("favorited"), now});
				}
			}
		}
		List<Object> updates = new ArrayList<Object>();
		for (Map.Entry<String, Object[]> f : a.favorites.entrySet()) {
			Instant at = (Instant) f.getValue()[1];
			if (at.isAfter(since)) {
				Map<String, Object> u = new LinkedHashMap<String, Object>();
				u.put("id", f.getKey());
				u.put("change", (Boolean) f.getValue()[0] ? "favorited" : "unfavorited");
				u.put("updated_at", at.toString());
				updates.add(u);
			}
		}
		Map<String, Object> body = meta(now);
		body.put("updates", updates);
		return body;
	}

	// ---- push ----

	synchronized Map<String, Object> registerPush(Account a, Map<String, String> form) {
		a.pushDeviceId = required(form, "push_device_id", "Missing push device id");
		a.pushDeviceType = form.get("push_device_type");
		return meta();
	}

	/** Forgets the account's push device if it is the one named; a newer registration stays. */
	synchronized Map<String, Object> unregisterPush(Account a, Map<String, String> query) {
		if (required(query, "push_device_id", "Missing push device id").equals(a.pushDeviceId)) {
			a.pushDeviceId = null;
			a.pushDeviceType = null;
		}
		return meta();
	}

	// ---- profile ----

	synchronized Map<String, Object> profile(Account a) {
		Set<String> resorts = new HashSet<String>();
		Set<String> days = new HashSet<String>();
		long runs = 0;
		for (Track t : tracksByKey.values()) {
			if (t.owner == a) {
				if (t.mountainId != null && !t.mountainId.startsWith("-") && !t.mountainId.equals("0")) {
					resorts.add(t.mountainId);
				}
				days.add(t.day);
				runs += t.runs;
			}
		}
		Map<String, Object> p = new LinkedHashMap<String, Object>();
		p.put("first_name", a.firstName);
		p.put("last_name", a.lastName);
		p.put("city", a.city);
		p.put("state", a.state);
		p.put("total_resorts", String.valueOf(resorts.size()));
		p.put("total_days", String.valueOf(days.size()));
		p.put("total_runs", String.valueOf(runs));
		p.put("profile_photo", baseUrl + "photos/" + a.id + ".png");
		Map<String, Object> body = meta();
		body.put("profile", p);
		return body;
	}

	// ---- tracks ----

	/** Step 1 of an upload: a signed form for the upload endpoint, good for one hour. */
	synchronized Map<String, Object> createTrack(Account a, Map<String, String> form) {
		PendingUpload p = new PendingUpload();
		p.owner = a;
		p.deviceTrackId = required(form, "device_track_id", "Missing device track id");
		p.mountainId = required(form, "mountain_id", "Missing mountain id");
		p.expires = Instant.now().plus(1, ChronoUnit.HOURS);
		String key = "tracks/" + a.id + "/" + UUID.randomUUID() + ".json.gz";
		pending.put(key, p);
		String redirect = baseUrl + "tracks/uploaded";
		String policyJson = "{\"expiration\":\"" + p.expires.truncatedTo(ChronoUnit.SECONDS) + "\",\"conditions\":["
				+ "{\"key\":\"" + key + "\"},{\"acl\":\"private\"},{\"success_action_redirect\":\"" + redirect + "\"}]}";
		String policy = Base64.getEncoder().encodeToString(policyJson.getBytes(StandardCharsets.UTF_8));
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("key", key);
		f.put("AWSAccessKeyId", ACCESS_KEY_ID);
		f.put("acl", "private");
		f.put("success_action_redirect", redirect);
		f.put("policy", policy);
		f.put("signature", sign(policy));
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("action", baseUrl + "tracks/upload");
		body.put("form", f);
		return body;
	}

	private String sign(String policy) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(signingSecret, "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(policy.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Step 2: checks the signed form, stores the gzip track file; answers the redirect location. */
	synchronized String upload(Map<String, String> fields, byte[] file) {
		String key = fields.get("key");
		String policy = fields.get("policy");
		if (!ACCESS_KEY_ID.equals(fields.get("AWSAccessKeyId")) || policy == null
				|| !sign(policy).equals(fields.get("signature"))) {
			throw new ApiException(403, "signature_mismatch", "The upload form signature does not match");
		}
		String policyJson = new String(Base64.getDecoder().decode(policy), StandardCharsets.UTF_8);
		PendingUpload p = key == null ? null : pending.get(key);
		// Amazon S3 checks a browser upload form against every condition and the expiration in its
		// policy, and rejects fields the policy does not allow. This stub checks less: it only
		// looks for the key's condition as text in the decoded policy, and takes the expiry from
		// its own pending record. The acl and success_action_redirect fields are never compared
		// with the policy.
		if (p == null || !policyJson.contains("{\"key\":\"" + key + "\"}") || Instant.now().isAfter(p.expires)) {
			throw new ApiException(403, "invalid_key", "The upload key is unknown or expired");
		}
		if (file == null || file.length == 0) {
			throw new ApiException(400, "missing_file", "The upload has no file");
		}
		JsonObject json;
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(file))) {
			json = JsonParser.parseString(new String(ApiServer.readAll(in), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (IOException | RuntimeException e) {
			throw new ApiException(400, "invalid_file", "The track file is not gzip-compressed track JSON");
		}
		pending.remove(key);
		Track t = null;
		for (Track existing : tracksByKey.values()) {
			if (existing.owner == p.owner && existing.deviceTrackId.equals(p.deviceTrackId)) {
				t = existing;
			}
		}
		Instant now = Instant.now();
		if (t == null) {
			t = new Track();
			t.id = nextTrackId++;
			t.owner = p.owner;
			t.deviceTrackId = p.deviceTrackId;
			t.created = now;
			p.owner.trackChanges.add(new Object[] {String.valueOf(t.id), "created", now});
		} else {
			tracksByKey.values().remove(t);
		}
		t.mountainId = p.mountainId;
		t.updated = now;
		t.data = file;
		t.hash = hex("SHA-1", file);
		t.etag = hex("MD5", file);
		t.runs = runsOf(json);
		t.day = dayOf(json, now);
		tracksByKey.put(key, t);
		// Amazon S3 appends the bucket as well as the key and etag to the success_action_redirect
		// address. This stub appends only the key and the etag.
		return fields.get("success_action_redirect") + "?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
				+ "&etag=" + t.etag;
	}

	private static long runsOf(JsonObject track) {
		try {
			return track.getAsJsonObject("stats").getAsJsonObject("counts").get("runs").getAsLong();
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The UTC day the track started (start_time in ms or s since the epoch), else the upload day. */
	private static String dayOf(JsonObject track, Instant fallback) {
		try {
			long start = track.get("start_time").getAsLong();
			if (start > 0) {
				Instant at = start > 100000000000L ? Instant.ofEpochMilli(start) : Instant.ofEpochSecond(start);
				return at.atOffset(ZoneOffset.UTC).toLocalDate().toString();
			}
		} catch (RuntimeException e) {
			// no usable start time
		}
		return fallback.atOffset(ZoneOffset.UTC).toLocalDate().toString();
	}

	private static String hex(String algorithm, byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Step 3: the track stored under the upload key. */
	synchronized Map<String, Object> uploadedTrack(String key) {
		Track t = key == null ? null : tracksByKey.get(key);
		if (t == null) {
			throw new ApiException(404, "not_found", "No uploaded track for this key");
		}
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("id", t.id);
		body.put("device_track_id", t.deviceTrackId);
		body.put("track_hash", t.hash);
		body.put("etag", t.etag);
		body.put("user_id", String.valueOf(t.owner.id));
		body.put("mountain_id", t.mountainId);
		body.put("status", "processed");
		body.put("source", "android");
		body.put("created_at", t.created.toString());
		body.put("updated_at", t.updated.toString());
		return body;
	}

	/** me/tracks: applies "deleted" changes to the user's tracks; answers the changes since last sync. */
	synchronized Map<String, Object> syncTracks(Account a, JsonObject request) {
		Instant now = Instant.now();
		Instant since = since(request.has("last_sync_time") ? request.get("last_sync_time").getAsString() : null);
		if (request.has("changes") && request.get("changes").isJsonArray()) {
			for (JsonElement e : request.getAsJsonArray("changes")) {
				JsonObject c = e.getAsJsonObject();
				String id = c.has("id") ? c.get("id").getAsString() : "";
				String change = c.has("change") ? c.get("change").getAsString() : "";
				if (!change.equalsIgnoreCase("deleted")) {
					throw new ApiException(400, "invalid_change", "Unknown change: " + change);
				}
				boolean removed = tracksByKey.values().removeIf(t -> t.owner == a && String.valueOf(t.id).equals(id));
				if (removed) {
					a.trackChanges.add(new Object[] {id, "deleted", now});
				}
			}
		}
		List<Object> updates = new ArrayList<Object>();
		for (Object[] c : a.trackChanges) {
			if (((Instant) c[2]).isAfter(since)) {
				Map<String, Object> u = new LinkedHashMap<String, Object>();
				u.put("id", c[0]);
				u.put("change", c[1]);
				u.put("updated_at", c[2].toString());
				updates.add(u);
			}
		}
		Map<String, Object> body = meta(now);
		body.put("updates", updates);
		return body;
	}
}
