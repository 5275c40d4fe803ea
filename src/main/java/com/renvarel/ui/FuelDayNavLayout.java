/*
 * Lays out FuelDayNavView tabs that split the width equally and share one click listener. Each
 * added tab is kept in fuelDayNavViews. selectedNavView first resets every tab to black text and
 * its normal icon, then gives the chosen tab blue text and its highlighted icon. Icons are found
 * by reflection on R.drawable, using each tab's tag as the field name.
 */
package com.renvarel.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.pelberix.cex.telenor.R;

import java.util.ArrayList;
import java.util.List;

public class FuelDayNavLayout extends LinearLayout {
	
	public static enum FuelDayType {pjyh,hyl,sc,lc,jspf};
	protected List<FuelDayNavView> fuelDayNavViews = new ArrayList<FuelDayNavView>();
	protected View.OnClickListener listener;
	protected Context context;
	public FuelDayNavLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	/**
	 * Only tabs added after this call get the listener, because addNavView attaches it when the
	 * tab is added.
	 */
	public void  setListener(View.OnClickListener listener)
	{
		this.listener = listener;
	}
	
	public void addNavView(FuelDayNavView v)
	{
		// The view is added first so the layout creates the LinearLayout.LayoutParams the cast
		// below needs; weight 1 with width 0 then gives every tab an equal share.
		this.addView(v);
		LayoutParams l = (LayoutParams)v.getLayoutParams();
		l.weight = 1;
		l.width = 0;
		l.height = LayoutParams.FILL_PARENT;
		l.gravity = Gravity.CENTER;
		l.leftMargin = 2;
		l.rightMargin = 2;
		l.topMargin = 2;
		if (listener!=null) {
			v.setOnClickListener(listener);
		}
		fuelDayNavViews.add(v);
	}
	
	public void selectedNavView(FuelDayNavView fuelDayNavView)
	{
		Resources resources = context.getResources();
		// Drawable ids are resolved by the view's tag name
		Class<R.drawable> cls = R.drawable.class;
		String name;
		int resId = 0;
		
		for(FuelDayNavView fuelDayNavView1:fuelDayNavViews)
		{
			fuelDayNavView1.setTextColor(getResources().getColor(R.color.black));
			fuelDayNavView1.setBackgroundColor(Color.parseColor("#ffffff"));
			
			name = fuelDayNavView1.getTag().toString();
			try {      
				// If no field matches the tag, resId keeps its previous value, so this tab reuses
				// the last tab's icon, or gets none (0) on the first pass.
				resId = cls.getDeclaredField(name).getInt(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
			fuelDayNavView1.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
		}
		fuelDayNavView.setTextColor(resources.getColor(R.color.new_blue));
		
		fuelDayNavView.setBackgroundColor(Color.parseColor("#ffffff"));
		name = fuelDayNavView.getTag().toString();
		try {
			// Looks for a drawable named tag plus "_highlight". If it is missing, resId keeps the
			// value set for the last tab in the loop, so the chosen tab shows that tab's normal
			// icon.
			resId = cls.getDeclaredField(name+"_highlight").getInt(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fuelDayNavView.setCompoundDrawablesWithIntrinsicBounds(0,resId,0,0);
	}
	
	
}
