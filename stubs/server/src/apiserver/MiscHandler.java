/*
 * Places, texts and billing in the API server replacement (see ApiServer): geo.simple_lookup from
 * the shipped places.json, the terms from texts.json, the product ids, and a receipt handler that
 * always refuses (no account ever becomes paying here).
 */
package apiserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MiscHandler extends Handler {

	MiscHandler(Store store) {
		super(store);
	}

	@Override
	void register(ApiServer s) {
		s.add("geo.simple_lookup", false, this::lookup);
		s.add("util.get_terms", false, r -> ok(store.text("terms")));
		s.add("billing.get_products", false, r -> {
			JSONArray products = new JSONArray();
			JSONArray ids = store.texts.getJSONArray("billing_products");
			for (int i = 0; i < ids.length(); i++) {
				products.put(o("prod_id", ids.getString(i)));
			}
			return ok(products);
		});
		s.add("billing.google_receipt_handler", true, r -> {
			store.receipts.add(record(r));
			throw new Fail("Purchases cannot be verified by this server; your membership is unchanged.");
		});
	}

	/**
	 * Places near latitude/longitude (the nearest), or matching q: the location id (zip or postal
	 * code, or its start), or the start of the city name; within country c and state s when given;
	 * x=1 asks for exact matches only.
	 */
	private JSONObject lookup(Req r) {
		List<Store.Place> found = new ArrayList<>();
		if (r.p("latitude") != null && r.p("longitude") != null) {
			double lat = Double.parseDouble(r.p("latitude")), lng = Double.parseDouble(r.p("longitude"));
			found.addAll(store.places);
			found.sort(Comparator.comparingDouble(p -> Store.distanceKm(lat, lng, p.lat, p.lng)));
			found = found.subList(0, 1);
		} else {
			String q = r.p("q", "").trim().toLowerCase(Locale.ROOT), c = r.p("c", ""), s = r.p("s", "");
			check(!q.isEmpty(), "Please type a place.");
			boolean exact = r.flag("x");
			for (Store.Place p : store.places) {
				String id = p.id.toLowerCase(Locale.ROOT), city = p.city.toLowerCase(Locale.ROOT);
				boolean match = id.equals(q) || id.replace(" ", "").equals(q.replace(" ", "")) || city.equals(q)
						|| (!exact && (city.startsWith(q) || p.label.toLowerCase(Locale.ROOT).startsWith(q) || (q.length() >= 3 && id.startsWith(q))));
				if (match && (c.isEmpty() || p.country.equalsIgnoreCase(c)) && (s.isEmpty() || p.state.equalsIgnoreCase(s))) {
					found.add(p);
				}
			}
			found.sort(Comparator.comparing((Store.Place p) -> !p.id.equalsIgnoreCase(q) && !p.city.equalsIgnoreCase(q)).thenComparing(p -> p.label));
		}
		JSONArray list = new JSONArray();
		for (Store.Place p : found) {
			list.put(p.json);
		}
		return ok(o("location", list));
	}
}
