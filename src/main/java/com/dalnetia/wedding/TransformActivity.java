/*
 * Runs the book reader: it checks the launch extras, gives the page count and path prefix to a
 * BookController, and pages with a ViewFlipper whose two layouts take turns as the visible page.
 * Each turn loads the current and target images, flips, swaps which layout counts as visible, and
 * rebuilds the page overlay there. Buttons and swipes drive the turns, and page indexes wrap
 * around the page count.
 */
package com.dalnetia.wedding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

public class TransformActivity extends Activity {
	
	RelativeLayout circleLayout1;
	RelativeLayout circleLayout2;
	LinearLayout linearLayout1;
	FrameLayout mainLayout;
	ViewFlipper mainflipper;

	BookController bookController;
	/**
	 * True while circleLayout1 and imageView1 show the current page; each flip inverts it.
	 */
	boolean isInCircleLayout1 = true;
	boolean isflashing = true;
	
	boolean isZoom = false;
	Point zoomCirclePoint = new Point();
	boolean isPlaying = true;
	boolean isDown = false;
	

	/**
	 * Every close, including a failed open and the home button, starts the cover activity after
	 * this one finishes.
	 */
	@Override
	public void finish() {
		super.finish();
		Intent intent = new Intent(this,BookCoverViewPager.class);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mainflipper); // 主要的書本Layout
		
		
		bookController = new BookController(this); // 初始化控制器

		String filepath = getIntent().getStringExtra("filepath");
		String Amount = getIntent().getStringExtra("Amount");
		// No path, or an "Amount" that is not a decimal integer string, fails to open.
		if(filepath==null || filepath.equals("") || Amount==null || !Amount.matches("[0-9]+"))
		{
			Toast.makeText(this, "開啟失敗", Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		bookController.setPages(Integer.valueOf(Amount)); // 設定有幾頁
		bookController.setBookId(getIntent().getStringExtra("filepath"));

		mainflipper = (ViewFlipper) findViewById(R.id.mainflipper);
		mainflipper.setInAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				android.R.anim.slide_in_left));
		mainflipper.setOutAnimation(AnimationUtils.loadAnimation(getApplicationContext(),
				android.R.anim.slide_out_right));

		
		circleLayout1 = (RelativeLayout) mainflipper
				.findViewById(R.id.circlelayout1);
		circleLayout2 = (RelativeLayout) mainflipper
				.findViewById(R.id.circlelayout2);

		// Puts page 0 in imageView1 and page 1 in imageView2; nowPage stays 0 and no overlay is
		// built until the first flip.
		updatePages(0, 1); // 第一次 更新 Layout
		
