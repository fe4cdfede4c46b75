package com.bribevan.android;

import apiserver.ApiServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Calls the server replacement as another client of a member would (with that member's own login), to see what the server holds. */
final class MemberCalls {
	private MemberCalls() {
	}

	static JSONObject api(ApiServer server, String md5, String action, String... params) throws Exception {
		String auth = post(server, "a=user.login&md5=" + md5).getString("auth");
		StringBuilder form = new StringBuilder("a=" + action + "&auth=" + auth);
		for (int i = 0; i + 1 < params.length; i += 2) {
			form.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return post(server, form.toString());
	}

	private static JSONObject post(ApiServer server, String form) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		return new JSONObject(new String(connection.getInputStream().readAllBytes(), "UTF-8"));
	}
}
