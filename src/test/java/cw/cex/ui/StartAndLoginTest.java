/*
 * Goes through launch, the login screen and the hidden server choice with the runner from
 * AppTestBase against the server replacement. A launch with no saved user lands on MyLoginActivity
 * with CEXService and AlarmService running; a right password reaches home and saves the number,
 * the auto-login list, the hashed password and the session id. A second AppRunner launches again
 * after the director is stopped and removed, and the saved user reaches home. toastAfterLogin
 * checks refused logins one at a time by their toast.
 */
package cw.cex.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import com.pelberix.cex.telenor.AppRunner;
import com.pelberix.cex.telenor.AppTestBase;
import com.pelberix.cex.telenor.R;
import com.rallerex.module.SApplication;
import com.rallerex.module.home.homeIndexActivity;
import com.rallerex.module.service.AlarmService;

import cw.cex.data.IPreference;
import cw.cex.integrate.CEXContext;
import cw.cex.integrate.IConnectionDirector;
import cw.cex.integrate.IGlobalConfig;
import cw.cex.logical.CEXService;
import cw.cex.logical.LoginTest;
import cw.cex.ui.util.MD5Tool;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Start, log in and the hidden server choice, through the app's screens against the replacement. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartAndLoginTest extends AppTestBase
{
	private static final String USER = "0092-3001234567";

	@Test
	public void startWithoutSavedUserOpensLoginWithTheServicesRunning()
	{
		runner.launch();
		runner.waitFor(MyLoginActivity.class);
		assertNotNull(runner.service(CEXService.class));
		assertNotNull(runner.service(AlarmService.class));
		assertEquals("US", SApplication.getLanguage());
	}

	@Test
	public void rightPasswordReachesHomeAndSavesTheUserAndSession()
	{
		login("3001234567", "cex12345");
		IConnectionDirector director = CEXContext.getConnectionDirector(USER);
		// State 2 with home reached, the same value LoginTest gets from a successful login.
		assertEquals(2, director.getConnectionState());
		IGlobalConfig config = CEXContext.getGlobalConfig();
		assertEquals(USER, config.getDefaultCexNumber());
		assertEquals(Arrays.asList(USER), config.getAutoLoginUsers());
		IPreference pref = CEXContext.getPreference(USER);
		// Only the MD5 of the password is saved.
		assertEquals(MD5Tool.md5("cex12345"), pref.getPreference(IPreference.KEY_PASSWORD).getValue());
		assertNotEquals(0, director.getSessionID());
		// The session id is saved as its decimal string under main_sessionID.
		assertEquals(String.valueOf(director.getSessionID()), pref.getPreference("main_sessionID").getValue());
	}

	/** The next start of the app, its directors gone with the old process, logs the saved user in. */
	@Test
	public void savedAutoLoginUserStartsAtHome() throws Exception
	{
		login("3001234567", "cex12345");
		CEXContext.getConnectionDirector(USER).stop();
		// Removed from CEXContext as well as stopped, so the next launch has to build a new
		// director from the saved user.
		CEXContext.deleteConnectionDirector(USER);
		AppRunner next = new AppRunner();
		next.launch();
		next.waitFor(homeIndexActivity.class);
		assertEquals(2, CEXContext.getConnectionDirector(USER).getConnectionState());
	}

	@Test
	public void refusedLoginsShowTheirMessageAndStayOnLogin()
	{
		runner.launch();
		MyLoginActivity login = runner.waitFor(MyLoginActivity.class);
		assertEquals(login.getString(R.string.login_fails), toastAfterLogin(login, "3001234567", "wrong-password"));
		assertEquals(login.getString(R.string.number_notNull), toastAfterLogin(login, "", "cex12345"));
		assertEquals(login.getString(R.string.pwd_notNull), toastAfterLogin(login, "3001234567", ""));
		// 800 ms more shows that no late navigation takes the app off the login screen.
		runner.run(800);
		assertSame(login, runner.top());
	}

	/** Started against a dead port, the user fixes the address on the server choice, then logs in. */
	@Test
	public void serverChoiceSavesTheAddressesAndTheChoice() throws Exception
	{
		// Binding port 0 and closing the socket gives a port nothing listens on, so connecting to
		// it is refused.
		ServerSocket socket = new ServerSocket(0);
		int dead = socket.getLocalPort();
		socket.close();
		LoginTest.pointAt(dead);
		runner.launch();
		MyLoginActivity login = runner.waitFor(MyLoginActivity.class);
		assertEquals(login.getString(R.string.connect_error), toastAfterLogin(login, "3001234567", "cex12345"));

		// With an empty number, *(0607)# typed as the password opens ServerChoiceActivity instead
		// of logging in.
		typeLogin(login, "", "*(0607)#");
		ServerChoiceActivity choice = runner.waitFor(ServerChoiceActivity.class);
		// The formal port field shows the dead port set by pointAt.
		assertEquals(String.valueOf(dead), ((EditText) choice.findViewById(R.id.etFormalServersPort)).getText().toString());
		choice.findViewById(R.id.radioBtnTest).performClick();
		// Reset returns the choice to the formal server even after test was picked.
		choice.findViewById(R.id.btnReset).performClick();
		assertTrue(((RadioButton) choice.findViewById(R.id.radioBtnFormal)).isChecked());
		((EditText) choice.findViewById(R.id.etTestServersIp)).setText("127.0.0.1");
		((EditText) choice.findViewById(R.id.etTestServersPort)).setText(String.valueOf(server.getPort()));
		choice.findViewById(R.id.radioBtnTest).performClick();
		// Save returns to the same login screen instance.
		choice.findViewById(R.id.btnSave).performClick();
		assertSame(login, runner.waitFor(MyLoginActivity.class));
		IGlobalConfig config = CEXContext.getGlobalConfig();
		assertTrue(config.isTestServer());
		assertEquals("127.0.0.1", config.getTestServerIP());
		assertEquals(server.getPort(), config.getTestServerPort());
		// The formal port stays the dead one; only the test server's address was changed.
		assertEquals(dead, config.getServerPort());

		typeLogin(login, "3001234567", "cex12345");
		runner.waitFor(homeIndexActivity.class);
	}

	private String toastAfterLogin(MyLoginActivity login, String number, String password)
	{
		// Reset so the count starts at zero and the latest toast belongs to this attempt.
		ShadowToast.reset();
		typeLogin(login, number, password);
		// Runs until at least one toast has been shown.
		runner.runUntil(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return ShadowToast.shownToastCount() > 0;
			}
		});
		return ShadowToast.getTextOfLatestToast();
	}
}
