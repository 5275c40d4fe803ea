/*
 * Feeds a ListView with one row per SystemInfo: each row shows a fixed heading, the message's add
 * time and text, and an unread marker whose visibility follows the read flag. Rows are inflated
 * once and then recycled through a ViewHolder kept in the view's tag.
 */
package com.rallerex.module.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.rallerex.module.entity.SystemInfo;

import java.util.List;

/**
 * Binds a list of SystemInfo to message rows, the twin of MonitorMsgAdapter. Rows follow the
 * list order, since MessageControlActivity indexes its list by position.
 */
public class SystemMsgAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so the caller's later changes show after
     * notifyDataSetChanged; a null list makes getCount throw.
     */
    private List<SystemInfo> list;

    private Context mContext;

    public SystemMsgAdapter(Context mContext, List<SystemInfo> list) {
        this.mContext = mContext;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it is not stable when the list changes; hasStableIds
        // keeps BaseAdapter's default of false.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // A null root means the layout_ attributes on the row layout's root are not applied.
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_listview_msg_system, null);
            holder = new ViewHolder();
            holder.llSystem = (LinearLayout) convertView.findViewById(R.id.ll_system);
            holder.isLookedTv = (TextView) convertView.findViewById(R.id.tv_system_is_looked);
            holder.informTv = (TextView) convertView.findViewById(R.id.tv_system_inform);
            holder.timeTv = (TextView) convertView.findViewById(R.id.tv_system_time);
            holder.infoTv = (TextView) convertView.findViewById(R.id.tv_system_info);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A recycled row still shows the last item's values, so every shown field is set again
        // here, both visibility branches included.
        SystemInfo info = list.get(position);
        // A read flag of 1 hides the unread marker; INVISIBLE keeps its space.
        if (info.getIsRead() == 1) {
            holder.isLookedTv.setVisibility(View.INVISIBLE);
        } else {
            holder.isLookedTv.setVisibility(View.VISIBLE);
        }
        holder.informTv.setText(R.string.setting_msg_system_inform);
        holder.timeTv.setText(info.getAddTime());
        holder.infoTv.setText(info.getSystemMsg());

        return convertView;
    }

    /**
     * Holds the child views looked up once per inflated row.
     */
    static class ViewHolder {
        LinearLayout llSystem;
        TextView isLookedTv;
        TextView informTv;
        TextView timeTv;
        TextView infoTv;
    }
}
