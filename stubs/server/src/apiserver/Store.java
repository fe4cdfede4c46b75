/*
 * The in-memory data of the API server replacement (see ApiServer): members, photos, relations,
 * messages, status posts and the records kept (reports, support mails, debug reports...), with the
 * data the server ships (places.json, texts.json under stubs/server/data/apiserver/) and the seed
 * loader. Callers hold the lock (ApiServer synchronizes every request on the store).
 */
package apiserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {

	/** Profile fields stored as given (option keys or text) and answered by user.full_profile. */
	static final String[] PROFILE_FIELDS = { "height", "about_me", "eye_color", "body_type", "hair_color", "race",
			"religion", "languages", "marital_status", "profession", "income", "interested_in" };
	static final String[] PHOTO_SIZES = { "small", "medium", "large" };
	static final int[] PHOTO_PIXELS = { 100, 320, 640 };

	static final class Place {
		final JSONObject json;
		final String id, country, state, city, label;
		final double lat, lng;

		Place(JSONObject j) {
			json = j;
			id = j.optString("location_id");
			country = j.optString("country_code");
			state = j.optString("state_code");
			city = j.optString("city_name");
			label = j.optString("location_string");
			lat = j.optDouble("latitude");
			lng = j.optDouble("longitude");
		}
	}

	static final class Photo {
		int id, duid, score;
		boolean priv;
		final Map<String, byte[]> jpeg = new HashMap<>();
	}

	static final class Member {
		int duid;
		String email, password, md5, fuid = "", username, gender, seeking, birthDate;
		Place place;
		final Map<String, String> profile = new HashMap<>();
		final List<Photo> photos = new ArrayList<>(); // the primary photo first
		boolean discreet, inactive, acceptEmail = true, pushEnabled = true, alwaysOnline, featured, requestPic, membersOnly;
		long lastSeen, viewsSeenAt;
		String flirt;
		final Set<Integer> blocked = new HashSet<>(), favorites = new LinkedHashSet<>(), privateAllowed = new HashSet<>();
		final Map<Integer, String> votes = new LinkedHashMap<>(); // rated duid -> YES, NO or MAYBE
		final Set<Integer> offered = new HashSet<>(); // shown in the match game, not rated yet
		final JSONObject wywa = new JSONObject();
	}

	/** A friend request (state pending, accepted or declined) or a friendship. */
	static final class Link {
		int id, from, to;
		long time;
		String state;
	}

	static final class View {
		int viewer, viewed;
		long time;
	}

	static final class Message {
		int id, thread, from, to;
		String text, kind = "message";
		long time;
		boolean viewed, privateRequest;
		Photo attachment;
		final Set<Integer> deletedFor = new HashSet<>();
	}

	/** A status feed entry: type 1 status text, 3 profile changed, 4 photos added. */
	static final class Post {
		int id, duid, type;
		String text = "";
		boolean friendsOnly;
		long time;
		final List<Photo> photos = new ArrayList<>();
	}

	static final class Popup {
		int id, duid, type;
		String response;
	}

	final String baseUrl;
	final JSONObject texts;
	final List<Place> places = new ArrayList<>();
	final Map<Integer, Member> members = new LinkedHashMap<>();
	final Map<String, Integer> tokens = new HashMap<>();
	final Map<Integer, Photo> photos = new HashMap<>();
	final List<Link> requests = new ArrayList<>(), friendships = new ArrayList<>();
	final List<View> views = new ArrayList<>();
	final List<Message> messages = new ArrayList<>();
	final Map<String, Integer> threads = new HashMap<>();
	final List<Post> posts = new ArrayList<>();
	final List<Popup> popups = new ArrayList<>();
	/** Records kept for inspection: each the params received (plus who sent them). */
	public final List<JSONObject> reports = new ArrayList<>(), supportMails = new ArrayList<>(),
			passwordResets = new ArrayList<>(), devices = new ArrayList<>(), debugReports = new ArrayList<>(),
			popupAnswers = new ArrayList<>(), receipts = new ArrayList<>();
	private final Map<String, byte[]> noPic = new HashMap<>();
	private int nextDuid = 1000, nextId = 1;

	Store(String baseUrl) {
		this.baseUrl = baseUrl;
		try {
			texts = new JSONObject(resource("texts.json"));
			JSONArray p = new JSONArray(resource("places.json"));
			for (int i = 0; i < p.length(); i++) {
				places.add(new Place(p.getJSONObject(i)));
			}
		} catch (JSONException | IOException e) {
			throw new IllegalStateException("apiserver data files", e);
		}
	}

	static String resource(String name) throws IOException {
		try (InputStream in = Store.class.getResourceAsStream(name)) {
			if (in == null) {
				throw new IOException("missing resource apiserver/" + name);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	long now() {
		return System.currentTimeMillis();
	}

	int id() {
		return nextId++;
	}

	Object text(String key) {
		return texts.opt(key);
	}

	// ---- members

	Member member(int duid) {
		return members.get(duid);
	}

	Member byToken(String auth) {
		Integer duid = auth == null ? null : tokens.get(auth);
		return duid == null ? null : members.get(duid);
	}

	Member find(String what) {
		if (what == null || what.isEmpty()) {
			return null;
		}
		for (Member m : members.values()) {
			if (what.equalsIgnoreCase(m.username) || what.equalsIgnoreCase(m.email) || what.equals(String.valueOf(m.duid))) {
				return m;
			}
		}
		return null;
	}

	Member byMd5(String md5) {
		for (Member m : members.values()) {
			if (md5 != null && md5.equals(m.md5)) {
				return m;
			}
		}
		return null;
	}

	Member newMember(int duid) {
		Member m = new Member();
		m.duid = duid > 0 ? duid : nextDuid;
		nextDuid = Math.max(nextDuid, m.duid) + 1;
		m.lastSeen = now();
		m.md5 = md5(m.duid + ":" + System.nanoTime() + ":" + Math.random());
		for (String category : MessagingHandler.WYWA_CATEGORIES) {
			Handler.put(m.wywa, category, Handler.o("setting", "off"));
		}
		members.put(m.duid, m);
		return m;
	}

	/** A username free for a new member, made from the wanted one (e.g. the e-mail's local part). */
	String freeUsername(String wanted) {
		String base = wanted.replaceAll("[^A-Za-z0-9_]", "");
		if (base.length() < 3) {
			base = "member" + base;
		}
		String name = base;
		for (int i = 2; find(name) != null; i++) {
			name = base + i;
		}
		return name;
	}

	String login(Member m) {
		String token = md5("auth:" + m.duid + ":" + System.nanoTime() + ":" + Math.random());
		tokens.put(token, m.duid);
		m.lastSeen = now();
		return token;
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static LocalDate birthDate(String s) {
		try {
			String[] p = s.trim().split("[-/ ]");
			return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
		} catch (RuntimeException e) {
			return null;
		}
	}

	static int age(Member m) {
		LocalDate b = m.birthDate == null ? null : birthDate(m.birthDate);
		return b == null ? 0 : Period.between(b, LocalDate.now()).getYears();
	}

	/** Online: marked so in the seed, or logged in and seen in the last few minutes. */
	boolean online(Member m) {
		return m.alwaysOnline || (tokens.containsValue(m.duid) && now() - m.lastSeen < texts.optInt("online_minutes", 15) * 60000L);
	}

	static String time(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	/** Members the viewer may see: not the viewer, not inactive, no block either way. */
	boolean visible(Member m, Member viewer) {
		return m != viewer && !m.inactive && (viewer == null || (!m.blocked.contains(viewer.duid) && !viewer.blocked.contains(m.duid)));
	}

	int popularity(Member m) {
		int n = 0;
		for (View v : views) {
			n += v.viewed == m.duid ? 1 : 0;
		}
		for (Member o : members.values()) {
			n += ("YES".equals(o.votes.get(m.duid)) ? 1 : 0) + (o.favorites.contains(m.duid) ? 1 : 0) + (friends(o, m) ? 1 : 0);
		}
		return n;
	}

	// ---- photos

	String photoUrl(Photo p, String size) {
		return baseUrl + "photos/" + (p == null ? "nopic" : String.valueOf(p.id)) + "_" + size + ".jpg";
	}

	/** Photos of the owner that the viewer may see (private ones only when the owner allowed it). */
	List<Photo> visiblePhotos(Member owner, Member viewer) {
		List<Photo> list = new ArrayList<>();
		for (Photo p : owner.photos) {
			if (!p.priv || owner == viewer || (viewer != null && owner.privateAllowed.contains(viewer.duid))) {
				list.add(p);
			}
		}
		return list;
	}

	/** The member's first public photo, as others see it in lists. */
	String pic(Member m, String size) {
		for (Photo p : m.photos) {
			if (!p.priv) {
				return photoUrl(p, size);
			}
		}
		return photoUrl(null, size);
	}

	/** The member's primary photo, as the member sees it (session main_pic). */
	String mainPic(Member m) {
		return photoUrl(m.photos.isEmpty() ? null : m.photos.get(0), "medium");
	}

	JSONObject photoJson(Photo p) {
		JSONObject url = new JSONObject();
		for (String size : PHOTO_SIZES) {
			Handler.put(url, size, photoUrl(p, size));
		}
		return Handler.o("pic_num", p == null ? "0" : String.valueOf(p.id), "score", p == null ? 0 : p.score, "url", url,
				"private", p != null && p.priv);
	}

	String picOrder(Member m) {
		StringBuilder sb = new StringBuilder();
		for (Photo p : m.photos) {
			sb.append(sb.length() > 0 ? "," : "").append(p.id);
		}
		return sb.toString();
	}

	Photo addPhoto(Member m, BufferedImage image, boolean priv) {
		Photo p = new Photo();
		p.id = id();
		p.duid = m.duid;
		p.priv = priv;
		for (int i = 0; i < PHOTO_SIZES.length; i++) {
			p.jpeg.put(PHOTO_SIZES[i], jpeg(scale(image, PHOTO_PIXELS[i])));
		}
		photos.put(p.id, p);
		m.photos.add(p);
		return p;
	}

	/** The bytes of a served photo file "<id>_<size>.jpg" (or "nopic_<size>.jpg"), or null. */
	byte[] image(String file) {
		String[] parts = file.replace(".jpg", "").split("_");
		if (parts.length != 2) {
			return null;
		}
		if (parts[0].equals("nopic")) {
			for (int i = 0; i < PHOTO_SIZES.length; i++) {
				if (PHOTO_SIZES[i].equals(parts[1]) && !noPic.containsKey(parts[1])) {
					noPic.put(parts[1], jpeg(solid(Color.LIGHT_GRAY, PHOTO_PIXELS[i])));
				}
			}
			return noPic.get(parts[1]);
		}
		try {
			Photo p = photos.get(Integer.parseInt(parts[0]));
			return p == null ? null : p.jpeg.get(parts[1]);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static BufferedImage solid(Color c, int size) {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, size, size);
		g.dispose();
		return img;
	}

	/** The image scaled to fit a box of the given side (never enlarged), as RGB. */
	static BufferedImage scale(BufferedImage src, int box) {
		double f = Math.min(1.0, Math.min((double) box / src.getWidth(), (double) box / src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(src, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		return img;
	}

	static byte[] jpeg(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "jpg", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- rows the lists answer

	/** The user row every list reads (SearchResultAdapter, DashboardAdapter, FriendsAndFavsAdapter...). */
	JSONObject userRow(Member m, Member viewer) {
		return Handler.o("duid", m.duid, "pic", pic(m, "medium"), "username", m.username, "age", age(m),
				"location", m.place == null ? "" : m.place.label, "online_status", online(m) ? "ONLINE" : "OFFLINE",
				"seeking", m.seeking, "gender", m.gender, "last_login", time(m.lastSeen),
				"npics", visiblePhotos(m, viewer).size(), "discreet", m.discreet ? "Y" : "N");
	}

	/** A member's profile as the viewer sees it (user.profile; the match game's "profile"). */
	JSONObject profileJson(Member m, Member viewer, boolean noPicOff) {
		JSONObject j = userRow(m, viewer);
		JSONArray list = new JSONArray();
		for (Photo p : visiblePhotos(m, viewer)) {
			list.put(photoJson(p));
		}
		if (list.length() == 0 && !noPicOff) {
			list.put(photoJson(null));
		}
		Handler.put(j, "photos", list);
		Handler.put(j, "main_pic", m == viewer ? mainPic(m) : pic(m, "medium"));
		Handler.put(j, "num_visible_photos", m == viewer ? -1 : texts.optInt("num_visible_photos", 2));
		for (String f : PROFILE_FIELDS) {
			Handler.put(j, f, m.profile.containsKey(f) ? m.profile.get(f) : "");
		}
		if (m.place != null) {
			Handler.put(j, "city_name", m.place.city);
			Handler.put(j, "state_code", m.place.state);
			Handler.put(j, "country_code", m.place.country);
			Handler.put(j, "location_id", m.place.id);
		}
		Handler.put(j, "membership", "FREE");
		if (viewer != null && viewer != m) {
			Handler.put(j, "is_friend", friends(m, viewer));
			Handler.put(j, "is_favorite", viewer.favorites.contains(m.duid));
			Handler.put(j, "user_blocked", viewer.blocked.contains(m.duid) ? 1 : 0);
			Handler.put(j, "mutual_match", mutual(m, viewer));
			Handler.put(j, "thread_id", existingThread(m, viewer));
		}
		return j;
	}

	// ---- places

	Place place(String id) {
		for (Place p : places) {
			if (p.id.equalsIgnoreCase(id == null ? "" : id.trim())) {
				return p;
			}
		}
		return null;
	}

	/** A place by id, or else by city name within the country (when given). */
	Place place(String idOrCity, String country) {
		Place p = place(idOrCity);
		if (p == null && idOrCity != null) {
			for (Place q : places) {
				if (q.city.equalsIgnoreCase(idOrCity.trim()) && (country == null || country.isEmpty() || q.country.equalsIgnoreCase(country))) {
					return q;
				}
			}
		}
		return p;
	}

	static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	// ---- relations

	Link friendship(Member a, Member b) {
		for (Link l : friendships) {
			if ((l.from == a.duid && l.to == b.duid) || (l.from == b.duid && l.to == a.duid)) {
				return l;
			}
		}
		return null;
	}

	boolean friends(Member a, Member b) {
		return friendship(a, b) != null;
	}

	Link link(List<Link> list, Member from, Member to, String state) {
		Link l = new Link();
		l.id = id();
		l.from = from.duid;
		l.to = to.duid;
		l.time = now();
		l.state = state;
		list.add(l);
		return l;
	}

	boolean mutual(Member a, Member b) {
		return "YES".equals(a.votes.get(b.duid)) && "YES".equals(b.votes.get(a.duid));
	}

	List<Member> matches(Member m) {
		List<Member> list = new ArrayList<>();
		for (Integer duid : m.votes.keySet()) {
			Member o = members.get(duid);
			if (o != null && mutual(m, o) && visible(o, m)) {
				list.add(0, o);
			}
		}
		return list;
	}

	void view(Member viewer, Member viewed, long time) {
		views.removeIf(v -> v.viewer == viewer.duid && v.viewed == viewed.duid);
		View v = new View();
		v.viewer = viewer.duid;
		v.viewed = viewed.duid;
		v.time = time;
		views.add(v);
	}

	/** Members who viewed m, the latest first. */
	List<Member> viewers(Member m) {
		List<View> list = new ArrayList<>(views);
		list.sort((a, b) -> Long.compare(b.time, a.time));
		List<Member> out = new ArrayList<>();
		for (View v : list) {
			Member o = members.get(v.viewer);
			if (v.viewed == m.duid && o != null && visible(o, m)) {
				out.add(o);
			}
		}
		return out;
	}

	int newViews(Member m) {
		int n = 0;
		for (View v : views) {
			n += v.viewed == m.duid && v.time > m.viewsSeenAt ? 1 : 0;
		}
		return n;
	}

	int thread(Member a, Member b) {
		if (existingThread(a, b) == 0) {
			threads.put(Math.min(a.duid, b.duid) + ":" + Math.max(a.duid, b.duid), id());
		}
		return existingThread(a, b);
	}

	/** The id of the thread between the two, or 0 when they never wrote. */
	int existingThread(Member a, Member b) {
		Integer t = threads.get(Math.min(a.duid, b.duid) + ":" + Math.max(a.duid, b.duid));
		return t == null ? 0 : t;
	}

	Message send(Member from, Member to, String text, String kind) {
		Message msg = new Message();
		msg.id = id();
		msg.thread = thread(from, to);
		msg.from = from.duid;
		msg.to = to.duid;
		msg.text = text;
		msg.kind = kind;
		msg.time = now();
		messages.add(msg);
		return msg;
	}

	int unread(Member m) {
		int n = 0;
		for (Message msg : messages) {
			n += msg.to == m.duid && !msg.viewed && !msg.deletedFor.contains(m.duid) ? 1 : 0;
		}
		return n;
	}

	int pendingRequests(Member m) {
		int n = 0;
		for (Link l : requests) {
			n += l.to == m.duid && l.state.equals("pending") && members.containsKey(l.from) ? 1 : 0;
		}
		return n;
	}

	/** A feed entry of the member; photos and profile changes join the member's entry of the last hour. */
	Post post(Member m, int type, String text, boolean friendsOnly) {
		if (type != 1) {
			for (int i = posts.size() - 1; i >= 0; i--) {
				Post p = posts.get(i);
				if (p.duid == m.duid && p.type == type && now() - p.time < 3600000L) {
					posts.remove(i);
					p.time = now();
					posts.add(p);
					return p;
				}
			}
		}
		Post p = new Post();
		p.id = id();
		p.duid = m.duid;
		p.type = type;
		p.text = text;
		p.friendsOnly = friendsOnly;
		p.time = now();
		posts.add(p);
		return p;
	}

	// ---- seed

	/*
	 * Seed format (a JSON object; every key optional). Members are referred to by username, e-mail
	 * or duid, so a seed may also name members registered earlier through the app.
	 * {
	 *   "members": [ { "username": "anna", "email": "anna@example.com", "password": "secret1" (or "md5"),
	 *       "duid": 2001 (optional), "gender": "WOMAN", "seeking": "MAN", "birth_date": "1990-05-17" (or "age": 34),
	 *       "location_id": "10001" (a place of places.json; default the first place), "fuid": "...",
	 *       "online": true, "featured": true, "discreet": false, "inactive": false, "last_login_ago": 3600,
	 *       "height": "...", "about_me": "...", (any of PROFILE_FIELDS),
 *       "members_only": false (true: only paying members may read this member's messages or write to
 *           the member, so messaging answers pay_error to every member here, all being FREE),
	 *       "photos": [ { "color": "#cc4466", "private": false, "score": 3 }, ... ] (or a count) } ],
	 *   "friends":         [ ["anna", "bob"] ],
	 *   "friend_requests": [ { "from": "carl", "to": "anna" } ],
	 *   "favorites":       [ { "from": "anna", "to": "bob" } ],
	 *   "blocks":          [ { "from": "anna", "to": "dave" } ],
	 *   "views":           [ { "viewer": "bob", "viewed": "anna", "ago": 600 } ],
	 *   "votes":           [ { "from": "bob", "to": "anna", "rating": "YES" } ],
	 *   "status_posts":    [ { "member": "bob", "status": "Hello", "friends_only": false, "ago": 60 } ]
	 *                      (or "type": 4 with "photos": [0, 1] = indexes of the member's photos),
	 *   "messages":        [ { "from": "bob", "to": "anna", "text": "Hi", "ago": 30, "viewed": false,
	 *                          "private_request": false, "photo": 0 (attach the sender's photo #0) } ],
	 *   "popups":          [ { "member": "anna", "type": 1 } ] (PopupManager types 1-5)
	 * }
	 */
	void seed(JSONObject seed) throws JSONException {
		JSONArray list = seed.optJSONArray("members");
		for (int i = 0; list != null && i < list.length(); i++) {
			seedMember(list.getJSONObject(i), i);
		}
		list = seed.optJSONArray("friends");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONArray pair = list.optJSONArray(i);
			JSONObject o = pair == null ? list.getJSONObject(i) : Handler.o("from", pair.get(0), "to", pair.get(1));
			link(friendships, ref(o.opt("from")), ref(o.opt("to")), "friends");
		}
		list = seed.optJSONArray("friend_requests");
		for (int i = 0; list != null && i < list.length(); i++) {
			link(requests, ref(list.getJSONObject(i).opt("from")), ref(list.getJSONObject(i).opt("to")), "pending");
		}
		list = seed.optJSONArray("favorites");
		for (int i = 0; list != null && i < list.length(); i++) {
			ref(list.getJSONObject(i).opt("from")).favorites.add(ref(list.getJSONObject(i).opt("to")).duid);
		}
		list = seed.optJSONArray("blocks");
		for (int i = 0; list != null && i < list.length(); i++) {
			ref(list.getJSONObject(i).opt("from")).blocked.add(ref(list.getJSONObject(i).opt("to")).duid);
		}
		list = seed.optJSONArray("views");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			view(ref(o.opt("viewer")), ref(o.opt("viewed")), now() - o.optLong("ago", 60) * 1000);
		}
		list = seed.optJSONArray("votes");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			ref(o.opt("from")).votes.put(ref(o.opt("to")).duid, o.optString("rating", "YES").toUpperCase(Locale.ROOT));
		}
		list = seed.optJSONArray("status_posts");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Member m = ref(o.opt("member"));
			Post p = new Post();
			p.id = id();
			p.duid = m.duid;
			p.type = o.optInt("type", 1);
			p.text = o.optString("status", "");
			p.friendsOnly = o.optBoolean("friends_only", false);
			p.time = now() - o.optLong("ago", 60) * 1000;
			JSONArray pics = o.optJSONArray("photos");
			for (int k = 0; pics != null && k < pics.length(); k++) {
				p.photos.add(m.photos.get(pics.getInt(k)));
			}
			posts.add(p);
			posts.sort((a, b) -> Long.compare(a.time, b.time));
		}
		list = seed.optJSONArray("messages");
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			Member from = ref(o.opt("from")), to = ref(o.opt("to"));
			boolean request = o.optBoolean("private_request", false);
			String text = o.optString("text", request ? texts.optString("private_request_message") : "");
			Message msg = send(from, to, text.replace("{username}", from.username), request ? "private_request" : "message");
			msg.time = now() - o.optLong("ago", 60) * 1000;
			msg.viewed = o.optBoolean("viewed", false);
			msg.privateRequest = request;
			if (o.has("photo")) {
				msg.attachment = from.photos.get(o.getInt("photo"));
			}
		}
		messages.sort((a, b) -> Long.compare(a.time, b.time));
		list = seed.optJSONArray("popups");
		for (int i = 0; list != null && i < list.length(); i++) {
			Popup p = new Popup();
			p.id = id();
			p.duid = ref(list.getJSONObject(i).opt("member")).duid;
			p.type = list.getJSONObject(i).optInt("type", 1);
			popups.add(p);
		}
	}

	Member ref(Object what) {
		Member m = find(what == null ? null : what.toString());
		if (m == null) {
			throw new IllegalArgumentException("seed: no member " + what);
		}
		return m;
	}

	private void seedMember(JSONObject o, int index) throws JSONException {
		for (String key : new String[] { "duid", "username", "email" }) {
			if (o.has(key) && find(o.getString(key)) != null) {
				throw new IllegalArgumentException("seed: a member with " + key + " " + o.get(key) + " exists already");
			}
		}
		Member m = newMember(o.optInt("duid", 0));
		m.username = o.has("username") ? o.getString("username") : freeUsername("member" + m.duid);
		m.email = o.optString("email", m.username.toLowerCase(Locale.ROOT) + "@members.example");
		m.password = o.optString("password", null);
		m.md5 = o.optString("md5", m.md5);
		m.fuid = o.optString("fuid", "");
		m.gender = o.optString("gender", index % 2 == 0 ? "WOMAN" : "MAN");
		m.seeking = o.optString("seeking", m.gender.equals("WOMAN") ? "MAN" : "WOMAN");
		m.birthDate = o.optString("birth_date", LocalDate.now().minusYears(o.optInt("age", 30)).minusDays(1).toString());
		m.place = place(o.optString("location_id", null), null);
		if (m.place == null) {
			m.place = places.get(0);
		}
		m.alwaysOnline = o.optBoolean("online", false);
		m.featured = o.optBoolean("featured", false);
		m.discreet = o.optBoolean("discreet", false);
		m.inactive = o.optBoolean("inactive", false);
		m.membersOnly = o.optBoolean("members_only", false);
		m.lastSeen = now() - o.optLong("last_login_ago", m.alwaysOnline ? 0 : 86400) * 1000;
		for (String f : PROFILE_FIELDS) {
			if (o.has(f)) {
				m.profile.put(f, o.getString(f));
			}
		}
		JSONArray pics = o.optJSONArray("photos");
		int count = pics == null ? o.optInt("photos", 0) : pics.length();
		for (int k = 0; k < count; k++) {
			JSONObject p = pics == null ? new JSONObject() : pics.optJSONObject(k);
			Color c = p != null && p.has("color") ? Color.decode(p.getString("color"))
					: Color.getHSBColor(((m.duid * 7 + k * 3) % 12) / 12f, 0.5f, 0.85f);
			Photo photo = addPhoto(m, solid(c, PHOTO_PIXELS[PHOTO_PIXELS.length - 1]), p != null && p.optBoolean("private", false));
			photo.score = p == null ? 0 : p.optInt("score", 0);
		}
	}
}
