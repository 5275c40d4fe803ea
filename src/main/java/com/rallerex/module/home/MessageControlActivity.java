/*
 * Message center listing the current number's monitoring alarms and system messages, read from an
 * AlarmDao into two ListViews. Two tab-like TextViews decide which list is visible. onCreate runs
 * the dao's bulk updates once through setAddMsgReaded, and onResume then reloads both lists on
 * every return to the screen. Tapping a row updates that row in the dao and opens a detail screen
 * with the row's fields as extras. The back key is held back while the dao reports an open
 * transaction, and that check relies on dao having been set in onCreate.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.rallerex.module.db.AlarmDao;
import com.rallerex.module.entity.AlarmInfo;
import com.rallerex.module.entity.SystemInfo;

import cw.cex.integrate.CEXContext;

import java.util.ArrayList;
import java.util.List;

/**
 * ================================
 * <p/>
 * 消息中心；
 * <p/>
 * ================================
 */
public class MessageControlActivity extends BaseActivity implements View.OnClickListener {

    // ---监听消息
    private List<AlarmInfo> alarmlist = new ArrayList<AlarmInfo>();

    // ---系统消息
    private List<SystemInfo> systemlist = new ArrayList<SystemInfo>();

    // ---监听消息适配器
    private MonitorMsgAdapter monitorAdapter;

    // ---系统消息适配器
    private SystemMsgAdapter systemAdapter;

    /**
     * Only one of the two lists is visible at a time; onClick swaps them.
     */
    private ListView lvMonitor, lvSystem;

    /**
     * Tab-like headers whose colours mark which list is showing.
     */
    private TextView tvMsgControl, tvMsgSystem;
    private LinearLayout llTop;

    public String userLoginNumber = CEXContext.getCurrentCexNumber();
    /**
     * Set lazily in setAddMsgReaded during onCreate and replaced in every initData;
     * dispatchKeyEvent dereferences it, so it must not be null by the time key events arrive.
     */
    private AlarmDao dao = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_control);
        initView();
        initListener();
        setAddMsgReaded();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning false without calling super for back means the event is not handled, so the
        // screen does not close mid-transaction.
        boolean flag = false;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // Block the back key while the database is in a transaction
                if (dao.isDBInTransaction()) {
                    flag = false;
                } else {
                    flag = super.dispatchKeyEvent(event);
                }
                break;
            default:
                flag = super.dispatchKeyEvent(event);
                break;
        }
        return flag;

    }

    /**
     * Runs the dao's bulk update for both message kinds once in onCreate, before the first
     * onResume loads the lists, so the loaded rows already reflect it.
     */
    private void setAddMsgReaded() {
        if (dao == null)
            dao = CEXContext.getAlarmDao(this);
        dao.updateAllMonitorMsg();
        dao.updateAllSystemMsg();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading on each resume picks up the per-row updates made when a detail screen was
        // opened from here.
        initData();
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.setting_msg_title));
        disPlayRight();
        llTop = (LinearLayout) findViewById(R.id.top_layout);
        tvMsgControl = (TextView) findViewById(R.id.tv_msg_control);
        tvMsgSystem = (TextView) findViewById(R.id.tv_msg_system);
        lvMonitor = (ListView) findViewById(R.id.lv_msg_monitor);
        lvSystem = (ListView) findViewById(R.id.lv_msg_system);
    }

    @Override
    public void initListener() {
        super.initListener();
        tvMsgControl.setOnClickListener(this);
        tvMsgSystem.setOnClickListener(this);
        lvMonitor.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Passes 1, the same value MonitorMsgAdapter checks with getIsRead() to hide a
                // row's unread marker; the reload in onResume makes the change visible.
                dao.updateMonitorMsg(alarmlist.get(position), 1);

                Intent intent = new Intent(MessageControlActivity.this,
                        MonitorMsgActivity.class);
                // The extra keys "alarmType" and "fix_time" must match the ones
                // MonitorMsgActivity.initDate reads back.
                intent.putExtra("alarmType",
                        alarmlist.get(position).getAlarm_type());
                intent.putExtra("fix_time",
                        alarmlist.get(position).getFixTime());
                startActivity(intent);
            }

        });
        lvSystem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Same per-row update as the monitor list, using the system message dao call.
                dao.updateSystemMsg(systemlist.get(position), 1);

                Intent intent = new Intent(MessageControlActivity.this,
                        SystemMsgActivity.class);
                // Passed as extras under "add_time" and "system_msg" for SystemMsgActivity.
                intent.putExtra("add_time",
                        systemlist.get(position).getAddTime());
                intent.putExtra("system_msg",
                        systemlist.get(position).getSystemMsg());
                startActivity(intent);
            }
        });
    }

    /**
     * Each call builds new lists and new adapters rather than refreshing the old ones. The click
     * listeners read the alarmlist and systemlist fields when clicked, so position always indexes
     * the list currently shown.
     */
    public void initData() {
        dao = CEXContext.getAlarmDao(this);
        alarmlist = dao.getMinotorMsgs(CEXContext.getCurrentCexNumber());
        monitorAdapter = new MonitorMsgAdapter(this, alarmlist);
        lvMonitor.setAdapter(monitorAdapter);

        systemlist = dao.getSystemMsgs(CEXContext.getCurrentCexNumber());
        systemAdapter = new SystemMsgAdapter(this, systemlist);
        lvSystem.setAdapter(systemAdapter);
        Log.e("查询监控信息", "" + alarmlist.size());
        Log.e("查询系统信息", "" + systemlist.size());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title's left button closes the screen.
            case R.id.title_Left:
                finish();
                break;
            // Monitor tab: show the monitor list, remove the system list with GONE so it takes no
            // space, and give the monitor tab the blue highlight.
            case R.id.tv_msg_control:
                lvMonitor.setVisibility(View.VISIBLE);
                lvSystem.setVisibility(View.GONE);
                tvMsgSystem.setBackgroundResource(R.color.white);
                tvMsgSystem.setTextColor(getResources()
                        .getColor(R.color.black));
                tvMsgControl.setBackgroundResource(R.color.new_blue);
                tvMsgControl
                        .setTextColor(getResources().getColor(R.color.white));
                break;
            // System tab: the mirror of the monitor case, with the visibility and colours swapped.
            case R.id.tv_msg_system:
                lvMonitor.setVisibility(View.GONE);
                lvSystem.setVisibility(View.VISIBLE);
                tvMsgSystem.setBackgroundResource(R.color.new_blue);
                tvMsgSystem.setTextColor(getResources().getColor(R.color.white));
                tvMsgControl.setBackgroundResource(R.color.white);
                tvMsgControl
                        .setTextColor(getResources().getColor(R.color.black));
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
