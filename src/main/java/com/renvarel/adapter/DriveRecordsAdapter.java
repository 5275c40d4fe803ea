/*
 * Binds a list of DriveRecord objects to rows showing start time, from and to addresses, and a
 * mileage/minutes/fuel summary, and passes row taps to a DriveRecordsListener. Each bind reads the
 * unit setting afresh: Unit.US converts mileage and fuel through Utils.kmToMile and Utils.lToGal,
 * while any other unit shows the stored values. update swaps in a new list and redraws.
 */
package com.renvarel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.listener.DriveRecordsListener;
import com.renvarel.model.DriveRecord;
import com.renvarel.util.Utils;
import com.rallerex.module.SApplication;
import com.rallerex.module.entity.Unit;

import cw.cex.ui.util.TimeTool;

import java.util.List;

public class DriveRecordsAdapter extends BaseAdapter {

	private Context context;
	private List<DriveRecord> driveRecords;
	private DriveRecordsListener listener;

	public DriveRecordsAdapter(Context context, List<DriveRecord> driveRecords,
			DriveRecordsListener listener) {
		this.context = context;
		this.driveRecords = driveRecords;
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return driveRecords.size();
	}

	/**
	 * Items are not exposed here; each row carries its DriveRecord as the view tag instead, and
	 * the click handler reads it from there.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflated only when there is no view to recycle; every field below is rebound on each
		// call, so no text from a previous row survives.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.renvarel_driverecords_list_item, null);
		}

		DriveRecord driveRecord = driveRecords.get(position);
		// startTime is converted to local time and split by Utils.getDateAndTime; only the second
		// element of the result is shown.
		String[] startDates = Utils.getDateAndTime(TimeTool
				.parseToLocal(driveRecord.startTime));

		TextView time = (TextView) convertView.findViewById(R.id.time);
		time.setText(startDates[1]);
		TextView from = (TextView) convertView.findViewById(R.id.from);
		from.setText(driveRecord.formAddress);
		TextView to = (TextView) convertView.findViewById(R.id.to);
		to.setText(driveRecord.toAddress);

		TextView driveInfo = (TextView) convertView
				.findViewById(R.id.drive_info);
		if(SApplication.getInstance().getUnit().equals(Unit.US)){
			driveInfo.setText(new StringBuilder()
			.append(Utils.kmToMile(Double.valueOf(driveRecord.mileage)))
			.append(context.getString(R.string.us_km))
			.append("/")
			.append(driveRecord.carTime)
			.append(context.getString(R.string.min))
			.append("/")
			.append(Utils.lToGal(Double.valueOf(driveRecord.fuel)))
			.append(context.getString(R.string.us_L))
			.append(context.getString(R.string.oil))
			.toString());
		}else {
			// Non-US rows show the stored values with metric labels and put a space before the oil
			// label, which the US branch omits.
			driveInfo.setText(new StringBuilder()
			.append(driveRecord.mileage)
			.append(context.getString(R.string.km))
			.append("/")
			.append(driveRecord.carTime)
			.append(context.getString(R.string.min))
			.append("/")
			.append(driveRecord.fuel)
			.append(context.getString(R.string.L))
			.append(" ")
			.append(context.getString(R.string.oil))
			.toString());
		}

		// The tag is reset on each bind, so a click on a recycled view reports the record now
		// shown in it, not the one first bound.
		convertView.setTag(driveRecord);
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DriveRecord record = (DriveRecord) v.getTag();
				// listener is used without a check, so it must be non-null before any row is
				// clicked.
				listener.onDriveRecordClicked(record);
			}
		});

		return convertView;
	}

	public void update(List<DriveRecord> driveRecords) {
		this.driveRecords = driveRecords;
		notifyDataSetChanged();
	}

}
