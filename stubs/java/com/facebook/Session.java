// Stand-in for the Facebook Android SDK 3.x (com.facebook.Session, with Session.StatusCallback).
// Facebook sign-in is an outside service, so no session ever opens by itself: only a caller's own
// openActiveSessionWith (a test's, or a try's) opens one, with the user and graph data it gives, and
// Requests then answer from those. State changes reach the registered callbacks on the main looper.
// Own code; only the members the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private JSONObject user;
	private JSONObject graph;

	/**
	 * Private here; the SDK's Session has a public constructor taking a Context.
	 */
	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	/** The active session, created (not opened) if there is none yet. */
	static Session getOrCreateActiveSession() {
		if (activeSession == null) {
			activeSession = new Session();
		}
		return activeSession;
	}

	/**
	 * Stand-in only: what a completed sign-in gives. Opens the active session with the caller's
	 * access token, user ("me", e.g. {"id":..,"name":..,"email":..,"birthday":"MM/dd/yyyy"}) and
	 * graph data (a JSON object whose keys are graph paths without the leading slash, e.g.
	 * "me/albums", "<albumId>/photos", and whose values are the answers, e.g. {"data":[...]}).
	 */
	public static Session openActiveSessionWith(String accessToken, JSONObject user, JSONObject graph) {
		Session session = getOrCreateActiveSession();
		session.accessToken = accessToken;
		session.user = user;
		session.graph = graph != null ? graph : new JSONObject();
		session.setState(SessionState.OPENED);
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void closeAndClearTokenInformation() {
		accessToken = null;
		user = null;
		graph = null;
		setState(SessionState.CLOSED);
	}

	void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** The answer for a graph path, or null when the session is not open or has no such data. */
	JSONObject answer(String graphPath) {
		if (!isOpened()) {
			return null;
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		return path.equals("me") ? user : graph.optJSONObject(path);
	}

	private void setState(final SessionState newState) {
		state = newState;
		final List<StatusCallback> targets = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (StatusCallback callback : targets) {
					callback.call(Session.this, newState, null);
				}
			}
		});
	}
}
