/*
 * Converts dp to whole pixels using screen density; adding 0.5 before truncation rounds, so 3 dp
 * at 1.5 gives 5.
 */
package cw.cex.ui.util;

import android.content.Context;

/**
 * Converts between dp and pixels.
 */
public class DensityUtil
{
	public static int dp2px(Context context, int dp)
	{
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
