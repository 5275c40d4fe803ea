package com.pelberix.cex.telenor;

import android.app.Activity;
import android.content.Context;
import android.widget.EditText;

import cexserver.CexServer;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.logical.LoginTest;
import cw.cex.ui.MyLoginActivity;

import com.facebook.Session;
import com.rallerex.module.home.homeIndexActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the server replacement on a free port with the config pointing at it; clears directors and stops the server after. */
public abstract class AppTestBase
{
	protected CexServer server;
	protected AppRunner runner;

	@Before
	public void startServer() throws Exception
	{
		server = CexServer.start(0, new File("stubs/cexserver/cex-data.txt"));
		LoginTest.pointAt(server.getPort());
		runner = new AppRunner();
	}

	@After
	public void stopServer()
	{
		// Stopped and stripped of the listeners and alarm receivers that this test's services and
		// screens left on them, so that the next test's alarms reach only its own.
		for (IConnectionDirector d : CEXContext.getAllIConnectionDiretor())
		{
			d.stop();
			d.deleteConnectionDirector();
		}
		server.stop();
		Session.setActiveSession(null); // Facebook's session is the process's: the next test's app starts without one
	}

	/** Restarts the replacement on a data file of account 0092-3001234567 / cex12345, its device and these lines. */
	protected void serve(String... lines) throws Exception
	{
		File data = File.createTempFile("cex-data", ".txt");
		data.deleteOnExit();
		Files.write(data.toPath(), ("device 860000000000001 89920000000000000001 online LEA-1234 - - - -\n"
				+ "account 8f9fa5895089242bb9e1dd4abbca1ea6 860000000000001 U10000001 0092-3001234567\n"
				+ String.join("\n", lines) + "\n").getBytes("UTF-8"));
		server.stop();
		server = CexServer.start(0, data);
		LoginTest.pointAt(server.getPort());
	}

	/**
	 * Types the mobile number (without 0092-) or, on the e-mail form, the address, then the password,
	 * and clicks login.
	 */
	protected static void typeLogin(Activity login, String number, String password)
	{
		boolean email = number.contains("@");
		((EditText) login.findViewById(email ? R.id.et_login_input_email : R.id.et_login_mobile)).setText(number);
		((EditText) login.findViewById(email ? R.id.et_login_emial_password : R.id.et_login_mobile_pwd)).setText(password);
		login.findViewById(R.id.tv_login_btn).performClick();
	}

	/**
	 * Launches the app and logs in through the login screen; returns the home screen. An e-mail
	 * address logs in on the e-mail form, which the login screen shows after an e-mail registration
	 * (Register login_type "email").
	 */
	protected homeIndexActivity login(String number, String password)
	{
		if (number.contains("@"))
			RuntimeEnvironment.getApplication().getSharedPreferences("Register", Context.MODE_PRIVATE).edit().putString("login_type", "email").commit();
		runner.launch();
		typeLogin(runner.waitFor(MyLoginActivity.class), number, password);
		return runner.waitFor(homeIndexActivity.class);
	}
}
