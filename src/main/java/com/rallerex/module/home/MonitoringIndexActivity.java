/*
 * Settings screen for five notification switches held by the connection director, each tied to a
 * numeric switch code. initData reads every switch and marks an enabled button with tag "1" and
 * the open drawable. A click passes the button and a type string to on_off, which flips the tag
 * and drawable and writes the new state back with setNotifyMsgSwitch. The view tag is the only
 * local record of a button's state, so the drawable, the tag and the stored switch change together
 * in on_off.
 */
package com.rallerex.module.home;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;

import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;

/**
 * ================================
 * <p/>
 * 設防狀態信息 设置的主界面， 包括 启动，故障，震动以及电池电压警告；
 * <p/>
 * ================================
 */
public class MonitoringIndexActivity extends BaseActivity implements View.OnClickListener {

    private ImageView qd_img_btn, gz_img_btn;
    private ImageView zd_img_btn;
    private ImageView accumulator_notice_img, engine_notice_img;

    /**
     * Fetched in onCreate before initData runs, because initData and on_off both read and write
     * switches through it.
     */
    IConnectionDirector conn;
    /**
     * Switch states read once in initData; later clicks change the tags, not these fields.
     */
    boolean startFlag;
    boolean shakeFlag;
    boolean accumulatorFlag;
    boolean engineFlag;
    boolean faultFlag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.monitoring_index);
        conn = CEXContext.getConnectionDirector();
        setTitle(getStr(R.string.monitoring_btn));

        initView();
        initListener();
        // Must run after initView, because it writes tags and backgrounds on the views found
        // there.
        initData();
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
    public void initListener() {

        qd_img_btn.setOnClickListener(this);
        gz_img_btn.setOnClickListener(this);
        zd_img_btn.setOnClickListener(this);
        accumulator_notice_img.setOnClickListener(this);
        engine_notice_img.setOnClickListener(this);
    }

    @Override
    public void initView() {
        super.initView();
        qd_img_btn = (ImageView) findViewById(R.id.qd_img_btn);
        gz_img_btn = (ImageView) findViewById(R.id.gz_img_btn);
        zd_img_btn = (ImageView) findViewById(R.id.zd_img_btn);
        accumulator_notice_img = (ImageView) findViewById(R.id.accumulator_notice_img);
        engine_notice_img = (ImageView) findViewById(R.id.engine_notice_img);


        hideShareView();
    }

    public void initData() {

        // Codes used: 32768 for qd, 16384 for zd, 2048 for accumulator, 1024 for engine, 4096 for
        // gz; the same codes are written back in on_off.
        startFlag = conn.getNotifyMsgSwitch(32768);
        shakeFlag = conn.getNotifyMsgSwitch(16384);

        accumulatorFlag = conn.getNotifyMsgSwitch(2048);
        engineFlag = conn.getNotifyMsgSwitch(1024);
        faultFlag = conn.getNotifyMsgSwitch(4096);
        // Only enabled switches change their buttons; a disabled one keeps the tag and background
        // it already has.
        if (startFlag) {
            qd_img_btn.setTag("1");
            qd_img_btn.setBackgroundResource(R.drawable.btn_open);
        }

        if (shakeFlag) {

            zd_img_btn.setTag("1");
            zd_img_btn.setBackgroundResource(R.drawable.btn_open);

        }

        if (accumulatorFlag) {
            accumulator_notice_img.setTag("1");
            accumulator_notice_img.setBackgroundResource(R.drawable.btn_open);
        }
        if (engineFlag) {
            engine_notice_img.setTag("1");
            engine_notice_img.setBackgroundResource(R.drawable.btn_open);
        }
        if (faultFlag) {
            gz_img_btn.setTag("1");
            gz_img_btn.setBackgroundResource(R.drawable.btn_open);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qd_img_btn:
                // Each type string passed here must equal one that on_off compares, or the click
                // flips the button without writing any switch.
                on_off(qd_img_btn, "qidong");
                break;
            case R.id.gz_img_btn:
                on_off(gz_img_btn, "guzhang");
                break;
            case R.id.zd_img_btn:
                on_off(zd_img_btn, "zhendong");
                break;
            case R.id.accumulator_notice_img:
                on_off(accumulator_notice_img, "accumulator");
                break;
            case R.id.engine_notice_img:
                on_off(engine_notice_img, "engine");
                break;
            default:
                break;
        }
    }

    /**
     * A tag of "1" means on, and it is trimmed before comparing. For example, clicking gz while
     * its tag is "1" sets the close drawable, sets the tag to "0" and calls
     * setNotifyMsgSwitch(4096, false).
     */
    public void on_off(View view, String type) {
        if (view.getTag().toString().trim().equals("1")) {
            view.setBackgroundResource(R.drawable.btn_close);
            view.setTag("0");


            if (type.equals("qidong"))
                conn.setNotifyMsgSwitch(32768, false);

            else if (type.equals("guzhang"))
                conn.setNotifyMsgSwitch(4096, false);

            else if (type.equals("zhendong"))
                conn.setNotifyMsgSwitch(16384, false);
            else if (type.equals("accumulator"))
                conn.setNotifyMsgSwitch(2048, false);
            else if (type.equals("engine"))
                conn.setNotifyMsgSwitch(1024, false);

        } else {

            // Any tag other than "1" counts as off, so this branch turns the button on and writes
            // true for the matching code.
            view.setBackgroundResource(R.drawable.btn_open);
            view.setTag("1");

            if (type.equals("qidong"))
                conn.setNotifyMsgSwitch(32768, true);

            else if (type.equals("guzhang"))
                conn.setNotifyMsgSwitch(4096, true);

            else if (type.equals("zhendong"))
                conn.setNotifyMsgSwitch(16384, true);
            else if (type.equals("accumulator"))
                conn.setNotifyMsgSwitch(2048, true);
            else if (type.equals("engine"))
                conn.setNotifyMsgSwitch(1024, true);
        }
    }

}
