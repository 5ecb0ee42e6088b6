/*
 * Pins down how the shelf lists books. storeBook writes the settings the shelf reads, and pages
 * collects the pager's page views in screen order. The test checks that books appear newest index
 * first, that deleted ones are skipped, and that the add page comes last.
 */
package com.dalnetia.wedding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShelfTest {

	/** Stores a finished book under the settings the shelf reads. */
	static void storeBook(int index, String downloadkey, String filepath) {
		Context app = RuntimeEnvironment.getApplication();
		SharedPreferences all = app.getSharedPreferences("ALLBOOK", Context.MODE_PRIVATE);
		// all holds the highest index stored, so books can be stored in any order without lowering
		// it.
		all.edit().putInt("all", Math.max(index, all.getInt("all", 0))).commit();
		// Each book has its own settings file, named by its index.
		app.getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
				.putString("downloadkey", downloadkey).putString("filepath", filepath)
				.putString("Amount", "3").putBoolean("finish", true).commit();
	}

	/** The shelf's pages from left to right. */
	static List<View> pages(BookCoverViewPager shelf) {
		ViewPager pager = shelf.findViewById(R.id.containerBody);
		// ViewPager creates only the pages near the current one; raising the limit to the page
		// count makes every page a child.
		pager.setOffscreenPageLimit(pager.getAdapter().getCount());
		// The layout pass, run while idling, is where the extra pages are added and placed.
		pager.requestLayout();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> pages = new ArrayList<View>();
		for (int i = 0; i < pager.getChildCount(); i++)
			pages.add(pager.getChildAt(i));
		// Children come in creation order, not position, so sorting by left edge gives the order
		// on screen.
		Collections.sort(pages, new Comparator<View>() {
			public int compare(View a, View b) {
				return a.getLeft() - b.getLeft();
			}
		});
		assertEquals(pager.getAdapter().getCount(), pages.size());
		return pages;
	}

	@Test
	public void showsStoredBooksNewestFirstThenTheAddPage() {
		storeBook(1, "1", "/nowhere/1/");
		storeBook(2, "2", "/nowhere/2/");
		// downloadkey -1 marks book 3 as deleted, so it gets no page.
		storeBook(3, "-1", "/nowhere/3/");

		BookCoverViewPager shelf = Robolectric.buildActivity(BookCoverViewPager.class).setup().get();
		List<View> pages = pages(shelf);

		assertEquals(3, pages.size());
		// Each cover's tag is its book's settings, with the newest, book 2, first.
		assertEquals("/nowhere/2/", ((SharedPreferences) pages.get(0).getTag()).getString("filepath", ""));
		assertEquals("/nowhere/1/", ((SharedPreferences) pages.get(1).getTag()).getString("filepath", ""));
		assertNotNull(pages.get(2).findViewById(R.id.plus));
		// Only the add page holds the plus view.
		assertNull(pages.get(0).findViewById(R.id.plus));
	}
}
