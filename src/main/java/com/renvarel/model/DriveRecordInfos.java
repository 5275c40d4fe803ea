/*
 * Holds a list of drive records that starts empty rather than null, together with an integer
 * grade.
 */
package com.renvarel.model;

import java.util.ArrayList;
import java.util.List;

public class DriveRecordInfos {
	public List<DriveRecord> driveRecords = new ArrayList<DriveRecord>();
	public int grade;
}
