/*
 * Browsing in the API server replacement (see ApiServer): member search, the dashboard lists,
 * who viewed me, the match game (wanttomeet) and the status feed (sfeed).
 */
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the browsing actions of the API server replacement from the Store. Most of them build a
 * member list in three steps: filter it to what the caller may see (visible, sought), order it
 * (sorted), then page it into rows through list. The match game and rating keep their state on the
 * caller's own member (offered, votes), and the feed reads the store's posts. ApiServer runs each
 * action while holding the store's lock, so these methods read and change store and member fields
 * without locking of their own.
 */
final class BrowseHandler extends Handler {

	BrowseHandler(Store store) {
		super(store);
	}

	@Override
	void register(ApiServer s) {
		// Every action here is registered with needsAuth true, so ApiServer returns a failure
		// before running it without a signed-in member, and r.me is never null below.
		s.add("search.quicksearch", true, this::quickSearch);
		s.add("search.viewed", true, r -> list(r, "users", viewedMe(r)));
		s.add("user.dashboard_popular", true, r -> list(r, "popular", sorted(sought(r.me), 2, null)));
		s.add("user.dashboard_featured", true, this::featured);
		s.add("user.dashboard_whosonline", true, r -> {
			List<Store.Member> online = sought(r.me);
			// Online members are ordered by the "sort" code, defaulting to 3 (last login);
			// distance is measured from the caller's place.
			online.removeIf(m -> !store.online(m));
			return list(r, "whosonline", sorted(online, r.i("sort", 3), r.me.place));
		});
		s.add("user.dashboard_friendsandfavs", true, this::friendsAndFavs);
		s.add("user.dashboard_viewedme", true, r -> list(r, "viewedme", viewedMe(r)));
		s.add("wanttomeet.get_user", true, this::matchUser);
		s.add("wanttomeet.rate_user", true, this::rate);
		s.add("wanttomeet.get_matches", true, r -> list(r, "users", store.matches(r.me)));
		s.add("sfeed.get_feed", true, this::feed);
		s.add("sfeed.add_status", true, this::addStatus);
	}

	/**
	 * Pages the list first, so only the requested page is turned into rows.
	 */
	private JSONObject list(Req r, String key, List<Store.Member> members) {
		return okWithAd(o(key, rows(page(r, members), r.me)));
	}

	/** Everyone the member may see. */
	private List<Store.Member> visible(Store.Member me) {
		List<Store.Member> list = new ArrayList<>();
		for (Store.Member m : store.members.values()) {
			if (store.visible(m, me)) {
				list.add(m);
			}
		}
		return list;
	}

	/** Everyone the member may see whose gender the member seeks. */
	private List<Store.Member> sought(Store.Member me) {
		List<Store.Member> list = visible(me);
		// Only the caller's preference filters here, not whether the other member seeks the
		// caller; an empty or blank seeking keeps everyone.
		list.removeIf(m -> !tokens(me.seeking).isEmpty() && !tokens(me.seeking).contains(m.gender));
		return list;
	}

	private static List<String> tokens(String csv) {
		// Strips spaces and upper-cases, so " Man,woman" gives [MAN, WOMAN], which is compared
		// exactly with stored genders; null or blank gives an empty list, which callers read as no
		// restriction.
		return csv == null || csv.trim().isEmpty() ? new ArrayList<String>() : Arrays.asList(csv.replace(" ", "").toUpperCase(Locale.ROOT).split(","));
	}

	/** Sorts by the app's codes: 1 distance (from the place), 2 popular, 3 last login, 4 number of photos. */
	private List<Store.Member> sorted(List<Store.Member> list, int sort, Store.Place from) {
		Comparator<Store.Member> c;
		// Distance needs a place; without one, code 1 falls through to popularity, as do unknown
		// codes such as 0. Members with no place get 1e9 km, so they sort last.
		if (sort == 1 && from != null) {
			c = Comparator.comparingDouble(m -> m.place == null ? 1e9 : Store.distanceKm(from.lat, from.lng, m.place.lat, m.place.lng));
		} else if (sort == 3) {
			// False sorts before true, so online members come first, then the most recently seen.
			c = Comparator.comparing((Store.Member m) -> !store.online(m)).thenComparing(m -> -m.lastSeen);
		} else if (sort == 4) {
			c = Comparator.comparingInt(m -> -m.photos.size());
		} else {
			c = Comparator.comparingInt(m -> -store.popularity(m));
		}
		// The duid tie-break keeps equal members in a fixed order, so pages neither repeat nor
		// skip anyone.
		list.sort(c.thenComparingInt(m -> m.duid));
		return list;
	}

