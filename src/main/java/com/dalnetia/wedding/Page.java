/*
 * Contract for per-page overlays: updateUI fills the layout, start runs afterwards.
 */
package com.dalnetia.wedding;

import android.widget.RelativeLayout;

public abstract class Page {
	public abstract void updateUI(BookController controller, RelativeLayout ui);
	public abstract void start(BookController controller, RelativeLayout ui);
}
