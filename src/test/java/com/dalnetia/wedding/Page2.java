/*
 * Keeps the last layouts passed to updateUI and start in static fields, so a test can read them
 * after the controller calls; the values persist from one test to the next.
 */
package com.dalnetia.wedding;

import android.widget.RelativeLayout;

/** The test's page class for page 2: records the layouts it is given. */
public class Page2 extends Page {
	static RelativeLayout updated, started;

	@Override
	public void updateUI(BookController controller, RelativeLayout ui) {
		updated = ui;
	}

	@Override
	public void start(BookController controller, RelativeLayout ui) {
		started = ui;
	}
}
