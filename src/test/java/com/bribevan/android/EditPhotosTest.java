/*
 * Tests the edit photos screen against the API replacement, seeded with Ben and two coloured
 * photos. Each test starts as Ben and opens EditPhotosActivity. It drives the add tile's four-item
 * chooser, the long-press photo menu and the follow-up alerts through Robolectric shadows. Results
 * from the gallery or camera are fed back with receiveResult, and settle then lets the upload and
 * the dialogs finish. photos() asks the server, under a fresh login, for Ben's photo list, so each
 * test checks both the screen and what the server holds.
 */
package com.bribevan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.DialogFragment;
import android.widget.GridView;
import android.widget.TextView;

import apphost.AppHost;
import apphost.MediaScanner;

import com.bribevan.android.activities.EditPhotosActivity;
import com.bribevan.android.activities.EditProfileActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** Edit photos: the grid, uploads from the gallery and the camera, primary, delete, the guidelines, the tabs. */
public class EditPhotosTest extends AppTestBase {
	@Override
	protected String seed() {
		// Two photos, so the grid starts with the add tile plus two photo tiles.
		return "{\"members\": [{\"duid\": 1000, \"username\": \"Ben\", \"md5\": \"ben-md5\", \"gender\": \"MAN\", \"photos\": [{\"color\": \"#3366cc\"}, {\"color\": \"#cc6633\"}]}]}";
	}

	@Test
	public void theGridShowsTheAddTileAndTheOwnPhotos() throws Exception {
		Activity screen = photosScreen();

		GridView grid = grid(screen);
		assertEquals("2 Photos", text(screen, R.id.editPhotoCount));
		// Three grid items: the ADD tile at position 0, then the two photos.
		assertEquals(3, grid.getCount());
		assertEquals("ADD", tile(grid, 0).get("pic_num"));
		// Grid position 2 shows the server's second photo, so photo tiles follow the server's
		// order after the add tile.
		assertEquals(photos().getJSONObject(1).getJSONObject("url").getString("small"), tile(grid, 2).get("image_url"));
	}

