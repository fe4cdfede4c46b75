/*
 * Tests the messages list and the thread screen against a seed in which Ben (duid 1000) has
 * threads with Anna, Cleo, Dora, Eve and Finn. Cleo's and Dora's threads are private-photo
 * requests, and Eve and Finn are members-only. Screens start through open, or through openThread,
 * which builds the thread intent from a duid, a name and the thread id that threadWith finds in
 * Ben's messaging.messages reply. Results are checked on screen through rows, titleButtons and
 * dialogText, and on the server through apiAs or server.store(). Unlike the menu tests' helper,
 * push here does not settle, so each caller settles.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apphost.AppHost;

import com.bribevan.android.activities.MessagesActivity;
import com.bribevan.android.activities.MessagesThreadActivity;
import com.bribevan.android.activities.PaymentActivity;
import com.bribevan.android.activities.SearchResultActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Messages: the thread list, a thread, its title-bar actions, private-photo requests, the live reload, and the pay wall. */
public class MessagesTest extends AppTestBase {
	@Override
	protected String seed() {
		// The "ago" values put Anna's thread first (120), then Cleo, Dora, Eve and Finn (3000),
		// which is the list order the tests expect. Ben has one public and one private photo, so a
		// member whose request is approved sees 2 photos and others see 1. Hal has no messages at
		// all.
		return "{\"members\": [{\"duid\": 1000, \"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"photos\": [{}, {\"private\": true}]},"
				+ " {\"duid\": 1001, \"username\": \"Anna\", \"md5\": \"anna-md5\", \"online\": true}, {\"duid\": 1002, \"username\": \"Cleo\", \"md5\": \"cleo-md5\"},"
				+ " {\"duid\": 1003, \"username\": \"Dora\", \"md5\": \"dora-md5\"}, {\"duid\": 1004, \"username\": \"Eve\", \"members_only\": true},"
				+ " {\"duid\": 1005, \"username\": \"Finn\", \"members_only\": true}, {\"username\": \"Hal\", \"md5\": \"hal-md5\"}],"
				+ " \"messages\": [{\"from\": \"Finn\", \"to\": \"Ben\", \"text\": \"Hi\", \"ago\": 3000}, {\"from\": \"Ben\", \"to\": \"Eve\", \"text\": \"Hi Eve\", \"ago\": 2000},"
				+ " {\"from\": \"Dora\", \"to\": \"Ben\", \"private_request\": true, \"ago\": 1000}, {\"from\": \"Cleo\", \"to\": \"Ben\", \"private_request\": true, \"ago\": 900},"
				+ " {\"from\": \"Anna\", \"to\": \"Ben\", \"text\": \"Hi Ben\", \"ago\": 600}, {\"from\": \"Ben\", \"to\": \"Anna\", \"text\": \"Hi Anna\", \"ago\": 300, \"viewed\": true},"
				+ " {\"from\": \"Anna\", \"to\": \"Ben\", \"text\": \"How are you?\", \"ago\": 120}]}";
	}

	@Test
	public void theListShowsEachThreadWithItsPreview() throws Exception {
		startAs("ben-md5");
		ListView list = rows(open(MessagesActivity.class));

		// There is one row per partner, and Anna's three messages collapse into a row that
		// previews the newest one. Eve's last message is Ben's own, so her preview reads
		// messages_delivered. Finn is members-only, so his reads messages_upgrade.
		assertEquals(5, list.getCount());
		assertRow(list, 0, "Anna", "How are you?");
		assertRow(list, 1, "Cleo", "Cleo would like to see your private photos.");
		assertRow(list, 3, "Eve", app.getString(R.string.messages_delivered));
		assertRow(list, 4, "Finn", app.getString(R.string.messages_upgrade));
	}

	@Test
	public void tappingARowOpensItsThread() throws Exception {
		startAs("ben-md5");
		ListView list = rows(open(MessagesActivity.class));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity thread = settle();

		assertEquals(MessagesThreadActivity.class, thread.getClass());
		// The username field carries a trailing space. Anna is seeded online, so the online
		// container shows.
		assertEquals("Anna ", text(thread, R.id.profileContactUsername));
		assertEquals(View.VISIBLE, thread.findViewById(R.id.profileOnlineContainer).getVisibility());
		ListView messages = rows(thread);
		// The three messages run oldest first, so index 2 is the newest.
		assertEquals(3, messages.getCount());
		assertEquals("How are you?", ((TextView) messages.getChildAt(2).findViewById(R.id.messageText)).getText().toString());
	}

