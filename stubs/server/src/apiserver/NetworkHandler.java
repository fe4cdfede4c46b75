/*
 * Relations between members in the API server replacement (see ApiServer): friends, favourites,
 * friend requests (accept, reject), removing friends, blocks and reports.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NetworkHandler extends Handler {

	NetworkHandler(Store store) {
		super(store);
	}

	@Override
	void register(ApiServer s) {
		s.add("network.get_friends_list", true, this::friends);
		s.add("network.get_favorites_list", true, this::favorites);
		s.add("network.pending_requests", true, this::pending);
		s.add("network.requests", true, this::answerRequest);
		s.add("network.remove_friend", true, this::removeFriend);
		s.add("user.block_user", true, r -> {
			r.me.blocked.add(other(r, "block_duid").duid);
			return ok(null);
		});
		s.add("user.unblock_user", true, r -> {
			check(r.me.blocked.remove(r.i("unblock_duid", 0)), "This member is not blocked.");
			return ok(null);
		});
		s.add("user.report_user", true, r -> {
			other(r, "scammer_duid");
			store.reports.add(record(r));
			return ok(null);
		});
		s.add("user.get_blocked_users", true, this::blocked);
	}

	private JSONObject users(Req r, String key, List<Store.Member> members, List<JSONObject> extra) {
		JSONArray a = new JSONArray();
		List<Store.Member> shown = page(r, members);
		List<JSONObject> extras = page(r, extra);
		for (int i = 0; i < shown.size(); i++) {
			JSONObject row = store.userRow(shown.get(i), r.me);
			for (Iterator<String> keys = extras.get(i).keys(); keys.hasNext();) {
				String k = keys.next();
				put(row, k, extras.get(i).opt(k));
			}
			a.put(row);
		}
		return okWithAd(o(key, a));
	}

	/** My friends (with their friendship_id), by name; online=1 keeps those online. */
	private JSONObject friends(Req r) {
		List<Store.Member> list = new ArrayList<>();
		for (Store.Link l : store.friendships) {
			Store.Member m = store.member(l.from == r.me.duid ? l.to : l.from);
			if ((l.from == r.me.duid || l.to == r.me.duid) && m != null && store.visible(m, r.me) && (!r.flag("online") || store.online(m))) {
				list.add(m);
			}
		}
		list.sort(Comparator.comparing(m -> m.username.toLowerCase(Locale.ROOT)));
		List<JSONObject> extra = new ArrayList<>();
		for (Store.Member m : list) {
			extra.add(o("friendship_id", store.friendship(m, r.me).id));
		}
		return users(r, "users", list, extra);
	}

	private JSONObject favorites(Req r) {
		List<Store.Member> list = new ArrayList<>();
		List<JSONObject> extra = new ArrayList<>();
		for (Integer duid : r.me.favorites) {
			Store.Member m = store.member(duid);
			if (m != null && store.visible(m, r.me)) {
				list.add(m);
				extra.add(new JSONObject());
			}
		}
		return users(r, "users", list, extra);
	}

	/** Friend requests sent to me and not answered, the latest first (with their friend_req_id). */
	private JSONObject pending(Req r) {
		List<Store.Member> list = new ArrayList<>();
		List<JSONObject> extra = new ArrayList<>();
		for (int i = store.requests.size() - 1; i >= 0; i--) {
			Store.Link l = store.requests.get(i);
			Store.Member m = store.member(l.from);
			if (l.to == r.me.duid && l.state.equals("pending") && m != null && store.visible(m, r.me)) {
				list.add(m);
				extra.add(o("friend_req_id", l.id));
			}
		}
		return users(r, "requests", list, extra);
	}

	private JSONObject answerRequest(Req r) {
		boolean approve = r.p("approve") != null;
		int id = r.i(approve ? "approve" : "decline", 0);
		for (Store.Link l : store.requests) {
			if (l.id == id && l.to == r.me.duid && l.state.equals("pending")) {
				l.state = approve ? "accepted" : "declined";
				Store.Member from = store.member(l.from);
				if (approve && from != null && !store.friends(from, r.me)) {
					store.link(store.friendships, from, r.me, "friends");
				}
				return ok(null);
			}
		}
		throw new Fail("This friend request is no longer open.");
	}

	private JSONObject removeFriend(Req r) {
		int id = r.i("remove", 0);
		check(store.friendships.removeIf(l -> l.id == id && (l.from == r.me.duid || l.to == r.me.duid)), "This member is not your friend.");
		return ok(null);
	}

	private JSONObject blocked(Req r) {
		JSONArray a = new JSONArray();
		List<Integer> ids = new ArrayList<>(r.me.blocked);
		for (Integer duid : page(r, ids)) {
			Store.Member m = store.member(duid);
			if (m != null) {
				a.put(o("duid", m.duid, "username", m.username, "pic", store.pic(m, "small")));
			}
		}
		return ok(o("blocked_users", a));
	}
}
