/*
 * Adapter that feeds AlarmInfo rows to the monitoring ListView in MessageControlActivity. It keeps
 * the list reference it is given, and getCount and getItem read that list directly. getView reuses
 * a recycled row when one is passed in, finding its child views through a ViewHolder stored in the
 * row's tag. It then sets the unread marker from getIsRead(), maps alarm types 1 to 5 onto a title
 * and description, and shows the fix time.
 */
package com.rallerex.module.home;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.rallerex.module.entity.AlarmInfo;

import java.util.List;

public class MonitorMsgAdapter extends BaseAdapter {

    // 填充数据的list
    private List<AlarmInfo> list;
    // 上下文
    private Context mContext;

    /***
     * 构造方法
     *
     * @param mContext
     * @param list
     */
    public MonitorMsgAdapter(Context mContext, List<AlarmInfo> list) {
        // The list is stored as given, so the adapter always reflects that same list object;
        // MessageControlActivity builds a new adapter whenever it reloads.
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int postion) {
        return list.get(postion);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id, so ids are stable only while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A new row is inflated only when no recycled view is offered, and the holder caches the
        // findViewById results in the view's tag for later reuse.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_listview_msg_monitor, null);
            holder = new ViewHolder();
            holder.llMonitor = (LinearLayout) convertView
                    .findViewById(R.id.ll_monitor);
            holder.isLookedTv = (TextView) convertView
                    .findViewById(R.id.tv_monitor_is_looked);
            holder.alarmTypeTv = (TextView) convertView
                    .findViewById(R.id.tv_alarm_type);
            holder.alarmTimeTv = (TextView) convertView
                    .findViewById(R.id.tv_alarm_time);
            holder.alarmInfoTv = (TextView) convertView
                    .findViewById(R.id.tv_alarm_info);

            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder, so no lookups are repeated.
            holder = (ViewHolder) convertView.getTag();
        }

        // getIsRead() == 1 hides the marker; any other value, such as 0, shows it. INVISIBLE keeps
        // the marker's space, so rows stay aligned either way.
        if (list.get(position).getIsRead() == 1) {
            holder.isLookedTv.setVisibility(View.INVISIBLE);
        } else {
            holder.isLookedTv.setVisibility(View.VISIBLE);
        }
        int alarmType = list.get(position).getAlarm_type();
        // Types outside 1 to 5 leave both texts unchanged.
        switch (alarmType) {
            case 1:
                holder.alarmTypeTv.setText(R.string.setting_msg_start_alarm);
                holder.alarmInfoTv.setText(R.string.fortify_notify);
                break;
            case 2:
                holder.alarmTypeTv.setText(R.string.setting_msg_shake_alarm);
                holder.alarmInfoTv.setText(R.string.fortify_acc_alarm);
                break;
            case 3:
                holder.alarmTypeTv.setText(R.string.BATTERY_LOW);
                holder.alarmInfoTv.setText(R.string.BATTERY_LOW_detail);
                break;
            case 4:
                holder.alarmTypeTv.setText(R.string.COOLANT_HIGH);
                holder.alarmInfoTv.setText(R.string.COOLANT_HIGH_detial);
                break;
            case 5:
                holder.alarmTypeTv.setText(R.string.VEHICLE_BREAKDOWN);
                holder.alarmInfoTv.setText(R.string.VEHICLE_BREAKDOWN_detial);
                break;

            default:
                break;
        }
        // The fix time is shown as the stored string, with no formatting.
        holder.alarmTimeTv.setText(list.get(position).getFixTime());

        Log.e("getFixTime", list.get(position).getFixTime() + "");

        return convertView;

    }

    /**
     * Child view references for one row, kept in the row's tag to avoid repeated lookups.
     */
    static class ViewHolder {
        LinearLayout llMonitor;
        TextView alarmTypeTv;
        TextView alarmTimeTv;
        TextView isLookedTv;
        TextView alarmInfoTv;
    }

}
