/*
 * Checks that FanView stacks a menu behind a page, and that showMenu and hideMenu move the page
 * and toggle the menu's visibility. Repeating either call leaves the same state.
 */
package com.bribevan.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FanViewTest {

	@Test
	public void showMenuSlidesThePageAsideAndHideMenuBringsItBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FanView fan = new FanView(activity, null);
		// As the children checked below show, the first layout becomes the page and the second the
		// menu.
		fan.setViews(android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2);
		fan.setFadeOnMenuToggle(true);
		fan.setAnimationDuration(500);
		// Exact 1000 by 600 specs fix the children's sizes before the width and translation
		// checks.
		fan.measure(MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY));
		fan.layout(0, 0, 1000, 600);

		// The menu is behind (first child), the page on top (second child).
		assertEquals(2, fan.getChildCount());
		View menu = fan.getChildAt(0);
		View page = fan.getChildAt(1);
		assertNotNull(menu.findViewById(android.R.id.text2));
		assertEquals(android.R.id.text1, page.getId());
		// In a 1000-px-wide fan the menu is laid out 800 px wide.
		assertEquals(800, menu.getWidth());
		assertFalse(fan.isOpen());
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(0f, page.getTranslationX(), 0f);

		fan.showMenu();
		assertTrue(fan.isOpen());
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Open, the page is slid right by the menu's 800 px width, and this end state is expected
		// at once despite the 500 ms duration.
		assertEquals(800f, page.getTranslationX(), 0f);

		fan.showMenu();
		assertTrue(fan.isOpen());
		assertEquals(800f, page.getTranslationX(), 0f);

		fan.hideMenu();
		assertFalse(fan.isOpen());
		assertEquals(View.INVISIBLE, menu.getVisibility());
		assertEquals(0f, page.getTranslationX(), 0f);

		fan.hideMenu();
		assertFalse(fan.isOpen());
		assertEquals(0f, page.getTranslationX(), 0f);
	}
}
