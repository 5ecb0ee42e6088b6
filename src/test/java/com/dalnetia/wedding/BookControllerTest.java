/*
 * Tests BookController against a plain activity. The tests cover parsing of an ad link string into
 * key-value pairs, choosing the page object by page number, opening a web address, and loading
 * page images from a book folder.
 */
package com.dalnetia.wedding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RelativeLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookControllerTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit builds a new test instance for each test, so every test gets a fresh activity and
	 * controller.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	BookController controller = new BookController(activity);

	@Test
	public void adLinksKeepItemsOfTwoPartsAndTheLastValueOfAKey() {
		// Items split on [||], and only those that split on @ into exactly two parts are kept: c
		// and d@e@f are dropped, and the later a@z replaces a@x.
		controller.setADLink("a@x[||]b@y[||]c[||]d@e@f[||]a@z");
		assertEquals("z", controller.getInfo("a"));
		assertEquals("y", controller.getInfo("b"));
		assertNull(controller.getInfo("c"));
		assertNull(controller.getInfo("d"));
		// A null link clears the earlier entries instead of keeping them.
		controller.setADLink(null);
		assertNull(controller.getInfo("b"));
	}

	@Test
	public void pageNumberPicksThePageClassElseNoVisibleUI() {
		RelativeLayout ui = new RelativeLayout(activity);
		// Page 2 is served by the test's Page2 class, which records the layouts it receives; page
		// 3 has no class, so it falls back to NoVisiualUIPage.
		controller.updateUI(ui, 2);
		controller.start(ui);
		assertSame(ui, Page2.updated);
		assertSame(ui, Page2.started);
		controller.updateUI(ui, 3);
		assertTrue(controller.pageObject instanceof NoVisiualUIPage);
	}

	@Test
	public void showwebOpensABrowserAndPageImagesComeFromTheBook() throws Exception {
		controller.showweb("http://example.com/shop");
		Intent web = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://example.com/shop", web.getDataString());

		File pages = folder.newFolder("WeddingBook");
		ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", new File(pages, "02.png"));
		// The book id is the folder path with a trailing slash, and page images are read from its
		// WeddingBook folder.
		controller.setBookId(folder.getRoot() + "/");
		// Page numbers count from zero, so page 1 reads 02.png.
		controller.setNowPageNumber(1);
		// The real image keeps all 80 pixels, while getBackgroundImage halves the width to 40 on
		// this narrow display.
		assertEquals(80, controller.getRealBackgroundImage().getBitmap().getWidth());
		assertEquals(40, controller.getBackgroundImage(1).getBitmap().getWidth());
		try {
			// Index 0 maps to 01.png, which was never written, so opening it throws.
			controller.getBackgroundImage(0);
			fail("01.png is missing");
		} catch (FileNotFoundException e) {
		}
	}
}