		return;
	}
	
	/**
	 * Writes page nowIndex into the visible image view and nowIndex+offset into the other, so the
	 * flipper's next child already shows the target. Both wrap through getCircleIndex: with 5
	 * pages, now 4 and offset 1 loads page 0. A load failure is printed and leaves the remaining
	 * views unchanged.
	 */
	public void updatePages(int nowIndex, int offset)
	{
		try
		{
			if (isInCircleLayout1) {
				ImageView iv = (ImageView) mainflipper.findViewById(R.id.imageView1);
				if(iv==null){Log.i("log", "is null"); return;};
				iv.setImageDrawable(bookController.getBackgroundImage(getCircleIndex(nowIndex)));
				((ImageView) mainflipper.findViewById(R.id.imageView2)).setImageDrawable(bookController
						.getBackgroundImage(getCircleIndex(nowIndex+offset)));
			} else {
				((ImageView) mainflipper.findViewById(R.id.imageView2)).setImageDrawable(bookController
						.getBackgroundImage(getCircleIndex(nowIndex)));
				((ImageView) mainflipper.findViewById(R.id.imageView1)).setImageDrawable(bookController
						.getBackgroundImage(getCircleIndex(nowIndex+offset)));
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}			
	}
	
	public void home(View view)
	{
		this.finish();
	}

	public void showPrevious(View view) 
	{

		// Hides the back button when moving from page 1 to 0; at page 0 nothing below runs.
		if (bookController.getNowPageNumber() == 1) 
		{
			findViewById(R.id.previousbutton).setVisibility(View.INVISIBLE);
		}
	
		if (bookController.getNowPageNumber() != 0) {

			mainflipper.setInAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.view_slide_in_right));
			mainflipper.setOutAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.view_slide_out_right));

			// Images are set from the old page number before it changes; then the flip, the flag
			// swap and updatePageUI run, so the overlay lands in the layout now on screen.
			updatePages(bookController.getNowPageNumber(), -1); 	

			bookController.setNowPageNumber(getCircleIndex(bookController.getNowPageNumber()-1));
			mainflipper.showPrevious();
			
			isInCircleLayout1 = (isInCircleLayout1 == false);
						
			updatePageUI(bookController.getNowPageNumber());
		}
		Log.d("fliiper", "showPrevious");
	}

	public void showNext(View view) 
	{
		// On the last page the activity closes, and the check below keeps the flip from also
		// running.
		if((bookController.getNowPageNumber()==bookController.getTotalPageNumber()-1)) 
		{
			finish();
		}		
		
		if (bookController.getNowPageNumber() == bookController.getTotalPageNumber()-1
			
		) 
		{
		} 
		else 
		{
			mainflipper.setInAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.view_slide_in_left));
			mainflipper.setOutAnimation(AnimationUtils.loadAnimation(
					getApplicationContext(), R.anim.view_slide_out_left));				

			updatePages(bookController.getNowPageNumber(), 1);
			bookController.setNowPageNumber(getCircleIndex(bookController.getNowPageNumber()+1));
			mainflipper.showNext();			

			isInCircleLayout1 = (isInCircleLayout1 == false);					

			updatePageUI(bookController.getNowPageNumber());
		}
		Log.d("fliiper", "showNext");
	}
	
	/**
	 * Advances like showNext but without the last-page check, so on the last page getCircleIndex
	 * wraps to page 0.
	 */
	public void nextPage()
	{
		mainflipper.setInAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.view_slide_in_left));
		mainflipper.setOutAnimation(AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.view_slide_out_left));
		
		updatePages(bookController.getNowPageNumber(), 1);
		bookController.setNowPageNumber(getCircleIndex(bookController.getNowPageNumber()+1));
		mainflipper.showNext();	
		
		isInCircleLayout1 = (isInCircleLayout1 == false);				

		updatePageUI(bookController.getNowPageNumber());

	}
		
	public void updatePageUI(int index)
	{
		Log.d("page", index + "");
		if(isInCircleLayout1) 
		{
			bookController.updateUI(circleLayout1, index);
			bookController.start(circleLayout1);
		}
		else
		{
			bookController.updateUI(circleLayout2, index);
			bookController.start(circleLayout2);
		}		
	}

	/**
	 * Non-negative values are taken modulo the page count and negatives are added to it, so with 5
	 * pages 5 gives 0 and -1 gives 4.
	 */
	private int getCircleIndex(int now) {
		return now >= 0 ? now % bookController.getTotalPageNumber() : bookController.getTotalPageNumber()
				+ now;

	}
	
	
	//****************************************** event
	
	int MODE_DRAG = 1;  
	int MODE_DOWN = 2;
	int MODE_UP = 3;
	int mode = MODE_UP;
	float lastX = 0;
	float lastY = 0;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// A press is recorded only from MODE_UP, and returning true keeps the following events
		// coming here. On release, a start x more than 30 pixels right of the end (200 to 150)
		// turns forward and more than 30 left turns back; shorter moves only reset the mode.
		switch(event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			if(mode ==MODE_UP)
			{
			   lastX = event.getX();
			   lastY = event.getY();
			   mode = MODE_DOWN;
			   return true;
			}
			break;
			
		case MotionEvent.ACTION_UP:
			if(mode ==MODE_DOWN)
			{
				if(lastX - event.getX() > 30) this.showNext(null);
				else if(lastX - event.getX() < -30) this.showPrevious(null);
				mode = MODE_UP;
			}
			break;
		}
		
		return super.onTouchEvent(event);
	}

}