	private JSONObject quickSearch(Req r) {
		List<Store.Member> list = visible(r.me);
		String username = r.p("username", null);
		// The centre is used only for the distance sort; without one, distance is measured from
		// the caller's own place.
		Store.Place center = store.place(r.p("location"), r.p("country_code"));
		// A username search skips every other filter except discreet; the match is a
		// case-insensitive substring, so "an" finds "Dana".
		if (username != null) {
			list.removeIf(m -> !m.username.toLowerCase(Locale.ROOT).contains(username.trim().toLowerCase(Locale.ROOT)));
		} else {
			List<String> seeking = tokens(r.p("seeking"));
			String gender = r.p("gender", null), country = r.p("country_code", null);
			// Missing bounds default to 0 and 999, and both bounds are inclusive.
			int from = r.i("start_age", 0), to = r.i("end_age", 999);
			// The gender test checks that the candidate seeks the given gender, unless the
			// candidate states no preference; when a country is given, members without a place are
			// dropped.
			list.removeIf(m -> (!seeking.isEmpty() && !seeking.contains(m.gender))
					|| (gender != null && !tokens(m.seeking).isEmpty() && !tokens(m.seeking).contains(gender.toUpperCase(Locale.ROOT)))
					|| Store.age(m) < from || Store.age(m) > to
					|| (r.flag("photos_only") && store.visiblePhotos(m, r.me).isEmpty())
					|| (r.flag("online") && !store.online(m))
					|| (country != null && (m.place == null || !m.place.country.equalsIgnoreCase(country))));
		}
		// Only "N" hides discreet members; any other value, or none, keeps them.
		if ("N".equals(r.p("discreet"))) {
			list.removeIf(m -> m.discreet);
		}
		return list(r, "users", sorted(list, r.i("sort", 2), center != null ? center : r.me.place));
	}

	private JSONObject featured(Req r) {
		List<Store.Member> list = sorted(sought(r.me), 2, null);
		list.removeIf(m -> m.photos.isEmpty());
		// List.sort is stable, so featured members move to the front while each group keeps its
		// popularity order from the earlier sort.
		list.sort(Comparator.comparing((Store.Member m) -> !m.featured));
		return list(r, "featured", list);
	}

	private JSONObject friendsAndFavs(Req r) {
		// With neither parameter given, both kinds are listed; with either one present, only the
		// flagged kinds are.
		boolean both = r.p("friends") == null && r.p("favorites") == null;
		List<Store.Member> list = new ArrayList<>();
		for (Store.Member m : visible(r.me)) {
			if (((both || r.flag("friends")) && store.friends(m, r.me)) || ((both || r.flag("favorites")) && r.me.favorites.contains(m.duid))) {
				list.add(m);
			}
		}
		list.sort(Comparator.comparing(m -> m.username.toLowerCase(Locale.ROOT)));
		return list(r, "friendsandfavs", list);
	}

	/** Who viewed the member, the latest first; reading it clears the new-views count. */
	private List<Store.Member> viewedMe(Req r) {
		List<Store.Member> list = store.viewers(r.me);
		if (r.flag("photos_only")) {
			list.removeIf(m -> store.visiblePhotos(m, r.me).isEmpty());
		}
		r.me.viewsSeenAt = store.now();
		return list;
	}

