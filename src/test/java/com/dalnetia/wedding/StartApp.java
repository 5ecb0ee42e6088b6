/*
 * Replays a list of user steps against the app, saving an image of the screen after each one. app
 * always holds the newest activity. Each step acts on whichever window is on top, then runs a
 * second of looper time and replaces app with any activity the app started. screen redraws after
 * letting the looper settle, and toast remembers the last toast that was printed.
 */
package com.dalnetia.wedding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's host here: starts the launcher activity, BookCoverViewPager, as a device would, plays
 * the user's steps given in -Dsteps ("tap X Y", "tap NAME", "type NAME TEXT", "swipe left|right",
 * "wait SECONDS", separated by ";"), starts each activity the app starts, and writes the screen
 * after each step to target/start-N.png. Run alone: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	ActivityController<? extends Activity> app = Robolectric.buildActivity(BookCoverViewPager.class).setup();
	Toast toast;

	@Test
	public void start() throws Exception {
		screen(0);
		// With no steps property, the split gives one empty string, which is skipped, so only
		// start-0.png is written.
		String[] steps = System.getProperty("steps", "").split(";");
		for (int n = 0; n < steps.length; n++) {
			if (steps[n].trim().isEmpty())
				continue;
			// The split stops at three words, so the third keeps its spaces and typed text may
			// contain them.
			step(steps[n].trim().split(" ", 3));
			// Images are numbered by step position, so a skipped empty step leaves a gap in the
			// numbering.
			screen(n + 1);
		}
	}

	void step(String[] word) throws Exception {
		View top = top();
		// tap with three words means coordinates; with two, a view's id name.
		if (word[0].equals("tap") && word.length == 3) {
			touch(top, Float.parseFloat(word[1]), Float.parseFloat(word[2]), 0);
		} else if (word[0].equals("tap")) {
			find(top, word[1]).performClick();
		} else if (word[0].equals("type")) {
			((TextView) find(top, word[1])).setText(word.length > 2 ? word[2] : "");
		} else if (word[0].equals("swipe")) {
			float width = top.getWidth();
			// left starts at 80% of the width and moves 60% leftward; right mirrors it. On a
			// 320-wide window, left runs from 256 to 64.
			touch(top, word[1].equals("left") ? width * 0.8f : width * 0.2f, top.getHeight() / 2,
					word[1].equals("left") ? -width * 0.6f : width * 0.6f);
		} else if (word[0].equals("wait")) {
			// Each second is ten real 100 ms sleeps, each followed by 100 ms of looper time, so
			// both background threads and posted timers advance.
			for (int i = 0; i < Integer.parseInt(word[1]) * 10; i++) {
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		}
		// A second of looper time after every step lets delayed posts and animations finish before
		// the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		Intent started = shadowOf(app.get()).getNextStartedActivity();
		if (started != null) {
			// The old activity is torn down only if it is finishing; otherwise it is simply no
			// longer driven.
			if (app.get().isFinishing())
				app.pause().stop().destroy();
			Class<? extends Activity> next = Class.forName(started.getComponent().getClassName())
					.asSubclass(Activity.class);
			// The started intent itself is used to build the new activity, so its extras reach it.
			app = Robolectric.buildActivity(next, started).setup();
		}
	}

	/** The window a tap reaches: a showing popup's, else the activity's. */
	View top() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The latest popup stays recorded after it is dismissed, so isShowing decides.
		if (popup != null && popup.isShowing())
			return popup.getContentView().getRootView();
		return app.get().getWindow().getDecorView();
	}

	View find(View window, String name) {
		// Names are resolved as id resources in the app's own package.
		return window.findViewById(app.get().getResources().getIdentifier(name, "id", app.get().getPackageName()));
	}

	/** A finger put down at x, y, moved by dx in ten steps, and lifted. */
	void touch(View window, float x, float y, float dx) {
		long down = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++)
			window.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	void screen(int n) throws Exception {
		View window = app.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Three rounds of one second of looper time followed by a redraw let animations and image
		// loading settle; each draw paints over the last.
		for (int i = 0; i < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			window.draw(canvas);
		}
		// The popup's root is drawn at the canvas origin over the activity, not at its own screen
		// position.
		if (top() != window)
			top().draw(canvas);
		String path = "target/start-" + n + ".png";
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Compares toast objects, so each toast is printed once even when several images are
		// written while it is latest.
		if (ShadowToast.getLatestToast() != toast) {
			toast = ShadowToast.getLatestToast();
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println(app.get().getClass().getSimpleName() + " " + new java.io.File(path).getAbsolutePath());
	}
}
