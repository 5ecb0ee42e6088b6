/*
 * Drives adding a book end to end. Each test starts a book server process on a free port, points
 * Config.ServerURL at it, opens the shelf activity, and logs in through the add page's popup. The
 * tests check that a matching login downloads, unzips and records a book that opens in
 * TransformActivity, and that a wrong key or a stopped server stores nothing. They also check that
 * a zip without folder entries still unzips, that a truncated zip is left unfinished, and that
 * closing WeddingActivity mid-animation shows no dialog. After each test the server is killed and
 * the app's data folder is removed.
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
import android.widget.EditText;

import com.dalnetia.wedding.cfg.Config;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AddBookTest {
	Process server;
	BookCoverViewPager shelf;

	@Before
	public void startServer() throws Exception {
		// Port 0 asks the system for a free port; the socket is closed so the server process can
		// bind that port.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		// Runs the server's source file with this JVM's own java launcher, serving stubs/books;
		// stderr is merged in so one stream carries all of its output.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"stubs/BookServer.java", "stubs/books", "" + port).redirectErrorStream(true).start();
		// Blocks until the server prints its first line, which it does only after start, so later
		// requests find it listening.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		Config.ServerURL = "http://localhost:" + port + "/";
		shelf = Robolectric.buildActivity(BookCoverViewPager.class).setup().get();
	}

	@After
	public void stopServer() {
		server.destroy();
		// Deletes the book folders written under the app's data path, so no files carry over into
		// the next test.
		BookCoverViewPager.deleteNon_EmptyDir(new File("/data/data/com.dalnetia.wedding"));
	}

	/** Taps the add-a-book page and enters the three values in the login popup. */
	void login(String boyName, String girlName, String key) {
		// With no books stored, the add page is the only page, at index 0.
		ShelfTest.pages(shelf).get(0).performClick();
		// Idling runs the click's posted work, so the popup exists before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		((EditText) popup.findViewById(R.id.boyName)).setText(boyName);
		((EditText) popup.findViewById(R.id.girlName)).setText(girlName);
		((EditText) popup.findViewById(R.id.key)).setText(key);
		popup.findViewById(R.id.login_enter).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sampleBookIsDownloadedUnzippedAndOpens() throws Exception {
		login("David", "Mary", "0520");
		SharedPreferences book = shelf.getSharedPreferences("1", Context.MODE_PRIVATE);
		// Polls up to 100 times at 100 ms, about ten seconds, idling the looper each time so the
		// download's main-thread callbacks can run, until the book's settings hold Amount.
		for (int i = 0; i < 100 && !book.contains("Amount"); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The book lands in settings "1" and folder 1 because it is the first book stored, and the
		// expected Amount is 3.
		assertEquals("3", book.getString("Amount", null));
		String path = "/data/data/com.dalnetia.wedding/1/";
		assertEquals(path, book.getString("filepath", null));
		assertTrue(new File(path + "cover").isFile());
		assertTrue(new File(path + "WeddingBook/03.png").isFile());

		// The funs control on the book's cover starts the reader, passing the folder and page
		// count as string extras.
		ShelfTest.pages(shelf).get(0).findViewById(R.id.funs).performClick();
		Intent open = shadowOf(shelf).getNextStartedActivity();
		assertEquals(TransformActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(path, open.getStringExtra("filepath"));
		assertEquals("3", open.getStringExtra("Amount"));
	}

	@Test
	public void wrongKeyOrStoppedServerAddsNothing() throws Exception {
		// The key 9999 matches no login, so the server answers State 0 and the app shows its login
		// error toast.
		login("David", "Mary", "9999");
		assertEquals("輸入訊息有誤,無法登入!!", ShadowToast.getTextOfLatestToast());
		// waitFor makes sure the process is gone before the second login, which then cannot
		// connect.
		server.destroy();
		server.waitFor();
		// Clears earlier toasts, so the next assert sees only a toast from the second login.
		ShadowToast.reset();
		login("David", "Mary", "0520");
		assertEquals("輸入訊息有誤,無法登入!!", ShadowToast.getTextOfLatestToast());
		// Neither failure raised the book count, and the shelf still shows only the add page.
		assertEquals(0, shelf.getSharedPreferences("ALLBOOK", Context.MODE_PRIVATE).getInt("all", 0));
		assertEquals(1, ShelfTest.pages(shelf).size());
	}

	@Test
	public void zipWithoutFolderEntriesUnzipsAndABrokenZipIsNotFinished() throws Exception {
		// The download runs in place, and a folder answers as the server (a file: address drops the query).
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		File books = new File("target/books");
		books.mkdirs();
		Config.ServerURL = books.toURI().toString();
		// The answer points File at book.zip in the same folder and cover at the sample book's
		// cover image.
		Files.write(new File(books, "GetInfo").toPath(), ("{\"State\":\"1\",\"File\":\"" + Config.ServerURL
				+ "book.zip\",\"ser\":\"book.zip\",\"cover\":\"" + new File("stubs/books/sample/cover.png").toURI() + "\"}").getBytes());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Only file entries are written, with no WeddingBook/ directory entry, so unzipping must
		// create the folder from the file paths.
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("WeddingBook/Info.txt"));
			zip.write("{\"Amount\":\"1\"}".getBytes());
			zip.putNextEntry(new ZipEntry("WeddingBook/01.png"));
			zip.write(Files.readAllBytes(new File("stubs/books/sample/WeddingBook/01.png").toPath()));
		}
		Files.write(new File(books, "book.zip").toPath(), bytes.toByteArray());
		login("David", "Mary", "0520");
		SharedPreferences book = shelf.getSharedPreferences("1", Context.MODE_PRIVATE);
		assertEquals("1", book.getString("Amount", null));
		assertTrue(new File("/data/data/com.dalnetia.wedding/1/WeddingBook/01.png").isFile());

		// Keeps only the first half of the zip's bytes, which cuts off its end and central
		// directory.
		Files.write(new File(books, "book.zip").toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() / 2));
		// This login stores the next book, number 2, after book 1 above.
		shelf = Robolectric.buildActivity(BookCoverViewPager.class).setup().get();
		login("David", "Mary", "0520");
		book = shelf.getSharedPreferences("2", Context.MODE_PRIVATE);
		// getBoolean defaults to true here, so false proves finish was written as false rather
		// than left missing.
		assertFalse(book.getBoolean("finish", true));
		// A downloadkey of -1 is the value ShelfTest shows the shelf skipping, so the broken book
		// gets no cover.
		assertEquals("-1", book.getString("downloadkey", null));
	}

	@Test
	public void weddingActivityPlaysTheLoginAnimationAndOpensNoDialogOnceClosed() {
		ActivityController<WeddingActivity> page = Robolectric.buildActivity(WeddingActivity.class).setup();
		// Calls login directly with the login view, as its click handler would.
		page.get().login(page.get().findViewById(R.id.login));
		assertTrue(page.get().loginAnimation.isRunning());
		page.pause().stop().destroy();
		// 600 ms of looper time lets any delayed step after the animation fall due after destroy;
		// it must open no dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNull(ShadowDialog.getLatestDialog());
	}
}