	/** The next member to rate: sought, not rated yet, not already waiting in the game. */
	private JSONObject matchUser(Req r) {
		// offered holds members shown but not yet rated. Once every unrated member has been
		// offered, offered is reset and the first is offered again, so the game cycles and fails
		// only when all are rated: with unrated A and B and offered {A, B}, next becomes A and
		// offered becomes {A}.
		List<Store.Member> list = sorted(sought(r.me), 2, null);
		list.removeIf(m -> r.me.votes.containsKey(m.duid));
		check(!list.isEmpty(), "There is nobody new to rate right now; come back later.");
		Store.Member next = null;
		for (Store.Member m : list) {
			if (!r.me.offered.contains(m.duid)) {
				next = m;
				break;
			}
		}
		if (next == null) {
			r.me.offered.clear();
			next = list.get(0);
		}
		r.me.offered.add(next.duid);
		return okWithAd(o("duid", next.duid, "pic", store.pic(next, "medium"),
				"pic_num", next.photos.isEmpty() ? "0" : String.valueOf(next.photos.get(0).id),
				"username", next.username, "age", Store.age(next), "location", next.place.label, "seeking", next.seeking,
				"profile", store.profileJson(next, r.me, true)));
	}

	private JSONObject rate(Req r) {
		Store.Member m = other(r, "rated");
		String rating = r.p("rating", "").toUpperCase(Locale.ROOT);
		check(Arrays.asList("YES", "NO", "MAYBE").contains(rating), "Please answer yes or no.");
		r.me.votes.remove(m.duid);
		r.me.votes.put(m.duid, rating);
		r.me.offered.remove(m.duid);
		// NO sends no automatic reply; YES and MAYBE send different ones.
		if (!rating.equals("NO")) {
			MessagingHandler.autoReply(store, m, r.me, rating.equals("YES") ? "WYWA_MEETME" : "WYWA_RATED");
		}
		// The vote is stored before mutual is asked, so this vote counts toward the match.
		return ok(o("mutual_match", store.mutual(r.me, m), "duid", m.duid, "username", m.username,
				"pic_url", store.pic(m, "medium"), "thread_id", store.existingThread(r.me, m)));
	}

	private JSONObject feed(Req r) {
		// Flag codes are status 1, profile 3 and photos 4; with no flag set, no post matches and
		// the feed is empty.
		List<Integer> types = new ArrayList<>();
		if (r.flag("status")) {
			types.add(1);
		}
		if (r.flag("profile")) {
			types.add(3);
		}
		if (r.flag("photos")) {
			types.add(4);
		}
		List<JSONObject> items = new ArrayList<>();
		for (int i = store.posts.size() - 1; i >= 0; i--) {
			Store.Post p = store.posts.get(i);
			Store.Member m = store.member(p.duid);
			boolean mine = p.duid == r.me.duid;
			// Skips posts whose author is gone, whose type was not asked for, or whose author the
			// caller cannot see (the caller's own posts always pass), and skips others' posts that
			// are friends-only, or all of them when fo is set, unless the two are friends.
			if (m == null || !types.contains(p.type) || !(mine || store.visible(m, r.me))
					|| (!mine && (p.friendsOnly || r.flag("fo")) && !store.friends(m, r.me))) {
				continue;
			}
			JSONArray pics = new JSONArray();
			for (Store.Photo photo : p.photos) {
				if (store.visiblePhotos(m, r.me).contains(photo)) {
					pics.put(store.photoUrl(photo, "medium"));
				}
			}
			// A photo post whose photos the caller may not see is dropped entirely.
			if (p.type == 4 && pics.length() == 0) {
				continue;
			}
			// The feed's gender is a letter, M or F (StatusUpdateAdapter compares it for his/her).
			items.add(o("id", p.id, "duid", m.duid, "status", p.text, "username", m.username, "age", Store.age(m),
					"gender", m.gender.equals("WOMAN") ? "F" : m.gender.substring(0, 1), "location", m.place.label, "profile_pic", store.pic(m, "small"),
					"discreet", m.discreet ? 1 : 0, "type_id", p.type, "pics", pics, "sfeed_timestamp", (int) (p.time / 1000)));
		}
		// Paging happens after filtering, so each page counts only posts that are shown.
		return okWithAd(o("current_sfeeds", new JSONArray(page(r, items))));
	}

	private JSONObject addStatus(Req r) {
		// Length is checked after trimming, so 1 to 140 characters pass; friends_only applies only
		// when it is "Y".
		String text = r.p("status", "").trim();
		check(!text.isEmpty(), "Please write your status.");
		check(text.length() <= 140, "A status may have at most 140 characters.");
		store.post(r.me, 1, text, "Y".equals(r.p("friends_only")));
		return ok(null);
	}
}
