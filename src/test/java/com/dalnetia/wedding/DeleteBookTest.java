/*
 * Tests deleting a book from the shelf. The del control on a cover opens a confirm popup after a
 * delay. Close dismisses the popup and keeps the book, while enter removes the book's folder,
 * marks its settings as deleted and restarts the shelf. A second test checks that destroying the
 * shelf before the delay ends shows no popup.
 */
package com.dalnetia.wedding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeleteBookTest {
	static final String DATA = "/data/data/com.dalnetia.wedding/";

	@After
	public void removeBooks() {
		// Clears the book folders after each test, so no files carry over into the next one.
		BookCoverViewPager.deleteNon_EmptyDir(new File(DATA));
	}

	/** Taps the delete control of the first cover and returns the confirm popup. */
	PopupWindow askToDelete(BookCoverViewPager shelf) {
		ShelfTest.pages(shelf).get(0).findViewById(R.id.del).performClick();
		// 400 ms of looper time lets the popup's delayed showing fall due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	@Test
	public void closeKeepsTheBookAndEnterRemovesIt() throws Exception {
		for (int i = 1; i <= 2; i++) {
			// Two books with covers on disk; book 2 is newest, so it becomes the first page.
			new File(DATA + i).mkdirs();
			new File(DATA + i + "/cover").createNewFile();
			ShelfTest.storeBook(i, "" + i, DATA + i + "/");
		}
		BookCoverViewPager shelf = Robolectric.buildActivity(BookCoverViewPager.class).setup().get();

		PopupWindow confirm = askToDelete(shelf);
		confirm.getContentView().findViewById(R.id.login_close).performClick();
		assertFalse(confirm.isShowing());
		assertTrue(new File(DATA + "2").isDirectory());
		// Both books and the add page remain.
		assertEquals(3, ShelfTest.pages(shelf).size());

		askToDelete(shelf).getContentView().findViewById(R.id.login_enter).performClick();
		// Only the shown book, 2, loses its folder.
		assertFalse(new File(DATA + "2").exists());
		assertTrue(new File(DATA + "1").isDirectory());
		SharedPreferences deleted = shelf.getSharedPreferences("2", Context.MODE_PRIVATE);
		// Its settings stay, but downloadkey -1 marks them as gone for the shelf.
		assertEquals("-1", deleted.getString("downloadkey", null));

		// Deleting finishes this shelf and starts a new one; that intent is built into a fresh
		// activity to see the result.
		Intent reopen = shadowOf(shelf).getNextStartedActivity();
		assertTrue(shelf.isFinishing());
		List<View> pages = ShelfTest.pages(Robolectric.buildActivity(BookCoverViewPager.class, reopen).setup().get());
		// One book plus the add page.
		assertEquals(2, pages.size());
		assertEquals(DATA + "1/", ((SharedPreferences) pages.get(0).getTag()).getString("filepath", ""));
	}

	@Test
	public void closingRightAfterTheDeleteTapOpensNoPopup() {
		ShelfTest.storeBook(1, "1", DATA + "1/");
		ActivityController<BookCoverViewPager> shelf = Robolectric.buildActivity(BookCoverViewPager.class).setup();
		ShelfTest.pages(shelf.get()).get(0).findViewById(R.id.del).performClick();
		// idle runs only work that is already due, so the delayed popup has not shown when the
		// shelf is destroyed.
		shadowOf(Looper.getMainLooper()).idle();
		shelf.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}
}
