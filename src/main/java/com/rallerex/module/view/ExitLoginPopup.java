/*
 * A full-width popup with a logout action and a cancel action, inflated from popup_exit_login. The
 * logout view runs the caller's listener, while cancel, or a touch released above the
 * ll_exit_login layout, closes the popup. The popup is focusable and painted with a solid colour
 * background.
 */
package com.rallerex.module.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;

public class ExitLoginPopup extends PopupWindow
{
	private TextView tvExitLogin, tvExitLoginCancel;

	private View popView;

	public ExitLoginPopup(final Activity context, View.OnClickListener itemsOnClick)
	{
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		popView = inflater.inflate(R.layout.popup_exit_login, null);

		tvExitLogin = (TextView) popView.findViewById(R.id.exit_login_pop);
		tvExitLoginCancel = (TextView) popView.findViewById(R.id.exit_login_pop_cancel);

		tvExitLoginCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		// The popup does not dismiss itself on logout, so closing it after that click is left to
		// the caller's listener.
		tvExitLogin.setOnClickListener(itemsOnClick);

		setContentView(popView);

		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		setFocusable(true);

		ColorDrawable dw = new ColorDrawable(0xfffe7960);
		setBackgroundDrawable(dw);

		popView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// A release with y above the top of ll_exit_login (for example y 40 with a top of
				// 120) counts as a tap on the empty area and dismisses. Every touch is consumed by
				// returning true.
				int layoutTop = popView.findViewById(R.id.ll_exit_login).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < layoutTop)
					{
						dismiss();
					}
				}
				return true;
			}
		});
	}
}
