/*
 * Base class for the app's screens, giving them shared lifecycle behaviour and helpers. A
 * process-wide static counter goes up in onStart and down in onStop, and onResume reads it to pick
 * the entry transition from an intent extra. Helpers give the screen size minus the status bar and
 * a lazily built spinner dialog that subclasses show and hide around requests. Back on the last
 * activity needs a second press within the interval to exit. onCreate also installs a default
 * uncaught-exception handler that prints the stack trace and then forwards to the previous
 * handler.
 */
package com.valbefen.daoyou.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.valbefen.daoyou.R;
import com.valbefen.daoyou.utils.CommonUtils;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;

public class BaseActivity extends Activity {
	
	/**
	 * Shared across subclasses. When activity A starts B, B's onStart runs before A's onStop, so
	 * the count is 2 while B resumes; on the first launch it is 1.
	 */
	private static int sVisibleActivitiesCount = 0;
	
	/**
	 * Built on the first showProgress call and reused afterwards; hideProgress only dismisses it.
	 */
	public ProgressDialog prog_dlg;
	
	/**
	 * Milliseconds allowed between the two Back presses that exit the app.
	 */
	private final int BACK_PRESS_MAX_INTERVAL = 3000;
	private boolean isPressedBack = false;
	private long backPressedTime = 0;
	
	public static Timer timerDecreaseAuthBtnCount;
	/**
	 * Decremented by runnableDecreaseAuthBtnCount, which cancels timerDecreaseAuthBtnCount, so
	 * that timer must be set before the runnable runs.
	 */
	public static int nAuthBtnEnableCount;
	public int TIME_INTERVAL_REFRESH_AUTHBTN = 1000;
	
	/**
	 * (0,0) means not measured yet; subclasses test for it before storing a real size.
	 */
	public Point mScrSize = new Point(0, 0);
	
	// Counts the auth button countdown down and stops the timer once it reaches zero
	public static Runnable runnableDecreaseAuthBtnCount = new Runnable() {
		@Override
		public void run() {
			nAuthBtnEnableCount--;
			if (nAuthBtnEnableCount <= 0) {
				// Clamped so a count that starts at 0 or below does not stay negative.
				nAuthBtnEnableCount = 0;
				timerDecreaseAuthBtnCount.cancel();
				return;
			}
		}
	};
	
	private static class MyUnhandledExceptionHandler implements Thread.UncaughtExceptionHandler {
		/**
		 * Captured when the handler is built, so the platform's crash handling still runs after
		 * the stack trace is printed.
		 */
		private Thread.UncaughtExceptionHandler defaultUEH;
	 
	    public MyUnhandledExceptionHandler() {
	      this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	    }
	 
