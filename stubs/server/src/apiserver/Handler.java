/*
 * Base of the action handlers of the API server replacement (see ApiServer): the parsed request,
 * the failure exception, JSON and paging helpers. Each area (UserHandler, PhotoHandler,
 * BrowseHandler, NetworkHandler, MessagingHandler, MiscHandler) registers its own actions.
 */
package apiserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract class Handler {

	/** One action request: the form fields, the uploaded files and the member its auth belongs to. */
	static final class Req {
		final Map<String, String> params = new HashMap<>();
		final Map<String, Upload> files = new HashMap<>();
		Store.Member me;

		String p(String key) {
			return params.get(key);
		}

		String p(String key, String def) {
			String v = params.get(key);
			return v == null || v.isEmpty() ? def : v;
		}

		int i(String key, int def) {
			try {
				return Integer.parseInt(params.get(key).trim());
			} catch (RuntimeException e) {
				return def;
			}
		}

		boolean flag(String key) {
			String v = params.get(key);
			return "1".equals(v) || "Y".equalsIgnoreCase(v) || "true".equalsIgnoreCase(v);
		}
	}

	static final class Upload {
		final String filename;
		final byte[] bytes;

		Upload(String filename, byte[] bytes) {
			this.filename = filename;
			this.bytes = bytes;
		}
	}

	/** A refused action: status 0 with "errors" (an array of messages, or the object given). */
	static final class Fail extends RuntimeException {
		final Object errors;

		Fail(String message) {
			super(message);
			errors = new JSONArray().put(message);
		}

		Fail(JSONObject fieldErrors) {
			super(fieldErrors.toString());
			errors = fieldErrors;
		}

		JSONObject json() {
			return o("status", 0, "errors", errors);
		}
	}

	final Store store;

	Handler(Store store) {
		this.store = store;
	}

	abstract void register(ApiServer server);

	static JSONObject o(Object... keysAndValues) {
		JSONObject j = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(j, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return j;
	}

	static JSONObject put(JSONObject j, String key, Object value) {
		try {
			j.put(key, value == null ? JSONObject.NULL : value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return j;
	}

	static JSONObject ok(Object result) {
		return o("status", 1, "result", result);
	}

	/** A list answer: the result plus the ad unit the app shows to free members (all of them). */
	JSONObject okWithAd(Object result) {
		return put(ok(result), "show_ad", store.text("show_ad"));
	}

	static void check(boolean condition, String message) {
		if (!condition) {
			throw new Fail(message);
		}
	}

	Store.Member other(Req r, String key) {
		Store.Member m = store.member(r.i(key, 0));
		check(m != null && m != r.me, "No such member.");
		return m;
	}

	/** The requested page (page from 1, items_per_page) of a list. */
	static <T> List<T> page(Req r, List<T> all) {
		int per = Math.max(1, Math.min(r.i("items_per_page", 100), 500));
		int from = (Math.max(1, r.i("page", 1)) - 1) * per;
		return from >= all.size() ? new ArrayList<T>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + per)));
	}

	/** The request kept as a record: its params (without auth), the member and the time. */
	JSONObject record(Req r) {
		JSONObject j = new JSONObject(r.params);
		j.remove("auth");
		return put(put(j, "duid", r.me == null ? 0 : r.me.duid), "time", store.now());
	}

	JSONArray rows(List<Store.Member> members, Store.Member viewer) {
		JSONArray a = new JSONArray();
		for (Store.Member m : members) {
			a.put(store.userRow(m, viewer));
		}
		return a;
	}
}
