/*
 * Shows messages through one shared Toast that each call cancels, gives new text and shows again,
 * so a new message replaces the one on screen instead of queueing behind it. Each call starts a
 * thread whose only job is to post the work to the main looper, where the Toast is created and
 * changed; the lock keeps the create-or-reuse step whole.
 */
package com.dalnetia.wedding;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastUtil {
	static Handler handler = new Handler(Looper.getMainLooper());
	static Toast toast = null;
	static Object synObj = new Object();

	public static void showMessage(Context act, final String msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}
	
	public static void showMessage(Context act, final int msg) {
		showMessage(act, msg, Toast.LENGTH_SHORT);
	}

	public static void showMessage(final Context act, final String msg, final int len) {
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								toast.cancel();
								toast.setText(msg);
								toast.setDuration(len);
							} else {
								// The application Context of the first call stays in use for
								// every later toast.
								toast = Toast.makeText(act.getApplicationContext(), msg, len);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * The int msg is a string resource id, as both makeText and setText take it.
	 */
	public static void showMessage(final Context act, final int msg, final int len) {
		new Thread(new Runnable() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						synchronized (synObj) {
							if (toast != null) {
								toast.cancel();
								toast.setText(msg);
								toast.setDuration(len);
							} else {
								toast = Toast.makeText(act.getApplicationContext(), msg, len);
							}
							toast.show();
						}
					}
				});
			}
		}).start();
	}	
}
