/*
 * Callback that is told which DriveRecord the user selected.
 */
package com.renvarel.listener;

import com.renvarel.model.DriveRecord;

public interface DriveRecordsListener {

	void onDriveRecordClicked(DriveRecord record);
	
}
