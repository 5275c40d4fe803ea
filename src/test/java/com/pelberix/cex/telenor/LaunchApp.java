package com.pelberix.cex.telenor;

import android.widget.EditText;

import cw.cex.ui.MyLoginActivity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user would, against the server replacement that is already running (see the
 * README): the real Application and the manifest's launcher activity. With -Dcex.user and
 * -Dcex.password it logs in on the login screen. It prints the screen it reached and writes a PNG.
 * Not a test: run it by name (mvn test -Dtest=LaunchApp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class LaunchApp
{
	@Test
	public void launch() throws Exception
	{
		AppRunner runner = new AppRunner();
		runner.launch();
		runner.run(Long.getLong("cex.seconds", 5) * 1000);
		String user = System.getProperty("cex.user");
		if (user != null && runner.top() instanceof MyLoginActivity)
		{
			((EditText) runner.top().findViewById(R.id.et_login_mobile)).setText(user);
			((EditText) runner.top().findViewById(R.id.et_login_mobile_pwd)).setText(System.getProperty("cex.password", ""));
			runner.top().findViewById(R.id.tv_login_btn).performClick();
			runner.run(Long.getLong("cex.seconds", 5) * 1000);
		}
		File png = new File(System.getProperty("cex.png", "target/screen.png"));
		runner.png(png);
		System.out.println("Screen reached: " + runner.screen());
		System.out.println("Picture: " + png.getAbsolutePath());
	}
}
