/*
 * Decodes an image file at a path into a BitmapDrawable tied to the context's resources, either
 * downsampled on narrow displays or at full size. Both public methods go through one decode
 * helper, which opens the file, decodes it and always closes the stream.
 */
package com.dalnetia.wedding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Tools {

	/**
	 * The image at path, scaled for the screen as the book covers are.
	 */
	public static BitmapDrawable GetImage(Context context, String path)
			throws FileNotFoundException {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel and has no alpha channel.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		WindowManager mWinMgr = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		// Displays wider than 500 pixels decode every pixel; narrower ones use inSampleSize 2,
		// which halves each side, so an 80x40 image becomes 40x20.
		if (mWinMgr.getDefaultDisplay().getWidth() > 500) {
			opt.inSampleSize = 1;
		} else {
			opt.inSampleSize = 2;
		}
		return decode(context, path, opt);
	}

	/**
	 * The image at path in its full size.
	 */
	public static BitmapDrawable GetImageBG(Context context, String path)
			throws FileNotFoundException {
		// Null options decode at the file's own size with the default config.
		return decode(context, path, null);
	}

	private static BitmapDrawable decode(Context context, String path,
			BitmapFactory.Options opt) throws FileNotFoundException {
		// A missing file throws FileNotFoundException here, before any decoding starts.
		FileInputStream is = new FileInputStream(path);
		try {
			return new BitmapDrawable(context.getResources(),
					BitmapFactory.decodeStream(is, null, opt));
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
