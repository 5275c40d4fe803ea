/*
 * Callback interface that receives a start date string, an end date string and a description.
 */
package com.renvarel.interfac;

public interface OnClickImplListener {

	void onClickImpl(String startDateStr,String endDateStr,String des);
	
}
