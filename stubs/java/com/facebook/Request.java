// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request, with Request.Callback and
// Request.GraphUserCallback). A request answers from what the session was opened with (see
// Session.openActiveSessionWith); without an open session, or for a path it has no data for, the
// response has no graph object. As with the SDK, callbacks come asynchronously on the main looper.
// Own code; only the members the app calls.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	private Request(Session session, String graphPath, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", new Callback() {
			@Override
			public void onCompleted(Response response) {
				if (callback != null) {
					callback.onCompleted(response.getGraphObjectAs(GraphUser.class), response);
				}
			}
		});
	}

	public static Request newGraphPathRequest(Session session, String graphPath, Callback callback) {
		return new Request(session, graphPath, callback);
	}

	/**
	 * Each request runs on its own here; the SDK sends them as one batch and returns its
	 * RequestAsyncTask.
	 */
	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
	}

	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = new Response(session == null ? null : session.answer(graphPath));
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}
}
