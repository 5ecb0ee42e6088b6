/*
 * Tests the TransformActivity reader over a three-page book in a temp folder. It opens the book
 * with filepath and Amount extras and turns pages by buttons, swipes and BookController.next, with
 * next wrapping from the last page to the first. The reader leaves for the shelf when swiped past
 * the end or when button1 is tapped. Missing extras must show the open-failure toast and finish.
 */
package com.dalnetia.wedding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadBookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	TransformActivity reader;

	/** Makes a three-page book whose page n is 40 * n pixels wide. */
	@Before
	public void makeBook() throws Exception {
		File pages = folder.newFolder("WeddingBook");
		// Widths of 40, 80 and 120 let each page's number be read back from its decoded width.
		for (int n = 1; n <= 3; n++)
			ImageIO.write(new BufferedImage(40 * n, 40, BufferedImage.TYPE_INT_RGB), "png",
					new File(pages, "0" + n + ".png"));
	}

	/** Opens the book as its enter button does. */
	TransformActivity open() {
		// filepath ends with a slash, as the shelf passes it, and Amount is a string, not an int.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransformActivity.class)
				.putExtra("filepath", folder.getRoot() + "/").putExtra("Amount", "3");
		return Robolectric.buildActivity(TransformActivity.class, intent).setup().get();
	}

	/** The number of the page that the reader shows: the screen halves page images' widths. */
	int shown() {
		ViewFlipper flipper = reader.findViewById(R.id.mainflipper);
		ImageView image = (ImageView) ((ViewGroup) flipper.getCurrentView()).getChildAt(0);
		// Dividing by 20 undoes the halving: page 2's 80 pixels load as 40, and 40 / 20 = 2.
		return ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() / 20;
	}

	void swipe(float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		// Only a down and an up 100 ms apart, with no moves; the x distance between them decides
		// the direction.
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		reader.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 200, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	void tap(int id) {
		reader.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pagesTurnByButtonsAndSwipesWrapAndClose() throws Exception {
		reader = open();
		assertEquals(1, shown());
		// A 100-pixel drag from right to left goes forward.
		swipe(200, 100);
		assertEquals(2, shown());
		tap(R.id.nextbutton);
		assertEquals(3, shown());
		tap(R.id.previousbutton);
		assertEquals(2, shown());
		swipe(100, 200);
		assertEquals(1, shown());
		// A 20-pixel drag turns nothing, and previous on page 1 does not wrap to page 3.
		swipe(100, 120);
		tap(R.id.previousbutton);
		assertEquals(1, shown());

		reader.bookController.next();
		reader.bookController.next();
		assertEquals(3, shown());
		// A fourth next from page 1 wraps back to page 1, while a swipe past page 3 leaves the
		// reader, as below.
		reader.bookController.next();
		assertEquals(1, shown());

		tap(R.id.nextbutton);
		tap(R.id.nextbutton);
		// The buttons on page 3 don't leave; a forward swipe there finishes and starts the shelf.
		assertFalse(reader.isFinishing());
		swipe(200, 100);
		assertTrue(reader.isFinishing());
		assertEquals(BookCoverViewPager.class.getName(),
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());

		reader = open();
		tap(R.id.button1);
		assertTrue(reader.isFinishing());
		assertEquals(BookCoverViewPager.class.getName(),
				shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noFilepathOrPageCountFailsToOpen() {
		// No extras at all.
		reader = Robolectric.buildActivity(TransformActivity.class).setup().get();
		assertEquals("開啟失敗", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());

		ShadowToast.reset();
		// filepath alone, without Amount, also fails.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TransformActivity.class)
				.putExtra("filepath", folder.getRoot() + "/");
		reader = Robolectric.buildActivity(TransformActivity.class, intent).setup().get();
		assertEquals("開啟失敗", ShadowToast.getTextOfLatestToast());
		assertTrue(reader.isFinishing());
	}
}
