/*
 * Shows a swipeable pager of wedding books kept on the device: one cover page per book, newest
 * first, followed by a main page for adding another book. Book state lives in SharedPreferences.
 * The "ALLBOOK" file holds the count "all". Each book has its own file named by its number,
 * holding "downloadkey", "finish", "filepath" and "Amount". Every onResume rebuilds the pages
 * through readBooks. A successful login posts ADDBOOK to myHandler, which rebuilds the pages with
 * a placeholder for the new book and starts WeddingBookDownloadAsyncTask to fetch, unpack and mark
 * the book finished. Animations and popups are sequenced through myHandler messages so each page
 * is in the right state before the next step shows.
 */
package com.dalnetia.wedding;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dalnetia.ilikeus.CustomViewPager;
import com.dalnetia.wedding.cfg.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class BookCoverViewPager extends ActivityGroup {

	/**
	 * Paging is switched off while a download runs and switched back on in onResume and
	 * onPostExecute.
	 */
	private CustomViewPager container = null;
	private MyPagerAdapter myPagerAdatper;
	/**
	 * Pages backing the adapter: book covers from highest book number down, then the main page,
	 * which is always last. The page listeners depend on "last index means main page".
	 */
	private List<View> mListViews;

	private LayoutInflater myInflater;
	/**
	 * Set in onResume before readBooks runs; its width sizes the popups and picks the cover sample
	 * size.
	 */
	static Display display;
	static DisplayMetrics metrics;
	AnimationDrawable loginAnimation;
	AnimationDrawable delAnimation;
	/**
	 * Message codes handled by myHandler.
	 */
	final int LOGINPLAY = 1;
	final int DELPLAY = 2;
	final int PLUSPLAY = 3;
	final int ADDBOOK = 4;
	final int AREYOUSURE = 5;
	final int POPUPAREYOUSURE = 6;

	AnimationDrawable areYouSureAnimation;
	AnimationDrawable mainPlusAnimation;

	/**
	 * Created while the activity is constructed, so its messages run on the UI thread; the
	 * download task posts view updates here for that reason.
	 */
	private Handler myHandler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Hides the login image on the current page before opening the login popup.
			case LOGINPLAY:
				(mListViews.get(container.getCurrentItem()))
						.findViewById(R.id.login).setVisibility(View.GONE);
				showLogin();
				break;
			case DELPLAY:
				// Plays the delete-reveal animation for 400 ms, then swaps the delshow overlay
				// back for the real del button. The page is looked up again when the delay ends,
				// so it acts on whatever page is current by then.
				if (delAnimation != null) {
					delAnimation.start();
					myHandler.postDelayed(new Runnable() {

						public void run() {
							delAnimation.stop();
							View view = mListViews.get(container
									.getCurrentItem());
							if (view.findViewById(R.id.del) != null)
								view.findViewById(R.id.del).setVisibility(
										View.VISIBLE);

							if (view.findViewById(R.id.delshow) != null) {
								view.findViewById(R.id.delshow).setVisibility(
										View.GONE);
							}
						}
					}, 400);
				}
				break;
			case PLUSPLAY:
				showMain();
				break;
			case ADDBOOK:
				// Unchecked cast; the only sender is the login enter handler, which passes the map
				// from Config.GetInfo.
				addBook((HashMap<String, String>) msg.obj);
				break;
			case AREYOUSURE:
				showAreYouSure((View) msg.obj);
				break;
			case POPUPAREYOUSURE:
				showAreYouSureDialog((View) msg.obj);
				break;
			}
		}
	};

	/**
	 * Rebuilds the pages from scratch with a fresh adapter and reserves slot all+1 for the new
	 * book. For example, with all=2 the pages become 3 (placeholder), 2, 1, main. "all" itself is
	 * not raised here; doInBackground raises it and derives the same number, size+1.
	 */
	private void addBook(final HashMap<String, String> map) {
		mListViews.clear();
		myPagerAdatper = new MyPagerAdapter();
		container.setAdapter(myPagerAdatper);
		SharedPreferences sharedpre = getSharedPreferences("ALLBOOK",
				Context.MODE_PRIVATE);
		int size = sharedpre.getInt("all", 0);

		View view = null;
		{
			SharedPreferences sp = getSharedPreferences("" + (size + 1),
					Context.MODE_PRIVATE);
			// "-2" marks the slot as downloading, so addBook(int,false) builds a page for it
			// without trying to load a cover file.
			sp.edit().putString("downloadkey", "-2").commit();
			view = addBook(size + 1, false);
		}

		// Descending order puts newer books to the left, after the placeholder.
		for (int i = size; i >= 1; i--) {
			addBook(i, false);

		}

		mListViews.add(getView(R.layout.layout_weddingmain));
		myPagerAdatper.notifyDataSetChanged();
		container.setCurrentItem(0);
		pageIndex = 0;
		// When scrolling settles, the last page plays the plus animation; any other page plays the
		// delete-reveal animation.
		container
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageSelected(int index) {
						Log.i("onPageSelected", " 0=>" + index);
						pageIndex = index;
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.i("onPageScrollStateChanged", " 0=>" + state);
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							if (pageIndex == mListViews.size() - 1) {
								myHandler.sendEmptyMessage(PLUSPLAY);
								Log.i("showMain", "show anim " + pageIndex);
							} else {
								showBookCover();
								Log.i("show book cover", "show anim "
										+ pageIndex);
							}

						}

					}
				});

		// The current item was just set to 0, so the main animation is chosen only when the main
		// page is the sole page.
		if ((mListViews.size() - 1) == container.getCurrentItem()) {
			myHandler.sendEmptyMessage(PLUSPLAY);
		} else {
			showBookCover();
		}

		if (view != null) {
			WeddingBookDownloadAsyncTask task = new WeddingBookDownloadAsyncTask();
			// Parameter order is zip URL, zip file name, placeholder page, cover URL, matching
			// params[0..3] in doInBackground.
			task.execute(map.get("File"), map.get("ser"), view,map.get("cover"));
		}
	}

	/**
	 * The view is a delete button whose tag was set to the book number string by its click
	 * listener. Confirming removes that page, deletes the book's data and restarts the activity.
	 */
	private void showAreYouSureDialog(View view) {
		if (view != null) {

			final PopupWindow dialog;
			final String key = (String) view.getTag();
			findViewById(R.id.areyousure).setVisibility(View.GONE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			dialog = new PopupWindow(inflater.inflate(
					R.layout.layout_are_you_show, null, false),
					display.getWidth(), display.getHeight(), false);

			dialog.setOutsideTouchable(false);
			dialog.setFocusable(true);
			ImageButton login_close = ((ImageButton) dialog.getContentView()
					.findViewById(R.id.login_close));
			login_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			ImageButton login_enter = ((ImageButton) dialog.getContentView()
					.findViewById(R.id.login_enter));

			login_enter.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
					Log.i("key", key);
					int pos = container.getCurrentItem();
					// Steps back one page before removing the current one, so the pager still
					// points at a page that exists; page 0 stays at 0.
					container.setCurrentItem((pos - 1 >= 0 ? pos - 1 : 0));
					myPagerAdatper.destroyItem(container, pos,
							mListViews.remove(pos));
					myPagerAdatper.notifyDataSetChanged();
					Log.i("key", key);
					delBookData(key);
					// Restarting rebuilds every page from preferences in readBooks instead of
					// patching the adapter further.
					Intent intent = new Intent(BookCoverViewPager.this,
							BookCoverViewPager.class);
					startActivity(intent);
					finish();

				}
			});

			dialog.showAtLocation(dialog.getContentView(), Gravity.CENTER, 0, 0);
		}

	}

	/**
	 * Marks the book deleted in its preference file, then removes the book's directory under the
	 * app data folder and the XML file backing that preference file.
	 */
	private void delBookData(String key) {
		SharedPreferences sp = getSharedPreferences("" + key,
				Context.MODE_PRIVATE);
		sp.edit().putString("downloadkey", "-1").commit();
		String deldir = "/data/data/" + getPackageName() + "/" + key;
		Log.i("deldir", deldir);
		File del = new File(deldir);
		deleteNon_EmptyDir(del);

		String delXml = "/data/data/" + getPackageName() + "/shared_prefs/"
				+ key + ".xml";
		deleteNon_EmptyDir(new File(delXml));

	}

	/**
	 * File.delete fails on a non-empty directory, so children are deleted first, depth first. It
	 * stops and returns false at the first failure. A plain file is deleted directly; a missing
	 * path reports false from delete.
	 */
	public static boolean deleteNon_EmptyDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteNon_EmptyDir(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Opens a full-screen login popup. Enter reads the boy name, girl name and key, asks Config
	 * for the book info, and queues ADDBOOK when "State" is "1". The popup is dismissed in
	 * finally, whatever the outcome.
	 */
	private void showLogin() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final PopupWindow dialog = new PopupWindow(inflater.inflate(
				R.layout.layout_login, null, false), display.getWidth(),
				display.getHeight(), false);

		dialog.setOutsideTouchable(false);
		dialog.setFocusable(true);
		final ImageButton login_close = ((ImageButton) dialog.getContentView()
				.findViewById(R.id.login_close));
		WindowManager mWinMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

		// Screens narrower than 400 px get smaller input text.
		if (mWinMgr.getDefaultDisplay().getWidth() < 400) {
			((EditText) dialog.getContentView().findViewById(R.id.boyName))
					.setTextSize(8);
			((EditText) dialog.getContentView().findViewById(R.id.girlName))
					.setTextSize(8);
			((EditText) dialog.getContentView().findViewById(R.id.key))
					.setTextSize(8);

		}

		login_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Stopping first makes the plus animation replay from its first frame, because
				// start does nothing on a running AnimationDrawable.
				mainPlusAnimation.stop();
				mainPlusAnimation.start();

			}
		});

		ImageButton login_enter = ((ImageButton) dialog.getContentView()
				.findViewById(R.id.login_enter));
		login_enter.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					System.gc();
					String boyName = ((EditText) dialog.getContentView()
							.findViewById(R.id.boyName)).getText().toString();
					String girlName = ((EditText) dialog.getContentView()
							.findViewById(R.id.girlName)).getText().toString();
					String key = ((EditText) dialog.getContentView()
							.findViewById(R.id.key)).getText().toString();
					String url = Config.GetInfoURL(boyName, girlName, key);
					JSONObject jsonObject = Config.GetJSONfromURL(url);
					HashMap<String, String> map = Config.GetInfo(jsonObject);
					Log.i("infos", map.toString());

					// Checks for null first because the info map may lack "State".
					if ((map.get("State") != null)
							&& (map.get("State")).equals("1")) {
						// Posting to the handler lets addBook run after this click handler returns
						// and the popup has been dismissed in finally.
						Message msg = myHandler.obtainMessage();
						msg.what = ADDBOOK;
						msg.obj = map;
						myHandler.sendMessage(msg);
					} else {
						Toast.makeText(BookCoverViewPager.this, "輸入訊息有誤,無法登入!!",
								Toast.LENGTH_LONG).show();
					}

				} catch (Exception e) {

					Toast.makeText(BookCoverViewPager.this, "輸入訊息有誤,無法登入!!",
							Toast.LENGTH_LONG).show();

				} finally {
					dialog.dismiss();
				}
			}
		});

		dialog.showAtLocation(dialog.getContentView(), Gravity.CENTER, 0, 0);

	}

	/**
	 * Loads the login animation onto the current page's login image, then LOGINPLAY hides that
	 * image and opens the popup.
	 */
	public void login(View v) {

		ImageView loginImage = (ImageView) mListViews.get(pageIndex)
				.findViewById(R.id.login);
		loginImage.setBackgroundResource(R.anim.login);
		loginAnimation = (AnimationDrawable) loginImage.getBackground();
		myHandler.sendEmptyMessage(LOGINPLAY);

	}

	/**
	 * Looks up the areyousure image through the activity's view tree and plays its animation.
	 * After 300 ms it posts POPUPAREYOUSURE with the same button, so the dialog opens once the
	 * animation has shown.
	 */
	public void showAreYouSure(View view) {
		ImageView animatedImage = (ImageView) findViewById(R.id.areyousure);
		if (animatedImage != null) {
			Log.i("view", "show");
			animatedImage.setVisibility(View.VISIBLE);
			animatedImage.setBackgroundResource(R.anim.are_you_sure);
			areYouSureAnimation = (AnimationDrawable) animatedImage.getBackground();
			areYouSureAnimation.start();
			Message msg = myHandler.obtainMessage();
			msg.what = POPUPAREYOUSURE;
			msg.obj = view;
			myHandler.sendMessageDelayed(msg, 300);
		} else {
			Log.i("view", "null");
		}
	}

	/**
	 * Only the main page has a plus image. The login image is made INVISIBLE, which keeps its
	 * layout space.
	 */
	public void showMain() {

		View view = mListViews.get(pageIndex);
		ImageView plusImage = (ImageView) view.findViewById(R.id.plus);
		if (plusImage != null) {
			plusImage.setBackgroundResource(R.anim.plus);
			mainPlusAnimation = (AnimationDrawable) plusImage.getBackground();
			mainPlusAnimation.start();
			view.findViewById(R.id.login)
					.setVisibility(View.INVISIBLE);
		} else {
			Log.i("plusImage", "is null");
		}

	}

	/**
	 * Only cover pages have a del button. The real button is hidden, the delshow overlay plays its
	 * animation, and DELPLAY reverses the swap after 400 ms.
	 */
	public void showBookCover() {

		View view = mListViews.get(pageIndex);

		if (view.findViewById(R.id.del) != null) {
			view.findViewById(R.id.del).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.delshow).setVisibility(View.VISIBLE);
			view.findViewById(R.id.areyousure).setVisibility(View.INVISIBLE);
			ImageView animatedImage = (ImageView) view
					.findViewById(R.id.delshow);
			animatedImage.setBackgroundResource(R.anim.delshow);
			delAnimation = (AnimationDrawable) animatedImage.getBackground();
			myHandler.sendEmptyMessage(DELPLAY);
		}

	}

	/**
	 * Updated by onPageSelected and reset to 0 whenever the pages are rebuilt; login, showMain and
	 * showBookCover all read it.
	 */
	protected int pageIndex = 0;

	/**
	 * Called on every resume. isReadBook=true makes addBook wipe slots still marked "-2", along
	 * with "-1" and "0" slots. Unlike addBook(map), it reuses the existing adapter.
	 */
	private void readBooks() {
		// Notifying right after clear makes the pager see an empty list before the new pages are
		// added.
		mListViews.clear();
		myPagerAdatper.notifyDataSetChanged();

		SharedPreferences sharedpre = getSharedPreferences("ALLBOOK",
				Context.MODE_PRIVATE);
		int size = sharedpre.getInt("all", 0);
		for (int i = size; i >= 1; i--) {
			addBook(i, true);

		}

		mListViews.add(getView(R.layout.layout_weddingmain));
		myPagerAdatper.notifyDataSetChanged();
		container.setCurrentItem(0);
		pageIndex = 0;
		container
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					public void onPageSelected(int index) {
						Log.i("onPageSelected", " 0=>" + index);
						pageIndex = index;
					}

					@Override
					public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

					}

					@Override
					public void onPageScrollStateChanged(int state) {
						Log.i("onPageScrollStateChanged", " 0=>" + state);
						if (state == ViewPager.SCROLL_STATE_IDLE) {
							if (pageIndex == mListViews.size() - 1) {
								showMain();
								Log.i("show book main", "show main " + pageIndex);
							} else {
								showBookCover();
								Log.i("show book cover", "show anim "
										+ pageIndex);
							}

						}

					}
				});

		if ((mListViews.size() - 1) == container.getCurrentItem()) {
			myHandler.sendEmptyMessage(PLUSPLAY);
		} else {
			showBookCover();
		}
	}

	/**
	 * The downloadkey values used by the code: "-1" means deleted or failed, "0" means absent,
	 * "-2" means reserved for a download in progress, and any other value is the book number
	 * written on success. Returns the cover page, or null when the slot was wiped.
	 */
	private View addBook(final int index, boolean isReadBook) {
		View view = null;
		SharedPreferences sp = getSharedPreferences("" + index,
				Context.MODE_PRIVATE);
		String key = sp.getString("downloadkey", "0");
		if (key.equals("-1") || key.equals("0")
				|| (isReadBook && key.equals("-2"))) {
			//-1 is user delete book this == 0 is do not have this book
			
			delBookData("" + index);
		} else {
			view = getView(R.layout.layout_weddingbookcover);
			// A "-2" slot has no cover file yet; the download task sets its image once the cover
			// arrives.
			if (!key.equals("-2")) {
				try {
					
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565;
					// Screens wider than 500 px decode the cover at full size. Otherwise
					// inSampleSize 2 halves each side, so 1000x1400 becomes 500x700 at a quarter
					// of the memory. RGB_565 uses two bytes per pixel.
					if(display.getWidth()>500){
					opt.inSampleSize = 1;
					}else{
						opt.inSampleSize = 2;
					}
					((ImageView) view.findViewById(R.id.imageView1))
							.setImageDrawable(new BitmapDrawable(
									BitmapFactory.decodeStream(
											new FileInputStream(
													new File(
															sp.getString("filepath",
																	"")
																	+ "cover")),
											null, opt)));
					
					Log.i("cover", sp.getString("filepath", "")+"cover");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			// The tag is the book's preferences; the enter button and the delete dialog get the
			// book's data from tags.
			view.setTag(sp);
			mListViews.add(view);

			view.findViewById(R.id.delshow)
					.setVisibility(View.GONE);
			view.findViewById(R.id.del)
					.setVisibility(View.VISIBLE);

			final Button delButton = ((Button) view.findViewById(R.id.del));
			delButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Message msg = myHandler.obtainMessage();
					msg.what = AREYOUSURE;
					// The tag is replaced with the book number string, which showAreYouSureDialog
					// reads as the key to delete.
					v.setTag("" + index);
					msg.obj = v;
					myHandler.sendMessage(msg);

				}
			});

			// Only finished books get the enter button; unfinished ones keep their default button
			// and progress bar.
			boolean isFinish = getSharedPreferences("" + index,
					Context.MODE_PRIVATE).getBoolean("finish", false);
			Button button = (Button) view.findViewById(R.id.funs);
			if (isFinish) {
				button.setBackgroundResource(R.drawable.enter_08);
				button.setTag(sp);

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = (SharedPreferences) v.getTag();
						Intent intent = new Intent(BookCoverViewPager.this,
								TransformActivity.class);
						intent.putExtra("filepath",
								sp.getString("filepath", ""));
						intent.putExtra("Amount", sp.getString("Amount", "0"));
						startActivity(intent);
						// Finishing here means coming back re-creates this activity and its pages.
						finish();
					}
				});
				view.findViewById(R.id.progressBar)
						.setVisibility(View.INVISIBLE);
				Log.i("download", "is finish");
			}
		}
		return view;
	}

	/**
	 * The adapter starts empty; pages are filled in onResume, which always follows onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_bookcoverviewpager);

		container = (CustomViewPager) findViewById(R.id.containerBody);
		mListViews = new ArrayList<View>();
		myPagerAdatper = new MyPagerAdapter();
		container.setAdapter(myPagerAdatper);

		myInflater = getLayoutInflater();

	}

	@Override
	protected void onResume() {
		super.onResume();
		if (container != null)
			container.setPagingEnabled(true);
		// Display and metrics are refreshed before readBooks because addBook reads the display
		// width.
		metrics = new DisplayMetrics();
		display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		Log.i("display", display.toString());
		Log.i("metrics", metrics.toString());
		readBooks();
	}

	@Override
	protected void onDestroy() {
		// Drops a pending delayed popup request so the dialog is not opened for a destroyed
		// activity.
		myHandler.removeMessages(POPUPAREYOUSURE);
		super.onDestroy();
	}

	private View getView(int layoutID) {

		return myInflater.inflate(layoutID, null);

	}

	/**
	 * Uses the View objects in mListViews themselves as page keys, so isViewFromObject compares by
	 * identity.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(mListViews.get(position), 0);
			return mListViews.get(position);
		}

		@Override
		public int getCount() {

			return mListViews.size();

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	/**
	 * Downloads a new book into /data/data/<package>/<index>/: first the cover, then the zip,
	 * which it then unpacks there. It records progress and outcome in the book's preferences.
	 * onPostExecute finishes the page on the UI thread. It is a raw AsyncTask, so params and
	 * results are Objects.
	 */
	private class WeddingBookDownloadAsyncTask extends AsyncTask {

		/**
		 * Assigned in doInBackground and read in onPostExecute to find the book's preferences.
		 */
		private int index;
		String path = "";

		private String _zipFile;
		private String _location;
		private View view;
		private ProgressBar bar;
		/**
		 * Toggled by the funs button on the UI thread and polled by the download loop on the
		 * background thread; volatile makes each toggle visible there.
		 */
		volatile boolean isStop = false;

		/**
		 * Reads WeddingBook/Info.txt from the unpack folder, parses it as JSON and returns its
		 * "Amount". It returns "0" when the file is missing or unreadable.
		 */
		private String getAmount() {
			String amount = "0";
			try {

				FileInputStream is = new FileInputStream(new File(_location
						+ "WeddingBook/" + "Info.txt"));
				// The buffer is sized from available() before reading.
				int size = is.available();
				byte[] buffer = new byte[size];
				while (is.read(buffer) != -1)
					;
				is.close();
				String jsontext = new String(buffer);
				JSONObject jsonObject = new JSONObject(jsontext);
				amount = (String) jsonObject.get("Amount");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return amount;
		}

		/**
		 * "finish" was set true at the start and reset to false by any download or unzip error, so
		 * it tells success here. On success the downloadkey becomes the book number, which
		 * readBooks keeps; Amount is stored and the enter and delete buttons are wired. On failure
		 * "-1" makes the next readBooks wipe the slot.
		 */
		@Override
		protected void onPostExecute(Object result) {
			SharedPreferences sp = getSharedPreferences("" + index,
					Context.MODE_PRIVATE);
			boolean isFinish = sp.getBoolean("finish", false);
			if (isFinish) {
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putString("downloadkey", "" + index).commit();
				Button button = (Button) view.findViewById(R.id.funs);
				button.setBackgroundResource(R.drawable.enter_08);
				button.invalidate();
				button.setTag(sp);
				sp.edit().putString("Amount", getAmount()).commit();

				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						SharedPreferences sp = (SharedPreferences) v.getTag();
						Intent intent = new Intent(BookCoverViewPager.this,
								TransformActivity.class);
						intent.putExtra("filepath",
								sp.getString("filepath", ""));
						intent.putExtra("Amount", sp.getString("Amount", "0"));
						startActivity(intent);

					}
				});
				view.findViewById(R.id.progressBar).setVisibility(View.GONE);
				view.findViewById(R.id.progressBar).invalidate();

				Button delButton = ((Button) view.findViewById(R.id.del));
				delButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Message msg = myHandler.obtainMessage();
						msg.what = AREYOUSURE;
						v.setTag("" + index);
						msg.obj = v;
						myHandler.sendMessage(msg);
					}
				});

				Log.i("download", "is finish");
			} else {

				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putString("downloadkey", "-1").commit();
				Log.i("download", "is not finish");

			}

			// Paging is restored whether the download succeeded or not.
			if (container != null)
				container.setPagingEnabled(true);
		}

		/**
		 * Extracts every entry of _zipFile under _location. Entries that resolve outside that
		 * folder are skipped. Any error sets "finish" false, which onPostExecute then reads.
		 */
		public void unzip() {
			try {
				FileInputStream fin = new FileInputStream(_zipFile);
				ZipInputStream zin = new ZipInputStream(fin);
				ZipEntry ze = null;
				publishProgress("0");
				int count = 0;
				while ((ze = zin.getNextEntry()) != null) {
					Log.v("Decompress", "Unzipping " + ze.getName());
					publishProgress("" + (count * 12 / 100));
					count++;
					File target = _entryFile(ze.getName());
					if (target == null) {
						Log.w("Decompress", "Skipping " + ze.getName());
						continue;
					}
					if (ze.isDirectory()) {
						_dirChecker(ze.getName());
					} else {
						// Creates parent folders because a file entry can come before its
						// directory entry.
						target.getParentFile().mkdirs();
						FileOutputStream fout = new FileOutputStream(target);
						byte[] buf = new byte[1024];
						for (int c = zin.read(buf); c != -1; c = zin.read(buf)) {
							fout.write(buf, 0, c);
						}

						zin.closeEntry();
						fout.close();
					}

				}
				zin.close();
				// Progress jumps to 100 once every entry is written.
				publishProgress("100");
			} catch (Exception e) {
				Log.e("Decompress", "unzip", e);
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putBoolean("finish", false).commit();
			}

		}

		/**
		 * Canonical paths resolve ".." and links before the check. The trailing separator keeps a
		 * sibling such as "<base>x" from passing the prefix test. For example, with base
		 * /data/data/p/3, the entry "../4/a" becomes /data/data/p/4/a and is rejected with null.
		 */
		private File _entryFile(String name) throws IOException {
			File base = new File(_location).getCanonicalFile();
			File f = new File(base, name).getCanonicalFile();
			if (f.equals(base)
					|| f.getPath().startsWith(base.getPath() + File.separator)) {
				return f;
			}
			return null;
		}

		/**
		 * Only reached for directory entries already accepted by _entryFile in unzip.
		 */
		private void _dirChecker(String dir) {
			File f = new File(_location + dir);

			if (!f.isDirectory()) {
				f.mkdirs();
			}
		}

		/**
		 * Steps run in order: disable paging, connect, claim slot all+1 and commit the new count,
		 * then set finish true and downloadkey "-1". If the process dies mid-download, the next
		 * readBooks therefore wipes the slot. After that come the cover, the zip and the unzip.
		 */
		@Override
		protected Object doInBackground(Object... params) {
			if (container != null)
				container.setPagingEnabled(false);
			view = (View) params[2];
			bar = (ProgressBar) view.findViewById(R.id.progressBar1);
			try {

				URL url = new URL((String) params[0]);
				Log.d("url", "url: " + url.toString());
				URLConnection c = url.openConnection();
				c.connect();
				Log.d("url", "connect");
				int lenghtOfFile = c.getContentLength();
				SharedPreferences sharedpre = getSharedPreferences("ALLBOOK",
						Context.MODE_PRIVATE);
				int size = sharedpre.getInt("all", 0);
				// Same number as the slot addBook(map) reserved with "-2"; that marker is
				// overwritten with "-1" just below.
				index = size + 1;
				sharedpre.edit().putInt("all", index).commit();
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putBoolean("finish", true).commit();

				Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);
				path = "/data/data/" + getPackageName() + "/" + index;
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putString("downloadkey", "-1").commit();
				File file = new File(path);
				file.mkdirs();
				byte[] buffer = new byte[1024];
				long total = 0;
				// While a download runs, funs acts as pause and resume. It swaps between the
				// continue and cancel images, and the read loop sleeps in one-second steps while
				// isStop is set.
				view.findViewById(R.id.funs).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								isStop = !isStop;
								if (isStop) {
									view.findViewById(R.id.funs)
											.setBackgroundResource(
													R.anim.continue1);
								} else {
									view.findViewById(R.id.funs)
											.setBackgroundResource(R.anim.cancel);
								}

							}
						});

				// A cover failure is caught on its own, so the book still downloads without a
				// cover.
				try {
					URL coverURL = new URL((String) params[3]);
					URLConnection ccoverURL = coverURL.openConnection();
					ccoverURL.connect();
					File coutputFile = new File(file, "cover");
					FileOutputStream cfos = new FileOutputStream(coutputFile);
					InputStream cis = ccoverURL.getInputStream();

					int clen = 0;

					while ((clen = cis.read(buffer)) != -1) {
						cfos.write(buffer, 0, clen);
					}
					cfos.close();
					cis.close();
					// Decoding and setting the cover image are posted to myHandler so the
					// ImageView is touched on the UI thread.
					myHandler.post(new Runnable() {

						@Override
						public void run() {
							try {

								BitmapFactory.Options opt = new BitmapFactory.Options();
								opt.inPreferredConfig = Bitmap.Config.RGB_565;
								if(display.getWidth()>500){
								opt.inSampleSize = 1;
								}else{
									opt.inSampleSize = 2;
								}
								((ImageView) WeddingBookDownloadAsyncTask.this.view
										.findViewById(R.id.imageView1))
										.setImageDrawable(new BitmapDrawable(
												BitmapFactory.decodeStream(
														new FileInputStream(
																new File(
																		path
																				+ "/cover")),
														null, opt)));
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}

						}
					});

				} catch (Exception e) {
					e.printStackTrace();

				}

				// Output stream to write file
				String fileName = (String) params[1];
				File outputFile = new File(file, fileName);
				FileOutputStream fos = new FileOutputStream(outputFile);

				InputStream is = c.getInputStream();

				int len = 0;

				while ((len = is.read(buffer)) != -1) {
					while (isStop) {
						Thread.sleep(1000);
					}
					total += len;
					// Percent is computed in long arithmetic: 524288 bytes of 2097152 gives 25.
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fos.write(buffer, 0, len);

				}
				fos.close();
				is.close();
				// filepath ends with "/", so addBook's filepath+"cover" names the same cover file
				// written above.
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putString("filepath", path + "/").commit();
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putInt("lenghtOfFile", lenghtOfFile).commit();
				_zipFile = path + "/" + fileName;
				_location = path + "/";
				// Runs on this background thread; its progress goes out through publishProgress.
				unzip();

			} catch (IOException e) {
				// Clearing "finish" makes onPostExecute mark the slot "-1".
				Log.d("download", "Error: " + e);
				getSharedPreferences("" + index, Context.MODE_PRIVATE).edit()
						.putBoolean("finish", false).commit();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Runs on the UI thread. Values come from publishProgress as decimal strings, and the
			// bar is progressBar1, found in doInBackground.
			bar.setProgress(Integer.valueOf((String) values[0]));
		}
	}
}
