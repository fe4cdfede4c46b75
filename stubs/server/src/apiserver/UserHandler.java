/*
 * Accounts of the API server replacement (see ApiServer): register, login (e-mail + password or
 * md5), logout, Facebook check, password reset, devices, profile edit and read, account settings,
 * support mails, popups and flirts.
 */
package apiserver;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONObject;

final class UserHandler extends Handler {

	static final List<String> GENDERS = Arrays.asList("MAN", "WOMAN", "COUPLE");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_ .-]{3,20}");

	UserHandler(Store store) {
		super(store);
	}

	@Override
	void register(ApiServer s) {
		s.add("user.register", false, this::registerMember);
		s.add("user.login", false, this::login);
		s.add("user.logout", true, r -> {
			store.tokens.remove(r.p("auth"));
			return ok(null);
		});
		s.add("user.facebook_check", false, this::facebookCheck);
		s.add("user.forgot_password", false, this::forgotPassword);
		s.add("user.add_new_device", false, r -> {
			store.devices.add(record(r));
			return ok(null);
		});
		s.add("user.register_step_2", true, this::registerStep2);
		s.add("user.full_profile", true, this::fullProfile);
		s.add("user.edit_profile", true, this::editProfile);
		s.add("user.profile", true, this::profile);
		s.add("user.get_account_settings", true, this::accountSettings);
		s.add("user.mod_account_settings", true, this::modAccountSettings);
		s.add("user.email_support", true, this::emailSupport);
		s.add("user.mod_popup", true, this::modPopup);
		s.add("user.add_flirt", true, r -> {
			check(r.p("flirt_type") != null, "No flirt type given.");
			r.me.flirt = r.p("flirt_type");
			return ok(null);
		});
	}

	private Store.Member byEmail(String email) {
		for (Store.Member m : store.members.values()) {
			if (email != null && email.trim().equalsIgnoreCase(m.email)) {
				return m;
			}
		}
		return null;
	}

	private static boolean genders(String csv, boolean allowEmpty) {
		if (csv == null || csv.trim().isEmpty()) {
			return allowEmpty;
		}
		for (String g : csv.split(",")) {
			if (!GENDERS.contains(g.trim())) {
				return false;
			}
		}
		return true;
	}

	/** An age error for a birth date, or null when it is a date at least 18 years back. */
	private static String birthDateError(String date) {
		LocalDate b = date == null ? null : Store.birthDate(date);
		if (b == null) {
			return "Please enter your birth date.";
		}
		return b.isAfter(LocalDate.now().minusYears(18)) ? "You must be at least 18 years old." : null;
	}

	private JSONObject registerMember(Req r) {
		JSONObject errors = new JSONObject();
		String fuid = r.p("fuid", null), email = r.p("email", ""), username = r.p("username", null);
		if (!GENDERS.contains(r.p("gender", ""))) {
			put(errors, "gender", "Please choose your gender.");
		}
		if (!genders(r.p("seeking"), false)) {
			put(errors, "seeking", "Please choose whom you are seeking.");
		}
		if (!EMAIL.matcher(email.trim()).matches()) {
			put(errors, "email", "Please enter a valid e-mail address.");
		} else if (byEmail(email) != null) {
			put(errors, "email", "This e-mail address is already registered.");
		}
		if (fuid == null && r.p("password", "").length() < 6) {
			put(errors, "password", "The password needs at least 6 characters.");
		}
		if (username != null && (!USERNAME.matcher(username.trim()).matches() || store.find(username.trim()) != null)) {
			put(errors, "username", "This display name is taken or not allowed (3-20 letters or digits).");
		}
		Store.Place place = store.place(r.p("location_id", r.p("zip")), r.p("country_code"));
		if (place == null) {
			put(errors, "location_id", "Please choose your location.");
		}
		String ageError = birthDateError(r.p("birth_date"));
		if (ageError != null) {
			put(errors, "birth_date", ageError);
		}
		if (errors.length() > 0) {
			throw new Fail(errors);
		}
		Store.Member m = store.newMember(0);
		m.email = email.trim();
		m.password = fuid == null ? r.p("password") : null;
		m.fuid = fuid == null ? "" : fuid;
		m.username = username != null ? username.trim() : store.freeUsername(m.email.substring(0, m.email.indexOf('@')));
		m.gender = r.p("gender");
		m.seeking = r.p("seeking").replace(" ", "");
		m.birthDate = Store.birthDate(r.p("birth_date")).toString();
		m.place = place;
		store.devices.add(put(record(r), "duid", m.duid));
		return ok(o("md5", m.md5, "duid", m.duid));
	}

	private JSONObject login(Req r) {
		Store.Member m;
		if (r.p("md5") != null) {
			m = store.byMd5(r.p("md5"));
		} else {
			m = byEmail(r.p("email"));
			if (m != null && (m.password == null || !m.password.equals(r.p("password")))) {
				m = null;
			}
		}
		check(m != null, "The e-mail address or password is not correct.");
		store.devices.add(put(record(r), "duid", m.duid));
		String auth = store.login(m);
		return put(ok(session(m)), "auth", auth);
	}

	/** The login result, which the app keeps as its session (Session.getString/getInt call sites). */
	JSONObject session(Store.Member m) {
		List<Store.Member> matches = store.matches(m);
		JSONObject s = o("duid", m.duid, "md5", m.md5, "username", m.username, "email", m.email, "age", Store.age(m),
				"gender", m.gender, "seeking", m.seeking, "birth_date", m.birthDate,
				"city_name", m.place.city, "state_code", m.place.state, "country_code", m.place.country,
				"location_id", m.place.id, "location_string", m.place.label,
				"main_pic", store.mainPic(m), "pic_order", m.photos.isEmpty() ? null : store.picOrder(m),
				"membership", "FREE", "views", store.newViews(m), "num_mutual_matches", matches.size(),
				"has_mutual_match", !matches.isEmpty(), "num_friend_requests", store.pendingRequests(m),
				"new_messages", store.unread(m), "fb_uid", m.fuid, "show_popup", 0, "popup_id", 0);
		for (Store.Popup p : store.popups) {
			if (p.duid == m.duid && p.response == null) {
				put(put(s, "show_popup", p.type), "popup_id", p.id);
				break;
			}
		}
		return s;
	}

	private JSONObject facebookCheck(Req r) {
		String fuid = r.p("fuid", "");
		check(!fuid.isEmpty(), "No Facebook account given.");
		for (Store.Member m : store.members.values()) {
			if (fuid.equals(m.fuid)) {
				return ok(o("user_exists", true, "md5", m.md5));
			}
		}
		return ok(o("user_exists", false));
	}

	private JSONObject forgotPassword(Req r) {
		Store.Member m = byEmail(r.p("email"));
		check(m != null, "No account uses this e-mail address.");
		store.passwordResets.add(put(record(r), "duid", m.duid));
		return ok(null);
	}

	private JSONObject registerStep2(Req r) {
		String username = r.p("username", null);
		if (username != null) {
			Store.Member other = store.find(username.trim());
			check(USERNAME.matcher(username.trim()).matches() && (other == null || other == r.me), "This display name is taken or not allowed.");
			r.me.username = username.trim();
		}
		for (String f : new String[] { "race", "hair_color", "body_type", "interested_in" }) {
			if (r.p(f) != null) {
				r.me.profile.put(f, r.p(f));
			}
		}
		r.me.requestPic |= r.flag("request_pic");
		return ok(null);
	}

	private JSONObject fullProfile(Req r) {
		Store.Member m = r.me;
		JSONObject j = o("duid", m.duid, "username", m.username, "gender", m.gender, "age", Store.age(m),
				"birth_date", m.birthDate, "seeking_gender", m.seeking, "country_code", m.place.country,
				"location_id", m.place.id, "location_string", m.place.label, "city_name", m.place.city);
		for (String f : Store.PROFILE_FIELDS) {
			put(j, f, m.profile.get(f) == null && f.equals("about_me") ? null : m.profile.getOrDefault(f, ""));
		}
		return okWithAd(j);
	}

	private JSONObject editProfile(Req r) {
		Store.Member m = r.me;
		check(genders(r.p("seeking"), false), "Please choose whom you are seeking.");
		String ageError = r.p("birth_date") == null ? null : birthDateError(r.p("birth_date"));
		check(ageError == null, ageError);
		Store.Place place = m.place;
		if (r.p("country_code") != null) {
			place = store.place(r.p("zip_code", r.p("city_name")), r.p("country_code"));
			check(place != null && place.country.equalsIgnoreCase(r.p("country_code")), "We could not find this location.");
		}
		boolean changed = !r.p("seeking").replace(" ", "").equals(m.seeking) || place != m.place;
		m.seeking = r.p("seeking").replace(" ", "");
		m.place = place;
		if (r.p("birth_date") != null) {
			String b = Store.birthDate(r.p("birth_date")).toString();
			changed |= !b.equals(m.birthDate);
			m.birthDate = b;
		}
		for (String f : Store.PROFILE_FIELDS) {
			if (r.p(f) != null && !r.p(f).equals(m.profile.get(f))) {
				changed |= !(r.p(f).isEmpty() && m.profile.get(f) == null);
				m.profile.put(f, r.p(f));
			}
		}
		if (changed) {
			store.post(m, 3, "", false);
		}
		return ok(null);
	}

	private JSONObject profile(Req r) {
		Store.Member m = store.member(r.i("profile_duid", 0));
		// Members the viewer blocked stay viewable (the block list opens them); those blocking the viewer do not.
		check(m != null && (m == r.me || (!m.inactive && !m.blocked.contains(r.me.duid))), "This profile is not available.");
		if (m != r.me) {
			store.view(r.me, m, store.now());
		}
		return okWithAd(store.profileJson(m, r.me, r.flag("nopic_off")));
	}

	private JSONObject accountSettings(Req r) {
		Store.Member m = r.me;
		return okWithAd(o("email", m.email, "discreet_profile", m.discreet, "inactive_profile", m.inactive,
				"accept_email", m.acceptEmail, "push_enabled", m.pushEnabled));
	}

	private JSONObject modAccountSettings(Req r) {
		Store.Member m = r.me;
		if (r.p("email") != null) {
			String email = r.p("email").trim();
			check(EMAIL.matcher(email).matches(), "Please enter a valid e-mail address.");
			Store.Member other = byEmail(email);
			check(other == null || other == m, "This e-mail address is already registered.");
			m.email = email;
		}
		if (r.p("new_password") != null) {
			check(m.password == null ? r.p("current_password", "").isEmpty() : m.password.equals(r.p("current_password")),
					"The current password is not correct.");
			check(r.p("new_password").length() >= 6, "The new password needs at least 6 characters.");
			m.password = r.p("new_password");
		}
		m.discreet = r.p("discreet_profile") == null ? m.discreet : r.flag("discreet_profile");
		m.inactive = r.p("inactive_profile") == null ? m.inactive : r.flag("inactive_profile");
		m.acceptEmail = r.p("accept_email") == null ? m.acceptEmail : r.flag("accept_email");
		m.pushEnabled = r.p("push_enabled") == null ? m.pushEnabled : r.flag("push_enabled");
		return ok(null);
	}

	private JSONObject emailSupport(Req r) {
		check(!r.p("message", "").trim().isEmpty(), "Please write a message.");
		store.supportMails.add(put(record(r), "email", r.me.email));
		return ok(null);
	}

	private JSONObject modPopup(Req r) {
		for (Store.Popup p : store.popups) {
			if (p.id == r.i("popup_id", 0) && p.duid == r.me.duid) {
				p.response = r.p("response", "");
				store.popupAnswers.add(record(r));
				return ok(null);
			}
		}
		throw new Fail("No such popup.");
	}
}
