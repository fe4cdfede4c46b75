/*
 * Messaging in the API server replacement (see ApiServer): threads, messages, unread counts,
 * winks, quick chats and the auto-replies ("wywa") members set for them.
 */
package apiserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MessagingHandler extends Handler {

	static final List<String> WYWA_CATEGORIES = Arrays.asList("WYWA_WINK", "WYWA_FAVORITED", "WYWA_QUICKCHAT", "WYWA_RATED", "WYWA_MEETME");
	private static final Random RANDOM = new Random();

	MessagingHandler(Store store) {
		super(store);
	}

	@Override
	void register(ApiServer s) {
		s.add("messaging.messages", true, this::threads);
		s.add("messaging.view_message_thread", true, this::thread);
		s.add("messaging.send_message", true, this::send);
		s.add("messaging.delete_thread", true, this::deleteThread);
		s.add("messaging.get_num_messages", true, r -> ok(o("new_messages", store.unread(r.me))));
		s.add("messaging.send_wink", true, r -> {
			Store.Member to = recipient(r, "fduid");
			store.send(r.me, to, store.texts.optString("wink_message").replace("{username}", r.me.username), "wink");
			autoReply(store, to, r.me, "WYWA_WINK");
			return ok(null);
		});
		s.add("messaging.get_quick_chat", true, r -> ok(store.text("quick_chat")));
		s.add("messaging.send_quick_chat", true, r -> {
			Store.Member to = recipient(r, "fduid");
			String text = store.texts.getJSONObject("quick_chat").optString(r.p("quick_chat_msg", ""), null);
			check(text != null, "Please choose a message.");
			store.send(r.me, to, text, "quick_chat");
			autoReply(store, to, r.me, "WYWA_QUICKCHAT");
			return ok(null);
		});
		s.add("messaging.get_wywa_messages", true, r -> ok(store.text("wywa_messages")));
		s.add("messaging.get_wywa_settings", true, r -> ok(r.me.wywa));
		s.add("messaging.add_wywa_settings", true, this::saveWywa);
	}

	/** Messages of the member's threads that the member has not deleted, oldest first. */
	private Map<Integer, List<Store.Message>> threadsOf(Store.Member me) {
		Map<Integer, List<Store.Message>> threads = new LinkedHashMap<>();
		for (Store.Message m : store.messages) {
			if ((m.from == me.duid || m.to == me.duid) && !m.deletedFor.contains(me.duid)) {
				threads.computeIfAbsent(m.thread, k -> new ArrayList<>()).add(m);
			}
		}
		return threads;
	}

	private Store.Member partner(Store.Message m, Store.Member me) {
		return store.member(m.from == me.duid ? m.to : m.from);
	}

	/** A thread holding a message from a members-only member, which a FREE member may not read. */
	private static boolean payWalled(List<Store.Message> t, Store.Member other) {
		for (Store.Message m : t) {
			if (other.membersOnly && m.from == other.duid) {
				return true;
			}
		}
		return false;
	}

	/** A refusal the app answers with its payment page. */
	private static JSONObject payError(String message) {
		return put(new Fail(message).json(), "pay_error", true);
	}

	private static String status(Store.Member m) {
		return m.inactive ? "INACTIVE" : "ACTIVE";
	}

	/** The thread list, the latest activity first. */
	private JSONObject threads(Req r) {
		List<List<Store.Message>> all = new ArrayList<>(threadsOf(r.me).values());
		all.sort((a, b) -> Long.compare(b.get(b.size() - 1).time, a.get(a.size() - 1).time));
		JSONArray list = new JSONArray();
		for (List<Store.Message> t : page(r, all)) {
			Store.Message last = t.get(t.size() - 1);
			Store.Member other = partner(last, r.me);
			boolean unread = false;
			for (Store.Message m : t) {
				unread |= m.to == r.me.duid && !m.viewed;
			}
			list.put(o("thread_id", last.thread, "msg_duid", other.duid, "msg_username", other.username,
					"converted_time_sent", Store.time(last.time), "msg_pic", store.pic(other, "small"), "message", last.text,
					"viewed", unread ? "N" : "Y", "msg_account_status", status(other), "num_messages", t.size(),
					"last_message_from", last.from, "viewable", !payWalled(t, other), "mutual_match", store.mutual(r.me, other)));
		}
		return okWithAd(o("messages", list));
	}

	/**
	 * One thread (order=reverse: oldest first, else latest first); reading marks it viewed. A thread
	 * with no messages (thread_id 0: none yet) is refused, as the app reads an empty success as an
	 * inactive partner while a refusal leaves the screen open for a first message.
	 */
	private JSONObject thread(Req r) {
		List<Store.Message> t = threadsOf(r.me).get(r.i("thread_id", 0));
		if (t == null) {
			check(r.i("thread_id", 0) == 0 || !store.threads.containsValue(r.i("thread_id", 0)) || isMine(r), "This conversation is not yours.");
			throw new Fail("There are no messages in this conversation yet.");
		}
		List<Store.Message> ordered = new ArrayList<>(t);
		if (!"reverse".equals(r.p("order"))) {
			java.util.Collections.reverse(ordered);
		}
		Store.Member other = partner(t.get(0), r.me);
		if (payWalled(t, other)) {
			return payError("Upgrade your membership to read messages from " + other.username + ".");
		}
		JSONArray list = new JSONArray();
		for (Store.Message m : page(r, ordered)) {
			long ago = Math.max(0, store.now() - m.time) / 1000;
			String[] units = { "second", "minute", "hour", "day" };
			long[] sizes = { 1, 60, 3600, 86400 };
			int u = ago >= 86400 ? 3 : ago >= 3600 ? 2 : ago >= 60 ? 1 : 0;
			JSONObject j = o("msg_id", m.id, "viewed", m.viewed ? "Y" : "N", "to_duid", m.to, "from_duid", m.from,
					"time_sent", (int) (m.time / 1000), "message", m.text, "gift_id", 0,
					"time_sent_ago", o("value", ago / sizes[u], "type", units[u]), "converted_time_sent", Store.time(m.time),
					"show_private_request_buttons", m.privateRequest && m.to == r.me.duid);
			if (m.attachment != null && store.photos.containsKey(m.attachment.id)) {
				put(put(j, "attachment", store.photoUrl(m.attachment, "medium")), "attachment_large", store.photoUrl(m.attachment, "large"));
			}
			list.put(j);
		}
		for (Store.Message m : t) {
			m.viewed |= m.to == r.me.duid;
		}
		return okWithAd(o("msg_duid", other.duid, "msg_account_status", status(other), "msg_username", other.username,
				"msg_pic", store.pic(other, "small"), "online_status", store.online(other) ? "ONLINE" : "OFFLINE",
				"num_messages", t.size(), "user_blocked", r.me.blocked.contains(other.duid) ? 1 : 0, "thread_messages", list));
	}

	/** A thread id whose messages the member deleted is still the member's. */
	private boolean isMine(Req r) {
		for (Store.Message m : store.messages) {
			if (m.thread == r.i("thread_id", 0)) {
				return m.from == r.me.duid || m.to == r.me.duid;
			}
		}
		return false;
	}

	/** A member who may get the sender's messages: active and not blocking the sender (nor blocked). */
	private Store.Member recipient(Req r, String key) {
		Store.Member to = other(r, key);
		check(!to.inactive, "This member is not active.");
		check(!to.blocked.contains(r.me.duid), "This member does not accept your messages.");
		check(!r.me.blocked.contains(to.duid), "You have blocked this member; unblock to write.");
		return to;
	}

	private JSONObject send(Req r) {
		Store.Member to = recipient(r, "to_duid");
		if (to.membersOnly) {
			return payError("Upgrade your membership to write to " + to.username + ".");
		}
		String text = r.p("msg_txt", "");
		check(!text.trim().isEmpty(), "Please write a message.");
		Store.Message m = store.send(r.me, to, text, "message");
		return ok(o("thread_id", m.thread, "msg_id", m.id));
	}

	private JSONObject deleteThread(Req r) {
		List<Store.Message> t = threadsOf(r.me).get(r.i("thread_id", 0));
		check(t != null, "This conversation does not exist.");
		for (Store.Message m : t) {
			m.deletedFor.add(r.me.duid);
		}
		return ok(null);
	}

	private JSONObject saveWywa(Req r) throws JSONException {
		JSONObject settings = new JSONObject(r.p("settings", "{}"));
		JSONObject options = store.texts.getJSONObject("wywa_messages");
		for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String category = keys.next();
			JSONObject s = settings.optJSONObject(category);
			check(WYWA_CATEGORIES.contains(category) && s != null, "Unknown auto-reply " + category + ".");
			String setting = s.optString("setting", "");
			check(setting.equals("off") || setting.equals("random")
					|| (setting.equals("custom") && !s.optString("custom_text", "").trim().isEmpty())
					|| options.getJSONObject(category).has(setting), "Please choose an auto-reply for " + category + ".");
		}
		for (Iterator<String> keys = settings.keys(); keys.hasNext();) {
			String category = keys.next();
			put(r.me.wywa, category, settings.getJSONObject(category));
		}
		return ok(null);
	}

	/** Sends the owner's auto-reply of the category (if set) to the member who winked, chatted or rated. */
	static void autoReply(Store store, Store.Member owner, Store.Member to, String category) {
		JSONObject s = owner.wywa.optJSONObject(category);
		JSONObject options = store.texts.optJSONObject("wywa_messages").optJSONObject(category);
		String setting = s == null ? "off" : s.optString("setting", "off");
		String text = null;
		if (setting.equals("custom")) {
			text = s.optString("custom_text");
		} else if (setting.equals("random") && options != null && options.length() > 0) {
			text = options.optString(options.names().optString(RANDOM.nextInt(options.length())));
		} else if (!setting.equals("off") && options != null) {
			text = options.optString(setting, null);
		}
		if (text != null && !text.isEmpty() && !to.blocked.contains(owner.duid) && !owner.blocked.contains(to.duid)) {
			store.send(owner, to, text, "auto_reply");
		}
	}
}
