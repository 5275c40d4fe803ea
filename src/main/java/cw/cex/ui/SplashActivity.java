/*
 * Splash screen that starts the background service, waits for it to report back, then sends the
 * user to the home or login screen. onCreate registers as a service listener and starts the
 * service. When the service calls serviceEnd, the activity unregisters, plays a dot animation and,
 * after a delay, checks the connection directors' states and the stored user name to choose a
 * destination. It also loads the country list once per process and installs the crash handler.
 */
package cw.cex.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.Window;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.pelberix.cex.telenor.R;
import com.renvarel.activity.BaseActivity;
import com.renvarel.model.CountryModule;
import com.renvarel.util.ParseCountryData;
import com.rallerex.module.SApplication;
import com.rallerex.module.home.homeIndexActivity;

import cw.cex.exception.CrashHandler;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IServiceEndListener;
import cw.cex.logical.CEXService;
import cw.cex.logical.CreateConnectiondirector;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivity implements IServiceEndListener {
    /**
     * Set only by checkLogin, never cleared; goHome reads it to decide between auto-login and the
     * login screen.
     */
    private boolean isAlreadyLogin = false;
    Bitmap b;
    private ImageView iv_dot;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView for the title bar to be removed.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.cex_waiting);
        initView();
        // Registering comes before the service is started; serviceEnd is the only path that leads
        // to startHandler and navigation.
        CEXService.addListener(this);
        Intent intents = new Intent(this, CEXService.class);
        this.startService(intents);
        // Country data is parsed only while the app-wide list is empty; the callback stores the
        // parsed result back into it.
        if (SApplication.getCountryModuleList().isEmpty()) {
            ParseCountryData.parseData(this, new ParseCountryData.overCallBack() {
                @Override
                public void parseOver(List<CountryModule> mcountryList) {
                    SApplication.setCountryModuleList(mcountryList);
                }
            });
        }

        // Computes a SHA digest of each signing certificate of a fixed package and logs it in
        // Base64. A missing package or algorithm is ignored, so the splash still goes ahead.
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "com.pelberix.cex.i_adr", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");

                md.update(signature.toByteArray());
                Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
    }

    protected void initView() {
        super.initView();
        iv_dot = (ImageView) findViewById(R.id.iv_dot);
        try {
            // Uses the application context so the handler does not keep a reference to this
            // activity.
            CrashHandler crashHandler = CrashHandler.getInstance();
            crashHandler.init(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startHandler() {
        startAnimation();
        // The 2000 ms delay is shorter than the 2500 ms animation, so navigation can begin before
        // the dot stops.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("lxh", "-------------页面跳转");
                String username = CEXContext.getGlobalConfig().getDefaultDeviceUserName();
                boolean exitflag = checkExitState(CEXContext.getAllIConnectionDiretor());
                // checkLogin must run before goHome, because goHome branches on the isAlreadyLogin
                // flag it sets.
                checkLogin(CEXContext.getAllIConnectionDiretor());
                goHome(exitflag, username);
            }
        }, 2000);
    }

    private void startAnimation() {
        /**
         * 绝对移动动画效果
         * 从哪的 x 移动到 toX*
         * 从哪的 y 移动到 toY
         */
        TranslateAnimation mAnimation = new TranslateAnimation(240, 480, 5, 5);
        //是否保留动画结束后的效果 默认false
        mAnimation.setFillAfter(true);      //保留结束效果
        //动画的执行时间
        mAnimation.setDuration(2500);
        // Moves the dot on x from 240 to 480 while y stays at 5, holding the end position.
        iv_dot.startAnimation(mAnimation);
    }

    @Override
    public void onDestroy() {
        // b is released only when it is set and not yet recycled, then cleared so it is not
        // recycled twice.
        if (b != null && !b.isRecycled()) {
            b.recycle();
            b = null;
        }
        SApplication.getInstance().removeActivity(this);
        // Unregistering here covers an activity destroyed before serviceEnd arrives.
        CEXService.removeListener(this);
        super.onDestroy();
    }

    /**
     * Returns true as soon as any director is in a state other than 7 or 1. For example, states
     * [7, 1] give false and [7, 3] give true; an empty list gives false.
     */
    public boolean checkExitState(List<IConnectionDirector> list) {
        boolean result = false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getConnectionState() == 7
                    || list.get(i).getConnectionState() == 1) {
                continue;
            } else {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Sets isAlreadyLogin if any director reports state 8, and otherwise leaves the flag as it
     * was.
     */
    public void checkLogin(List<IConnectionDirector> list) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getConnectionState() == 8) {
                isAlreadyLogin = true;
                break;
            }
        }
    }

    private void goHome(boolean exitflag, String username) {
        // The user name must be non-null; "_default_" or an empty name always leads to the login
        // screen.
        if (!username.equals("_default_") && !username.equals("")) {
            // Goes home directly only when a director is in another state, at least one auto-login
            // user exists and no director is in state 8.
            if (exitflag && CEXContext.getGlobalConfig().getAutoLoginUsers().size() >= 1 && !isAlreadyLogin) {
                Intent it = new Intent(this, homeIndexActivity.class);
                startActivity(it);
                finish();
            } else {
                if (isAlreadyLogin) {
                    // When state 8 was seen, auto-login for the current number is set to 0 and all
                    // directors restart before the login screen opens.
                    CEXContext.getGlobalConfig().setAuto_Login(CEXContext.getCurrentCexNumber(), 0);
                    CreateConnectiondirector cc = new CreateConnectiondirector();
                    cc.startAllDirector(CEXContext.getGlobalConfig());
                }
                Intent it = new Intent(this, MyLoginActivity.class);
                startActivity(it);
                finish();
            }
        } else {
            Intent i = new Intent(this, MyLoginActivity.class);
            startActivity(i);
            finish();
        }
    }


    public String getVersionName() {
        String version = "";
        String packname = this.getPackageName();
        // Scans the installed packages for this app's own name; returns an empty string if no
        // entry matches.
        ArrayList<PackageInfo> packageInfoList = (ArrayList<PackageInfo>) getPackageManager()
                .getInstalledPackages(0);
        for (int i = 0; i < packageInfoList.size(); i++) {
            if (packageInfoList.get(i).packageName.equals(packname)) {
                version = packageInfoList.get(i).versionName;
                break;
            }
        }
        return version;
    }

    @Override
    public void serviceEnd() {
        CEXService.removeListener(this);
        // Unregisters first so a later callback cannot schedule a second navigation.
        startHandler();
    }

    public static boolean isServiceWork(Context mContext, String serviceName) {
        boolean isWork = false;
        ActivityManager myAM = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Only up to 50 running services are checked, each compared by full class name with
        // serviceName.
        List<ActivityManager.RunningServiceInfo> myList = myAM.getRunningServices(50);
        if (myList.size() <= 0) {
            return false;
        }
        for (int i = 0; i < myList.size(); i++) {
            String mName = myList.get(i).service.getClassName().toString();
            if (mName.equals(serviceName)) {
                isWork = true;
                break;
            }
        }
        return isWork;
    }
}
