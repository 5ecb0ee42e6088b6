/*
 * Both Page callbacks have empty bodies, so the controller's layout stays exactly as it was passed
 * in.
 */
package com.dalnetia.wedding;

import android.widget.RelativeLayout;

/**
 * The Page of a page that has no class of its own: it adds nothing to the page.
 */
public class NoVisiualUIPage extends Page {
	@Override
	public void updateUI(BookController controller, RelativeLayout ui) {
	}

	@Override
	public void start(BookController controller, RelativeLayout ui) {
	}
}