	@Test
	public void eachMessageWithAnOnlinePartnerShowsTheOnlineIcon() throws Exception {
		startAs("ben-md5");
		ListView messages = openThread(1001, "Anna").findViewById(R.id.messagesList);

		// Even Ben's own message shows the icon, because the partner, Anna, is online.
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, messages.getChildAt(i).findViewById(R.id.onlineIcon).getVisibility());
		}
	}

	@Test
	public void aReplyReachesTheServerAndTheThreadReloads() throws Exception {
		startAs("ben-md5");
		Activity thread = openThread(1001, "Anna");

		((EditText) thread.findViewById(R.id.profileContactMessage)).setText("Fine, thanks");
		thread = tap(thread, R.id.profileContactSendButton);

		// The sent message adds a fourth row, clears the input and sets RESULT_OK on the thread
		// screen. Anna's first listed message must then be the reply.
		assertEquals(4, rows(thread).getCount());
		assertEquals("", text(thread, R.id.profileContactMessage));
		assertEquals(Activity.RESULT_OK, shadowOf(thread).getResultCode());
		JSONObject annaSees = apiAs("anna-md5", "messaging.messages").getJSONObject("result").getJSONArray("messages").getJSONObject(0);
		assertEquals("Fine, thanks", annaSees.getString("message"));
	}

	@Test
	public void aConversationNotYetStartedCanBeWritten() throws Exception {
		startAs("hal-md5");
		// Hal has no thread with Anna, so thread_id 0 opens an unstarted conversation. Sending
		// must then give the screen a real thread id above 0.
		Activity thread = AppHost.launch(new Intent(app, MessagesThreadActivity.class).putExtra("duid", 1001).putExtra("thread_id", 0).putExtra("username", "Anna"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		((EditText) thread.findViewById(R.id.profileContactMessage)).setText("Hello Anna");
		thread = tap(thread, R.id.profileContactSendButton);

		assertEquals(1, rows(thread).getCount());
		assertTrue(((MessagesThreadActivity) thread).getThreadId() > 0);
	}

	@Test
	public void severalThreadsAreDeletedFromTheList() throws Exception {
		startAs("ben-md5");
		Activity screen = open(MessagesActivity.class);

		// The first title-bar button on the list turns on multi-select. Rows 1 and 2 are Cleo and
		// Dora, so after deletion Eve moves to position 1 and the server keeps 3 threads.
		titleButtons(screen).get(0).performClick();
		ListView list = rows(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.messageMultiOptions).getVisibility());
		list.getChildAt(1).findViewById(R.id.messageCheckbox).performClick();
		list.getChildAt(2).findViewById(R.id.messageCheckbox).performClick();
		screen = tap(screen, R.id.messageMultiOptionsDelete);

		list = rows(screen);
		assertEquals(3, list.getCount());
		assertRow(list, 1, "Eve", app.getString(R.string.messages_delivered));
		assertEquals(View.GONE, screen.findViewById(R.id.messageMultiOptions).getVisibility());
		assertEquals(3, apiAs("ben-md5", "messaging.messages").getJSONObject("result").getJSONArray("messages").length());
	}

	@Test
	public void aReloadedListDropsTheSelectionsMadeBeforeIt() throws Exception {
		startAs("ben-md5");
		Activity screen = open(MessagesActivity.class);
		titleButtons(screen).get(0).performClick();
		rows(screen).getChildAt(1).findViewById(R.id.messageCheckbox).performClick();
		// Hal's new message makes the next reload bring a sixth thread and rebuild the list, while
		// Cleo's row is still checked.
		apiAs("hal-md5", "messaging.send_message", "to_duid", "1000", "msg_txt", "Hi Ben");

		rows(screen).performItemClick(rows(screen).getChildAt(0), 0, 0);
		// Finishing the opened thread returns to the list, which reloads before the delete is
		// tapped.
		settle().finish();
		settle();
		tap(screen, R.id.messageMultiOptionsDelete);

		// Nothing may be deleted, so all 5 seeded threads and Hal's new one remain.
		assertEquals(6, apiAs("ben-md5", "messaging.messages").getJSONObject("result").getJSONArray("messages").length());
	}

	@Test
	public void theOpenThreadIsDeletedAndTheListReloads() throws Exception {
		startAs("ben-md5");
		MessagesActivity screen = open(MessagesActivity.class);
		ListView list = rows(screen);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Activity thread = settle();

		// On a thread, the second title button deletes it. The positive button confirms, and the
		// neutral button on the ThreadDeleted notice closes the thread and returns to the list.
		titleButtons(thread).get(1).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(app.getString(R.string.ThreadDeleted), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertEquals(screen, settle());
		assertTrue(thread.isFinishing());

		// Anna's thread is gone, leaving 4 rows with Cleo first.
		assertEquals(4, rows(screen).getCount());
		assertRow(rows(screen), 0, "Cleo", "Cleo would like to see your private photos.");
	}

	@Test
	public void theFlagMenuBlocksUnblocksAndReports() throws Exception {
		startAs("ben-md5");
		Activity thread = openThread(1002, "Cleo");

		// Item 0 of the flag menu reads as block or unblock depending on the current state, which
		// the server's blocked list count (1, then 0) confirms.
		flagMenu(thread, 0, app.getString(R.string.BlockThisUser));
		assertEquals(app.getString(R.string.UserBlocked), dialogText());
		assertEquals(1, apiAs("ben-md5", "user.get_blocked_users").getJSONObject("result").getJSONArray("blocked_users").length());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		flagMenu(thread, 0, app.getString(R.string.UnBlockThisUser));
		assertEquals(app.getString(R.string.UserUnBlocked), dialogText());
		assertEquals(0, apiAs("ben-md5", "user.get_blocked_users").getJSONObject("result").getJSONArray("blocked_users").length());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// Item 1 reports the user after a confirm, and the stored report names Cleo's duid as a
		// String.
		flagMenu(thread, 1, app.getString(R.string.ReportThisUser));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();

		assertEquals(app.getString(R.string.UserReported), dialogText());
		assertEquals("1002", server.store().reports.get(0).getString("scammer_duid"));
	}

	@Test
	public void privatePhotoRequestsAreApprovedAndDenied() throws Exception {
		// Crouton's queue is static and outlives a test in this JVM; a new process starts without one.
		Crouton.cancelAllCroutons();
		startAs("ben-md5");
		Activity thread = openThread(1002, "Cleo");
		// Row 0 of Cleo's and of Dora's thread is the private-photo request carrying the approve
		// and deny buttons.
		rows(thread).getChildAt(0).findViewById(R.id.approveButton).performClick();
		assertTrue(croutonShows("Private picture request approved!"));
		thread = openThread(1003, "Dora");
		rows(thread).getChildAt(0).findViewById(R.id.denyButton).performClick();
		assertTrue(croutonShows("Private picture request denied."));

		// Cleo was approved and sees both of Ben's photos. Dora was denied and sees only the
		// public one.
		assertEquals(2, apiAs("cleo-md5", "user.profile", "profile_duid", "1000").getJSONObject("result").getJSONArray("photos").length());
		assertEquals(1, apiAs("dora-md5", "user.profile", "profile_duid", "1000").getJSONObject("result").getJSONArray("photos").length());
	}

	@Test
	public void aPushedMessageReloadsTheOpenThreadOrOffersTheOther() throws Exception {
		startAs("ben-md5");
		Activity thread = openThread(1001, "Anna");
		int threadId = ((MessagesThreadActivity) thread).getThreadId();

		// Anna's message is sent before the push, so a reload of the open thread finds 4 rows. No
		// popup may show for the thread already open.
		apiAs("anna-md5", "messaging.send_message", "to_duid", "1000", "msg_txt", "Still there?");
		push(threadId, 1001, "Anna");
		assertEquals(thread, settle());
		assertEquals(4, rows(thread).getCount());
		// getLatestDialog can be null when no dialog was ever shown, hence the null check.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());

		push(threadWith(1002), 1002, "Cleo");
		settle();
		// A push for another thread offers it in a popup whose text has {username} replaced. The
		// positive button opens that thread.
		assertEquals(app.getString(R.string.message_popup_message).replace("{username}", "Cleo"), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("Cleo ", text(settle(), R.id.profileContactUsername));
	}

	@Test
	public void anEmptyInboxShowsItsPanelWhichLeadsToSearch() throws Exception {
		startAs("hal-md5");
		Activity screen = open(MessagesActivity.class);

		assertEquals(View.VISIBLE, screen.findViewById(R.id.errorContent).getVisibility());
		assertEquals(app.getString(R.string.NoMessages), text(screen, R.id.errorContentText));
		// Hal's empty inbox shows the NoMessages panel, whose button leads to search.
		assertEquals(SearchResultActivity.class, tap(screen, R.id.errorContentButton).getClass());
	}

	@Test
	public void aThreadBehindThePayWallLeadsToPayment() throws Exception {
		startAs("ben-md5");
		ListView list = rows(open(MessagesActivity.class));
		// Row 4 is Finn, who is members-only. Opening his thread from the list or directly must
		// both lead to payment with sduid "1005".
		list.performItemClick(list.getChildAt(4), 4, 4);
		assertPayment(settle(), "1005");

		assertPayment(openThread(1005, "Finn"), "1005");
	}

	@Test
	public void aReplyTheServerRefusesWithPayErrorOffersTheJoinPage() throws Exception {
		startAs("ben-md5");
		Activity thread = openThread(1004, "Eve");

		((EditText) thread.findViewById(R.id.profileContactMessage)).setText("Hello?");
		// Eve is members-only, so the server refuses the reply. The custom dialog's button 0 leads
		// to payment and button 1 reads MaybeLater.
		tap(thread, R.id.profileContactSendButton);
		Dialog offer = ShadowDialog.getLatestDialog();
		assertEquals("Upgrade your membership to write to Eve.", ((TextView) offer.findViewById(R.id.customDialogMessage)).getText().toString().trim());
		ViewGroup buttons = offer.findViewById(R.id.customDialogButtonHolder);
		assertEquals(app.getString(R.string.MaybeLater), ((Button) buttons.getChildAt(1)).getText().toString());
		buttons.getChildAt(0).performClick();

		assertPayment(settle(), "1004");
	}

	private Activity openThread(int duid, String username) throws Exception {
		// The duid and thread id go in as ints, matching what the thread screen reads back in the
		// other tests.
		Intent intent = new Intent(app, MessagesThreadActivity.class);
		intent.putExtra("duid", duid);
		intent.putExtra("thread_id", threadWith(duid));
		intent.putExtra("username", username);
		return AppHost.launch(intent);
	}

	private int threadWith(int duid) throws Exception {
		// The lookup is always made as Ben. It returns the thread_id of the first thread whose
		// msg_duid matches.
		JSONObject threads = apiAs("ben-md5", "messaging.messages").getJSONObject("result");
		for (int i = 0; i < threads.getJSONArray("messages").length(); i++) {
			if (threads.getJSONArray("messages").getJSONObject(i).getInt("msg_duid") == duid) {
				return threads.getJSONArray("messages").getJSONObject(i).getInt("thread_id");
			}
		}
		// When no thread matches, 0 is returned, which is the id an unstarted conversation uses.
		return 0;
	}

	private void push(int threadId, int duid, String username) {
		// The values are all Strings, as a push delivers them, and type "1" marks a message.
		Bundle message = new Bundle();
		message.putString("type", "1");
		message.putString("thread_id", String.valueOf(threadId));
		message.putString("duid", String.valueOf(duid));
		message.putString("username", username);
		GoogleCloudMessaging.deliverMessage(app, message);
	}

	/** Opens the thread's flag menu and picks the item at the position, which must read as given. */
	private void flagMenu(Activity thread, int position, String item) {
		// The first title button on a thread opens the flag menu. The item's text is checked
		// before clicking, so a reordered menu fails here instead of picking the wrong action.
		titleButtons(thread).get(0).performClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(item, menu.getListView().getAdapter().getItem(position));
		shadowOf(menu).clickOnItem(position);
		settle();
	}

	/** Whether the crouton shows on the top screen within a few seconds (each waits for the one before it). */
	private boolean croutonShows(String text) {
		// The top screen's description is checked after up to five settle() rounds. False is
		// returned if the text never appears.
		for (int i = 0; i < 5; i++) {
			if (AppHost.describe(settle()).contains(text)) {
				return true;
			}
		}
		return false;
	}

	private static void assertPayment(Activity screen, String sduid) {
		assertEquals(PaymentActivity.class, screen.getClass());
		assertEquals(sduid, screen.getIntent().getStringExtra("sduid"));
	}

	@SuppressWarnings("unchecked")
	private void assertRow(ListView list, int position, String username, String preview) {
		// Adapter items are HashMaps keyed by "username". The preview is read from the child view
		// at the same index, so the position must be a laid-out row.
		HashMap<String, Object> row = (HashMap<String, Object>) list.getItemAtPosition(position);
		assertEquals(username, row.get("username"));
		assertEquals(preview, ((TextView) list.getChildAt(position).findViewById(R.id.messageText)).getText().toString());
	}

	private static ListView rows(Activity screen) {
		ListView list = screen.findViewById(R.id.messagesList);
		// populateItems makes the list create its child views, so that getChildAt and the row
		// lookups in the tests find them.
		shadowOf(list).populateItems();
		return list;
	}

	/** The buttons the screen added to the right of its title bar, in order. */
	private static List<Button> titleButtons(Activity screen) {
		ViewGroup right = screen.findViewById(R.id.titlebar_right_layout);
		List<Button> buttons = new ArrayList<Button>();
		// Only Button children are kept, so the indexes the tests use count buttons and skip any
		// other views in the title bar.
		for (int i = 0; i < right.getChildCount(); i++) {
			if (right.getChildAt(i) instanceof Button) {
				buttons.add((Button) right.getChildAt(i));
			}
		}
		return buttons;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		// Reads the standard android.R.id.message text of the latest alert dialog.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
