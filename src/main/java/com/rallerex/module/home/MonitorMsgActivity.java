/*
 * Shows one monitoring alarm in detail, using the "alarmType" and "fix_time" extras that
 * MessageControlActivity puts in the Intent. The alarm type number picks a pair of title and
 * description strings, and the time string is shown unchanged. initDate must run after initView,
 * because it writes into the TextViews that initView looks up.
 */
package com.rallerex.module.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

/**
 * ================================
 * <p/>
 * 监控报警单条信息的具体实现类，显示报警类型、时间及内容；
 * <p/>
 * ================================
 */
public class MonitorMsgActivity extends BaseActivity implements View.OnClickListener {

    TextView singleAlarmType;

    TextView singleAlarmTime;

    TextView singleAlarmContent;

    /**
     * Defaults to 0 when the extra is missing; 0 matches no case, so both texts keep whatever the
     * layout gives them.
     */
    int alarmType;

    /**
     * Time string exactly as stored on the alarm row; null if the extra is absent.
     */
    String fix_time;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_monitor);
        initView();
        initListener();
        // Called last, since it needs the views found in initView.
        initDate();
    }

    @Override
    public void initView() {
        super.initView();
        setTitle(getString(R.string.setting_msg_monitor));
        disPlayRight();
        singleAlarmType = (TextView) findViewById(R.id.tv_single_alarm_type);
        singleAlarmTime = (TextView) findViewById(R.id.tv_single_alarm_time);
        singleAlarmContent = (TextView) findViewById(R.id.tv_single_alarm_info);
    }

    @Override
    public void initListener() {
        super.initListener();
    }

    public void initDate() {
        Intent intent = getIntent();
        alarmType = intent.getIntExtra("alarmType", 0);
        fix_time = intent.getStringExtra("fix_time");
        // Types 1 to 5 each set a title and a description. Type 1 uses R.string.alarm_title here,
        // while the list row uses setting_msg_start_alarm.
        switch (alarmType) {
            case 1:
                singleAlarmType.setText(getString(R.string.alarm_title));
                singleAlarmContent.setText(getString(R.string.fortify_notify));
                break;
            case 2:
                singleAlarmType
                        .setText(getString(R.string.setting_msg_shake_alarm));
                singleAlarmContent.setText(getString(R.string.fortify_acc_alarm));
                break;
            case 3:
                singleAlarmType.setText(getString(R.string.BATTERY_LOW));
                singleAlarmContent.setText(getString(R.string.BATTERY_LOW_detail));
                break;
            case 4:
                singleAlarmType.setText(getString(R.string.COOLANT_HIGH));
                singleAlarmContent
                        .setText(getString(R.string.COOLANT_HIGH_detial));
                break;
            case 5:
                singleAlarmType.setText(getString(R.string.VEHICLE_BREAKDOWN));
                singleAlarmContent
                        .setText(getString(R.string.VEHICLE_BREAKDOWN_detial));
                break;
            default:
                break;
        }
        // Set outside the switch, so the time shows even for an unknown type; a null time shows as
        // empty text.
        singleAlarmTime.setText(fix_time);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
