/*
 * Shows the main screen with a "plus" frame animation, and on a login tap plays a login animation
 * before opening a login dialog. onCreate inflates the layout and calls show(), which binds both
 * animations; the plus animation starts once the window gains focus. login() restarts the login
 * animation and posts a delayed message, which the handler turns into hiding the image and showing
 * the dialog.
 */
package com.dalnetia.wedding;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

public class WeddingActivity extends Activity {	
	final int LOGINPLAY=1;
	
	AnimationDrawable plusAnimation;
	AnimationDrawable loginAnimation;
	
	/**
	 * Built with no looper argument, so messages run on the thread that constructed the activity.
	 */
	private Handler myHandler = new Handler(){
		@Override public void handleMessage(Message msg){
			switch(msg.what){
			case LOGINPLAY:
				findViewById(R.id.login).setVisibility(View.INVISIBLE);
				showLogin();
				break;
			}
		}
	};
	private void showLogin(){
		// Final so the close listener can dismiss this dialog.
		final Dialog dialog = new Dialog(this, R.style.NoTitleDialog);
		dialog.setContentView(R.layout.layout_login);
		
		ImageButton login_close =(ImageButton)dialog.findViewById(R.id.login_close);
		login_close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		ImageButton login_enter =(ImageButton)dialog.findViewById(R.id.login_enter);
		login_enter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		dialog.show();
	}
	public void login(View view){
		ImageView animatedImage = (ImageView)findViewById(R.id.login);
		animatedImage.setVisibility(View.VISIBLE);
		// Stopping first makes a repeated tap restart from the first frame, since start alone does
		// nothing while it is running.
		loginAnimation.stop();
		loginAnimation.start();
		// The 500 ms delay lets the animation play before the dialog covers it.
		myHandler.sendEmptyMessageDelayed(LOGINPLAY, 500);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_weddingmain);	
		show();
	}

	public void show(){
		ImageView animatedImage = (ImageView)findViewById(R.id.plus);
		animatedImage.setBackgroundResource(R.anim.plus);
		plusAnimation = (AnimationDrawable)animatedImage.getBackground();
		
		animatedImage = (ImageView)findViewById(R.id.login);
		animatedImage.setBackgroundResource(R.anim.login);
		loginAnimation = (AnimationDrawable)animatedImage.getBackground();
		// Kept hidden until login() reveals it.
		animatedImage.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onWindowFocusChanged(boolean isChanged){
		// Started on focus rather than in onCreate, because a frame animation started before the
		// window is attached may not run.
		if (plusAnimation!=null)plusAnimation.start();
	}
	@Override
    public void onResume(){
		super.onResume();
	}
	@Override
	public void onDestroy(){
		// Drops any pending message so no dialog is opened for a destroyed activity.
		myHandler.removeMessages(LOGINPLAY);
		super.onDestroy();
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
	    switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	            return true;
	    }
	    return super.onTouchEvent(event);
	}
}
