// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response): the answer to a Request, its
// JSON seen through the graph object interfaces of com.facebook.model. Own code; only the members
// the app calls.
package com.facebook;

import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.model.GraphUser;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Wraps a request's JSON answer as one class implementing GraphUser and GraphMultiResult;
 * getGraphObjectAs only casts, so any other graph interface throws ClassCastException, unlike the
 * SDK, which builds a view for any GraphObject interface.
 */
public class Response {

	private final GraphObject graphObject;

	Response(JSONObject json) {
		graphObject = json == null ? null : new JsonGraphObject(json);
	}

	/** Null when the request had no answer. */
	public final <T extends GraphObject> T getGraphObjectAs(Class<T> graphObjectClass) {
		return graphObject == null ? null : graphObjectClass.cast(graphObject);
	}

	private static Object wrap(Object value) {
		if (value instanceof JSONObject) {
			return new JsonGraphObject((JSONObject) value);
		}
		if (value instanceof JSONArray) {
			JsonGraphObjectList list = new JsonGraphObjectList();
			for (int i = 0; i < ((JSONArray) value).length(); i++) {
				Object item = wrap(((JSONArray) value).opt(i));
				if (item instanceof GraphObject) {
					list.add((GraphObject) item);
				}
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	private static final class JsonGraphObject implements GraphUser, GraphMultiResult {
		private final JSONObject json;

		JsonGraphObject(JSONObject json) {
			this.json = json;
		}

		@Override
		public Object getProperty(String propertyName) {
			return wrap(json.opt(propertyName));
		}

		@Override
		public JSONObject getInnerJSONObject() {
			return json;
		}

		@Override
		public String getId() {
			return json.optString("id", null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public GraphObjectList<GraphObject> getData() {
			return json.optJSONArray("data") == null ? null : (GraphObjectList<GraphObject>) getProperty("data");
		}
	}

	private static final class JsonGraphObjectList extends ArrayList<GraphObject> implements GraphObjectList<GraphObject> {
		@SuppressWarnings("unchecked")
		@Override
		public <U extends GraphObject> GraphObjectList<U> castToListOf(Class<U> graphObjectClass) {
			return (GraphObjectList<U>) (GraphObjectList<?>) this;
		}
	}
}
