/*
 * Tab label for the fuel day bar: a centred TextView with its text and an icon above it, black on
 * white, with the text size read in pixels from a dimension resource. It carries a FuelDayType for
 * callers and a tag that FuelDayNavLayout uses to look up its icons.
 */
package com.renvarel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.ui.FuelDayNavLayout.FuelDayType;

public class FuelDayNavView extends TextView {
    
    protected FuelDayType fuelDayType;
    public FuelDayNavView(Context context,String txt,FuelDayType fuelDayType,String tag , int resId)
    {
        super(context);
        this.fuelDayType = fuelDayType;
        this.setText(txt);
        // The tag must match R.drawable field names, because FuelDayNavLayout resolves icons from
        // the tag and from the tag plus "_highlight".
        this.setTag(tag.toString());
        
        this.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(resId), null, null);
        this.setCompoundDrawablePadding(2);
        
        
        Resources r = context.getResources();
        this.setTextColor(Color.BLACK);
        this.setBackgroundColor(Color.WHITE);
        this.setPadding(0, 5, 0, 5);
        float f = r.getDimensionPixelSize(R.dimen.fuel_day_nav_txt_size);
        // getDimensionPixelSize already returns pixels, so the size is set in px units and is not
        // scaled a second time.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
        this.setGravity(Gravity.CENTER);
    }
    public FuelDayType getFuelDayType() {
        return fuelDayType;
    }
    
}
