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
    
    
    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    /**
     * Steps from 0 to progress_current in about run_time ms. For example, 100 steps over 2000 ms
     * give one step every 20 ms.
     */
    public void showAnim(final int progress_max, final int progress_current,final int run_time){
    	this.setMax(progress_max);
    	count = 0;

    	Timer timer = new Timer();

    	timer.schedule(new TimerTask(){

    	public void run() {

    		count ++;

    		CustomProgress.this.setProgress(count);



    		if(count >= progress_current)

    		{

    		// Stops the timer once the target is reached, so the count never passes it.
    		cancel();

    		}

    	}

    	},0,run_time/progress_current);
    }   
}
