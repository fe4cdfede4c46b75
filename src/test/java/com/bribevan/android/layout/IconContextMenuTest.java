/*
 * Hosts an IconContextMenu in an activity's managed dialogs and checks that clicking a row hands
 * the listener that row's action id. It also checks that a menu removed in its click listener is
 * built again on the next showDialog.
 */
package com.bribevan.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IconContextMenuTest {

	/** Uses the menu as MessagesThreadActivity does: built in onCreateDialog, removed in onClick. */
	public static class MenuHostActivity extends Activity {
		/**
		 * The dialog id passed to showDialog and removeDialog.
		 */
		static final int MENU_ID = 1;
		/**
		 * Stays -1 until a row is clicked; the actions used are 2, 7 and 0.
		 */
		int clickedAction = -1;
		int menusCreated = 0;

		@Override
		protected Dialog onCreateDialog(int id) {
			menusCreated++;
			IconContextMenu menu = new IconContextMenu(this, MENU_ID);
			menu.setOnClickListener(new IconContextMenu.IconContextMenuOnClickListener() {
				@Override
				public void onClick(int menuId) {
					clickedAction = menuId;
					// removeDialog drops the activity's kept dialog, so the next showDialog calls
					// onCreateDialog again instead of reshowing this one.
					removeDialog(MENU_ID);
				}
			});
			// The arguments are the resources, the title string, the icon and the action id that
			// onClick receives.
			menu.addItem(getResources(), android.R.string.ok, android.R.drawable.ic_menu_delete, 2);
			menu.addItem(getResources(), android.R.string.copy, android.R.drawable.ic_menu_send, 7);
			menu.addItem(getResources(), android.R.string.cancel, android.R.drawable.ic_menu_close_clear_cancel, 0);
			return menu.createMenu("Profile Actions");
		}
	}

	@Test
	public void clickOnARowDeliversItsActionId() {
		MenuHostActivity activity = Robolectric.buildActivity(MenuHostActivity.class).setup().get();
		activity.showDialog(MenuHostActivity.MENU_ID);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();

		// Row 1 is the second item added, copy with action 7; its icon is expected as the left
		// compound drawable.
		TextView row = (TextView) list.getAdapter().getView(1, null, list);
		assertEquals(activity.getString(android.R.string.copy), row.getText().toString());
		assertNotNull(row.getCompoundDrawables()[0]);

		list.performItemClick(row, 1, list.getItemIdAtPosition(1));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(7, activity.clickedAction);
		assertFalse(dialog.isShowing());

		// Removed by the caller, the menu is built anew on the next showDialog.
		activity.showDialog(MenuHostActivity.MENU_ID);
		shadowOf(Looper.getMainLooper()).idle();
		// A second creation proves onCreateDialog ran again after removeDialog.
		assertEquals(2, activity.menusCreated);
		assertNotSame(dialog, ShadowDialog.getLatestDialog());
	}
}