	    @Override
	    public void uncaughtException(Thread t, Throwable e) {
	      
	      e.printStackTrace();
	      defaultUEH.uncaughtException(t, e);
	    }
	  }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {    	super.onCreate(savedInstanceState);
    	
    	// Installed once per process, wrapping the handler that was current then; it holds no
    	// activity.
    	if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof MyUnhandledExceptionHandler))
    		Thread.setDefaultUncaughtExceptionHandler(new MyUnhandledExceptionHandler());
    }
	
	@Override	
	protected void onStart() {
		super.onStart();
		sVisibleActivitiesCount++;
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		sVisibleActivitiesCount--;
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		
		// Only when another activity was also started. With a count of 1 (the first screen), the
		// system's default transition is kept.
		if(sVisibleActivitiesCount > 1)
		{
			Intent _intent = getIntent();
			// Yields -1 when the caller set no direction.
			int nDirection = _intent.getIntExtra(CommonUtils.ANIM_DIRECTION(), -1);
			if(nDirection == CommonUtils.ANIM_COVER_FROM_LEFT())
				overridePendingTransition(R.anim.left_in, R.anim.right_out);
			else if(nDirection == CommonUtils.ANIM_COVER_FROM_RIGHT())
				overridePendingTransition(R.anim.right_in, R.anim.left_out);
			else
				overridePendingTransition(0, 0);
		}
	}
	
	/***
	 * get SDK version
	 * @return SDK version
	 */
	public static int getSystemVersion() {
		int version = -1;
		try {
			version = Build.VERSION.SDK_INT;
		} catch (Exception ex) {
		}
		return version;
	}
	
	/***
	 * get Android screen size
	 * @param con Current context
	 * @return screen size as a Point {x = width, y = height}
	 */
	public Point getScreenSize(Context con) {
		Point _scr_size = new Point(0,0);
				
		WindowManager wm = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
		// Display.getSize exists from API 13; older versions fall back to getWidth and getHeight.
		if (getSystemVersion() >= 13)
			display.getSize(_scr_size);
		else
			_scr_size = new Point(display.getWidth(), display.getHeight());
		
		return _scr_size;
	}

	/***
	 * get StatusBar height from the top of the visible display frame
	 * @param _ac Activity whose window is measured
	 * @return status bar height
	 */
	public int statusBarHeight(Activity _ac) {
	    Rect r = new Rect();
	    Window w = _ac.getWindow();
		w.getDecorView().getWindowVisibleDisplayFrame(r);
	    // The visible frame starts below the status bar, so its top offset is used as the bar's
	    // height.
	    return r.top;
	}
	
	public Point getScreenSize() {
		Point _pt = getScreenSize(getApplicationContext());
		// Example: a 1080x1920 display with a frame top of 63 gives 1080x1857.
		_pt.y -= statusBarHeight(this);
		return _pt;
	}
	
    /***
     * Show progress while sending
     */
    public void showProgress() {
    	
    	if (prog_dlg == null) {
			prog_dlg = new ProgressDialog(this);
			prog_dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			prog_dlg.setMessage(getResources().getString(R.string.waiting));
			prog_dlg.setCancelable(false);
		}
		// Stops show from being called again on a dialog that is already visible.
		if (prog_dlg.isShowing()) return;
		prog_dlg.show();
    }
    
    public void hideProgress() {
    	if (prog_dlg != null)
			prog_dlg.dismiss();
    }
    
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent msg) {  
        
  		if(keyCode == KeyEvent.KEYCODE_BACK ){
  			
  			// First press shows a toast and records the time. A press within 3000 ms finishes and
  			// ends the process. A later press shows the toast again and restarts the window.
  			// Presses at 0 and 2500 ms exit; presses at 0 and 4000 ms restart the window at 4000.
  			if(isLastActivity() == true){
  				try{
	  				if( isPressedBack == false){
	  					CommonUtils.showToast(this, this.getResources().getString(R.string.str_press_oncemore_exit));
	  					backPressedTime = Calendar.getInstance().getTimeInMillis();
	  					isPressedBack = true;
	  				}
	  				else {
	  					long diff = (Calendar.getInstance().getTimeInMillis() - backPressedTime);
	  					if( diff < BACK_PRESS_MAX_INTERVAL ){
	  						finish();
	  						System.exit(1);
	  					}
	  					else{
	  						CommonUtils.showToast(this, this.getResources().getString(R.string.str_press_oncemore_exit));
	  						backPressedTime = Calendar.getInstance().getTimeInMillis();
	  						
	  					}
	  				}
  				}catch(Exception ex){
  					ex.printStackTrace();
  				}
  			}
  			else{
  				finishWithAnimation();
  			}
  		    // Consuming Back here stops the default handling from also finishing the activity.
  		    return true;  
  		}  
  		
        return super.onKeyDown(keyCode, msg);  
    } 
	
	public boolean isLastActivity()
	{
		ActivityManager activityManager = (ActivityManager)getSystemService (ACTIVITY_SERVICE); 
		 
		List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(10);
		// True only when the first task returned has one activity and its top activity is this
		// class.
		return (tasks.get(0).numActivities == 1) && (tasks.get(0).topActivity.getClassName().equals(this.getClass().getName()));
	}
	
	public void finishWithAnimation()
	{
		// Subclasses can override this to close differently; the base only finishes.
		finish();
	}
}