	@Test
	public void aPictureFromTheGalleryIsUploadedWithProgress() throws Exception {
		Activity screen = photosScreen();
		// Chooser item 2 is the gallery pick, which must ask for any image through
		// ACTION_GET_CONTENT.
		Intent gallery = choose(screen, 2);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		File picture = jpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "beach.jpg"));

		// Stands in for the gallery's answer: a file URI to the JPEG just written.
		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		settle();

		ProgressDialog progress = uploadProgress();
		// The upload's progress dialog is determinate, and by the time the app settles it has
		// passed halfway.
		assertTrue(progress.getProgress() > 50);
		assertEquals(app.getString(R.string.PhotoUploaded), dialogText());
		// Dismissing the "uploaded" alert is what lets the count row update to 3.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();
		assertEquals("3 Photos", text(screen, R.id.editPhotoCount));
		assertEquals(3, photos().length());
	}

	@Test
	public void aWebPictureIsUploadedAndOneThatCannotBeDownloadedIsNot() throws Exception {
		Activity screen = photosScreen();
		// A web picture here is the small URL of a photo the server already holds.
		String web = photos().getJSONObject(0).getJSONObject("url").getString("small");
		shadowOf(screen).receiveResult(choose(screen, 2), Activity.RESULT_OK, new Intent().setData(Uri.parse(web)));
		settle();
		assertEquals(app.getString(R.string.PhotoUploaded), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();

		// This URL on the server is used as one that cannot be downloaded, so the upload must
		// fail.
		shadowOf(screen).receiveResult(choose(screen, 2), Activity.RESULT_OK, new Intent().setData(Uri.parse(server.url() + "photos/0_small.jpg")));
		settle();

		assertEquals(app.getString(R.string.UnableToUploadPhoto), dialogText());
		// 3 = the two seeded photos plus only the first, downloadable upload.
		assertEquals(3, photos().length());
	}

	@Test
	public void aCameraShotIsUploadedAndTheUploadOnlyScreenCloses() throws Exception {
		startAs("ben-md5");
		// With the "upload" extra the screen shows the chooser at once, with no add tile tap.
		Activity screen = AppHost.launch(new Intent(app, EditPhotosActivity.class).putExtra("upload", true));
		assertEquals(4, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		// Item 1 is the camera, which must start ACTION_IMAGE_CAPTURE.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File shot = MediaScanner.scanned.get(0);
		assertEquals("__camera.jpg", shot.getName());
		// The camera target is first registered with the media scanner and handed to the camera as
		// a content URI, not a file URI.
		assertEquals("content://media/external/images/media/1", camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// Writes the picture the camera would have saved to that target. The result below carries
		// no data, because the shot is read from the output file.
		jpeg(shot);

		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		settle();

		assertEquals(app.getString(R.string.UploadingPhoto), shadowOf(uploadProgress()).getMessage().toString());
		// In upload-only mode the screen finishes once the upload starts, and the upload still
		// completes (3 photos).
		assertTrue(screen.isFinishing());
		assertEquals(3, photos().length());
	}

	@Test
	public void anUploadTheServerRefusesShowsItsErrors() throws Exception {
		Activity screen = photosScreen();
		Intent gallery = choose(screen, 2);
		File notAPicture = new File(app.getCacheDir(), "notes.jpg");
		Files.write(notAPicture.toPath(), "not a picture".getBytes("UTF-8"));

		shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notAPicture)));
		settle();

		// The server's own error text is appended in brackets after a blank line, below the app's
		// message.
		assertEquals(app.getString(R.string.UnableToUploadPhoto) + "\n\n[This file is not a picture we can read (JPEG, PNG, GIF or BMP).]\n", dialogText());
		assertEquals(2, photos().length());
	}

	@Test
	public void aPhotoIsMadePrimary() throws Exception {
		Activity screen = photosScreen();
		String second = photos().getJSONObject(1).getString("pic_num");

		// Long-press on grid position 2 (the second photo), menu item 0: make primary.
		photoMenu(screen, 2, 0);
		assertEquals(app.getString(R.string.PhotoPrimary), dialogText());
		synchronized (server.store()) {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			// While the server's store is held, the grid shows no rows right after the alert
			// closes, so the grid is emptied before the reload.
			assertEquals(0, rowsShown(grid(screen)));
		}
		settle();

		assertEquals(second, photos().getJSONObject(0).getString("pic_num"));
		// The new primary photo moves to position 1, right after the add tile.
		assertEquals(second, tile(grid(screen), 1).get("pic_num"));
	}

	@Test
	public void aPhotoIsDeletedAfterConfirming() throws Exception {
		Activity screen = photosScreen();

		// Long-press on position 1 (the first photo), menu item 1: delete, which first asks for
		// confirmation.
		photoMenu(screen, 1, 1);
		assertEquals(app.getString(R.string.ConfirmDeletePhoto), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		assertEquals(app.getString(R.string.PhotoDeleted), dialogText());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		settle();

		// One photo left, so the label is singular.
		assertEquals("1 Photo", text(screen, R.id.editPhotoCount));
		assertEquals(1, photos().length());
	}

	@Test
	public void theUploadGuidelinesOpenAndClose() throws Exception {
		FragmentActivity screen = (FragmentActivity) photosScreen();

		// Chooser item 0 opens the upload guidelines as a DialogFragment tagged
		// "upload_guidelines", and starts no activity.
		choose(screen, 0);
		settle();
		DialogFragment guidelines = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("upload_guidelines");
		assertTrue(guidelines.getDialog().isShowing());
		guidelines.getDialog().findViewById(R.id.uploadGuidelinesClose).performClick();
		settle();

		// Closing the dialog removes the fragment, not just its dialog.
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("upload_guidelines"));
	}

	@Test
	public void theProfileAndPhotosTabsSwitchScreens() throws Exception {
		startAs("ben-md5");
		Activity profile = open(EditProfileActivity.class);

		// Each tab opens the other screen and finishes the current one, so the two never stack.
		Activity photos = tap(profile, R.id.editProfilePagePhotos);
		assertEquals(EditPhotosActivity.class, photos.getClass());
		assertTrue(profile.isFinishing());
		Activity back = tap(photos, R.id.editProfilePageProfile);

		assertEquals(EditProfileActivity.class, back.getClass());
		assertTrue(photos.isFinishing());
	}

	private Activity photosScreen() throws Exception {
		startAs("ben-md5");
		return open(EditPhotosActivity.class);
	}

	/** Taps the add tile, picks the chooser item at the position, and returns what it asked another app for (if anything). */
	private Intent choose(Activity screen, int item) {
		GridView grid = grid(screen);
		// Position 0 is the ADD tile, whose click opens the chooser.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, chooser.getListView().getCount());
		shadowOf(chooser).clickOnItem(item);
		// Null when the picked item started no activity, as with the guidelines.
		return shadowOf(app).getNextStartedActivity();
	}

	private void photoMenu(Activity screen, int position, int item) {
		grid(screen).getChildAt(position).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	private static ProgressDialog uploadProgress() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Indeterminate progress dialogs are skipped, so this finds the upload's percentage
			// bar.
			if (dialog instanceof ProgressDialog && !((ProgressDialog) dialog).isIndeterminate()) {
				return (ProgressDialog) dialog;
			}
		}
		return null;
	}

	private static File jpeg(File file) throws Exception {
		file.getParentFile().mkdirs();
		// A plain 400 by 300 green image, written as a real JPEG the app can read and upload.
		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		Graphics2D paint = image.createGraphics();
		paint.setColor(Color.GREEN);
		paint.fillRect(0, 0, 400, 300);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	private JSONArray photos() throws Exception {
		// Read back through the API as Ben from a fresh login, with nopic_off set to "1".
		return apiAs("ben-md5", "user.profile", "profile_duid", "1000", "nopic_off", "1").getJSONObject("result").getJSONArray("photos");
	}

	private static GridView grid(Activity screen) {
		GridView grid = screen.findViewById(R.id.photoGrid);
		// Populates the grid's children so getChildAt and item clicks work without a layout pass.
		shadowOf(grid).populateItems();
		return grid;
	}

	@SuppressWarnings("unchecked")
	private static HashMap<String, Object> tile(GridView grid, int position) {
		// Grid items are maps with keys such as "pic_num" and "image_url".
		return (HashMap<String, Object>) grid.getItemAtPosition(position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText() {
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
