/*
 * Photos of the API server replacement (see ApiServer): the multipart upload (EditPhotosActivity),
 * the Facebook import, primary photo, delete, and answers to private-photo requests.
 */
package apiserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PhotoHandler extends Handler {

	PhotoHandler(Store store) {
		super(store);
	}

	@Override
	void register(ApiServer s) {
		s.add("user.upload_pic_file", true, this::uploadFile);
		s.add("user.upload_pic_facebook", true, this::uploadFacebook);
		s.add("user.set_primary_pic", true, this::setPrimary);
		s.add("user.delete_pic", true, this::delete);
		s.add("user.mod_user_media_private_request", true, this::privateRequest);
	}

	private JSONObject photos(Store.Member m) {
		return o("pic_order", m.photos.isEmpty() ? null : store.picOrder(m), "main_pic", store.mainPic(m));
	}

	private Store.Photo add(Store.Member m, BufferedImage image) {
		Store.Photo p = store.addPhoto(m, image, false);
		store.post(m, 4, "", false).photos.add(0, p);
		return p;
	}

	private JSONObject uploadFile(Req r) throws IOException {
		Upload file = r.files.isEmpty() ? null : r.files.values().iterator().next();
		check(file != null, "No photo was received.");
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
		check(image != null, "This file is not a picture we can read (JPEG, PNG, GIF or BMP).");
		Store.Photo p = add(r.me, image);
		return ok(put(put(photos(r.me), "pic_num", String.valueOf(p.id)), "url", store.photoJson(p).opt("url")));
	}

	/** Imports the photos at the given URLs (photos of this server are read directly). */
	private JSONObject uploadFacebook(Req r) throws JSONException {
		check(!r.p("fuid", "").isEmpty(), "No Facebook account given.");
		JSONArray urls = new JSONArray(r.p("url_arr", "[]"));
		int added = 0;
		for (int i = 0; i < urls.length(); i++) {
			BufferedImage image = read(urls.optString(i));
			if (image != null) {
				add(r.me, image);
				added++;
			}
		}
		check(added > 0, "None of the photos could be imported.");
		return ok(photos(r.me));
	}

	private BufferedImage read(String url) {
		try {
			if (url.startsWith(store.baseUrl + "photos/")) {
				byte[] b = store.image(url.substring((store.baseUrl + "photos/").length()));
				return b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
			}
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			try (InputStream in = c.getInputStream()) {
				return ImageIO.read(in);
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private Store.Photo own(Req r, String key) {
		for (Store.Photo p : r.me.photos) {
			if (String.valueOf(p.id).equals(r.p(key))) {
				return p;
			}
		}
		throw new Fail("No such photo.");
	}

	private JSONObject setPrimary(Req r) {
		Store.Photo p = own(r, "primary");
		r.me.photos.remove(p);
		r.me.photos.add(0, p);
		return ok(photos(r.me));
	}

	private JSONObject delete(Req r) {
		Store.Photo p = own(r, "picnum");
		r.me.photos.remove(p);
		store.photos.remove(p.id);
		for (Store.Post post : store.posts) {
			post.photos.remove(p);
		}
		store.posts.removeIf(post -> post.type == 4 && post.photos.isEmpty());
		return ok(photos(r.me));
	}

	/** Approves or denies the private-photo request the member (duid) sent in a thread. */
	private JSONObject privateRequest(Req r) {
		Store.Member requester = other(r, "duid");
		String action = r.p("action", "");
		check(action.equals("approve") || action.equals("deny"), "Unknown answer.");
		boolean found = false;
		for (Store.Message msg : store.messages) {
			if (msg.privateRequest && msg.from == requester.duid && msg.to == r.me.duid) {
				msg.privateRequest = false;
				found = true;
			}
		}
		check(found, "There is no open request from this member.");
		if (action.equals("approve")) {
			r.me.privateAllowed.add(requester.duid);
		} else {
			r.me.privateAllowed.remove(requester.duid);
		}
		return ok(null);
	}
}
