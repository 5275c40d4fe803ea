package com.renvarel.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Progress bar that counts up to a target value in equal timed steps.
 */
public class CustomProgress extends ProgressBar {
    
    
    int count;
    Timer timer;
    
    
    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Steps from 0 to progress_current in about run_time ms. For example, 100 steps over 2000 ms
     * give one step every 20 ms, and never less than 1 ms. A new call stops the previous count.
     */
    public void showAnim(final int progress_max, final int progress_current,final int run_time){
    	this.setMax(progress_max);
    	if (timer != null)
    		timer.cancel();
    	count = 0;
    	if (progress_current <= 0) {
    		setProgress(0);
    		return;
    	}

    	final Timer timer = this.timer = new Timer();

    	timer.schedule(new TimerTask(){

    	public void run() {

    		count ++;

    		CustomProgress.this.setProgress(count);



    		if(count >= progress_current)

    		{

    		// Stops the timer once the target is reached, so the count never passes it.
    		timer.cancel();

    		}

    	}

    	},0,Math.max(1, run_time/progress_current));
    }   
}
