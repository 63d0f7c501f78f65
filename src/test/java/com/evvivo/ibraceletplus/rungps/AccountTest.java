package com.evvivo.ibraceletplus.rungps;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.evvivo.ibraceletplus.rungps.theme.premier.PremierMainActivity;
import com.evvivo.ibraceletplus.rungps.theme.premier.PremierSettingUserInfoActivity;
import com.evvivo.ibraceletplus.rungps.utils.SysUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.AppServer;

/** The account screens and the profile sync against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * PWD is 7 characters, inside the 6 to 16 length the screens require.
	 */
	static final String USER = "ann@example.org", PWD = "secret1";

	/** An account made on RegisterActivity logs in on LoginActivity; wrong password, unknown user. */
	@Test
	public void registerThenLogIn() throws Exception {
		start();
		AppHost.launch(LoginActivity.class);
		click(R.id.llRegister);
		assertTrue(AppHost.top() instanceof RegisterActivity);
		fill(USER, PWD);
		click(R.id.llRegister);
		// Advances the clock so the asynchronous server request and its reply finish.
		AppHost.run(3000);
		assertToast(R.string.app_register_success);
		assertTrue(AppHost.top() instanceof LoginActivity);
		// The server holds the password's MD5, never the typed text.
		assertEquals(SysUtils.calcPasswordMd5(PWD), AppServer.account(USER).getString("pwd_hash"));

		logIn(USER, "secret2");
		assertToast(R.string.app_login_error_password_error);
		logIn("bob@example.org", PWD);
		assertToast(R.string.app_getback_pwd_error_account_is_not_exists);
		assertTrue(AppHost.top() instanceof LoginActivity);
		// Failed logins leave no session behind.
		assertEquals("", rd("passport"));

		logIn(USER, PWD);
		assertToast(R.string.app_login_success);
		assertTrue(AppHost.top() instanceof PremierMainActivity);
		assertEquals(USER, rd("username"));
		assertNotEquals("", rd("passport"));
	}

	/** The input checks of the account screens, and an e-mail that already has an account. */
	@Test
	public void inputChecksAndTakenAccount() throws Exception {
		start();
		register(USER, PWD);
		// LoginActivity is on top after register. A name without "@" fails the format check before
		// any request.
		fill("ann.example.org", PWD);
		click(R.id.llLogin);
		assertError(R.id.etName, text(R.string.app_login_username_format_invalid));

		AppHost.launch(RegisterActivity.class);
		// Five characters, one short of the minimum.
		fill(USER, "12345");
		click(R.id.llRegister);
		assertError(R.id.etPassword, String.format(text(R.string.app_login_password_len_invalid), 6, 16));
		fill("", PWD);
		click(R.id.llRegister);
		assertError(R.id.etName, text(R.string.app_login_username_missed));
		// A valid password for a taken account must not overwrite the stored hash, as the last
		// assert checks.
		fill(USER, "other12");
		click(R.id.llRegister);
		AppHost.run(3000);
		assertToast(R.string.app_register_error_account_already_in_use);
		assertTrue(AppHost.top() instanceof RegisterActivity);
		assertEquals(SysUtils.calcPasswordMd5(PWD), AppServer.account(USER).getString("pwd_hash"));
	}

	/** The server mails a new password, which then logs in. */
	@Test
	public void recoverForgottenPassword() throws Exception {
		start();
		register(USER, PWD);
		click(R.id.llForgetPassword);
		assertTrue(AppHost.top() instanceof ForgetPwdActivity);
		type(R.id.etName, "bob@example.org");
		click(R.id.llForgetPwd);
		AppHost.run(3000);
		assertToast(R.string.app_getback_pwd_error_account_is_not_exists);
		// No mail is sent for an unknown account.
		assertTrue(AppServer.outbox().isEmpty());

		type(R.id.etName, USER);
		click(R.id.llForgetPwd);
		AppHost.run(3000);
		assertToast(R.string.app_getback_pwd_success);
		assertTrue(AppHost.top() instanceof LoginActivity);
		assertEquals(1, AppServer.outbox().size());
		logIn(USER, AppServer.outbox().get(0).getString("password"));
		assertTrue(AppHost.top() instanceof PremierMainActivity);
	}

	/** "Try" opens Main with no passport, and the calls that need a session are not sent. */
	@Test
	public void useWithoutAccount() throws Exception {
		start();
		AppHost.launch(LoginActivity.class);
		click(R.id.llTry);
		AppHost.run(3000);
		assertTrue(AppHost.top() instanceof PremierMainActivity);
		assertEquals("", rd("passport"));
		// With no passport, no session call is made, so the 41004 dialog never appears.
		assertNull(dialogWith(text(R.string.error_41004), DialogInterface.BUTTON_NEUTRAL));

		// the user screen then offers to log in, and no password change
		AppHost.launch(PremierSettingUserInfoActivity.class);
		click(R.id.bt_changepsw);
		assertToast(R.string.app_change_password_error_need_login);
		click(R.id.bt_login);
		assertTrue(AppHost.top() instanceof LoginActivity);
	}

	/** A new account gets the phone's profile (user_add); a profile changed elsewhere comes down with its image. */
	@Test
	public void profileSyncOnLaunch() throws Exception {
		start();
		register(USER, PWD);
		logIn(USER, PWD);
		JSONObject account = AppServer.account(USER);
		assertEquals(rd("userid"), account.getString("uid"));
		// 170 is the phone's own profile, sent up by user_add when the account was new.
		assertEquals("170", account.getString("height"));

		// another phone of the account changes the profile and the head image
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpg);
		JSONObject me = new JSONObject().put("tid", rd("passport")).put("uid", rd("userid"));
		// The copy keeps the img field put below out of this body. The name is sent URL-encoded
		// and read back decoded. The timestamp is 60 s ahead, so the server's profile is newer and
		// wins.
		post("user_update", new JSONObject(me.toString()).put("name", "Ann%20Lee").put("gender", 0).put("height", "181")
				.put("birth", "1990-05-17").put("timestamp", String.valueOf(System.currentTimeMillis() / 1000 + 60)));
		post("user_headimg_upload", me.put("img", Base64.encodeToString(jpg.toByteArray(), Base64.DEFAULT)).put("format", "jpg"));

		AppHost.launch(PremierMainActivity.class);
		AppHost.run(3000);
		assertEquals("Ann Lee", rd("nickname"));
		assertEquals("0", rd("Gender"));
		assertEquals("181", rd("Height"));
		assertEquals("1990-05-17", rd("Birthday"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "rungps/imgs/headimg.jpg").length() > 0);
	}

	/** The change-password popup of the user screen, its checks and a wrong old password. */
	@Test
	public void changePassword() throws Exception {
		start();
		register(USER, PWD);
		logIn(USER, PWD);
		AppHost.launch(PremierSettingUserInfoActivity.class);
		changePassword(PWD, "secret9", "secret8");
		assertToast(R.string.app_change_password_error_new_pwd_unmatch);
		changePassword(PWD, "12345", "12345");
		assertToast(String.format(text(R.string.app_login_password_len_invalid), 6, 16));
		changePassword("secret2", "secret9", "secret9");
		assertToast(R.string.app_change_password_error_499);
		assertEquals(SysUtils.calcPasswordMd5(PWD), AppServer.account(USER).getString("pwd_hash"));

		changePassword(PWD, "secret9", "secret9");
		assertToast(R.string.app_change_password_success);
		assertEquals(SysUtils.calcPasswordMd5("secret9"), AppServer.account(USER).getString("pwd_hash"));
	}

	/**
	 * Logging out sends the changed profile, ends the session and clears the local user; then another
	 * user logs in on the phone and gets their own profile and band read time (the login reply's LT_ keys).
	 */
	@Test
	public void logOutThenAnotherUserLogsIn() throws Exception {
		start();
		// bob's account, profile and last band read (at 1700000000 s) were made on another phone an hour ago
		post("register", new JSONObject().put("username", "bob%40example.org").put("pwd", "bobpwd1"));
		String tid = post("login", new JSONObject().put("username", "bob%40example.org")
				.put("pwd", SysUtils.calcPasswordMd5("bobpwd1"))).getJSONObject("body").getString("tid");
		post("user_update", new JSONObject().put("tid", tid).put("uid", "uid-bob").put("name", "Bob")
				.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000 - 3600)).put("LT_C47C8D6AEEFF", 1700000000));

		register(USER, PWD);
		logIn(USER, PWD);
		// Saved now because logging out clears passport.
		tid = rd("passport");
		AppHost.launch(PremierSettingUserInfoActivity.class);
		type(R.id.etNickName, "Ann");
		// For a logged-in user this button logs out. It first sends the changed nickname.
		click(R.id.bt_login);
		AppHost.run(3000);
		assertTrue(AppHost.top() instanceof LoginActivity);
		assertEquals("Ann", AppServer.account(USER).getString("name"));
		// After logout the old session is refused with 41004.
		assertEquals("41004", post("member_info", new JSONObject().put("tid", tid)).getString("error_code"));
		for (String key : new String[] { "passport", "userid", "username", "nickname" }) {
			assertEquals(key, "", rd(key));
		}

		logIn("bob@example.org", "bobpwd1");
		assertTrue(AppHost.top() instanceof PremierMainActivity);
		assertEquals("Bob", rd("nickname"));
		// The login reply's seconds are stored as milliseconds (1700000000 becomes 1700000000000),
		// under a key built from uid and MAC.
		assertEquals("1700000000000", rd("User_uid-bob_Mac_C47C8D6AEEFF_Last_Read_Band_Data_Time"));
	}

	/** A session the server refuses: the app's 41004 dialog, whose OK goes back to Login and clears the user. */
	@Test
	public void refusedSessionGoesBackToLogin() throws Exception {
		start();
		register(USER, PWD);
		logIn(USER, PWD);
		// Ends the session on the server without the app knowing.
		post("logout", new JSONObject().put("tid", rd("passport")));

		AppHost.launch(PremierMainActivity.class);
		AppHost.run(3000);
		AlertDialog d = dialogWith(text(R.string.error_41004), DialogInterface.BUTTON_POSITIVE);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work queued by the click before the checks.
		AppHost.pump();
		assertTrue(AppHost.top() instanceof LoginActivity);
		assertEquals("", rd("passport"));
		assertEquals("", rd("username"));
	}

	// ---- helpers ----

	/** A fresh app whose first-run wizard is done, so that Main shows on top. */
	private static void start() {
		AppHost.start();
		AppHost.app().getSharedPreferences("first_pref", 0).edit().putBoolean("isFirstWizard", false).commit();
	}

	/** Registers on RegisterActivity, reached from LoginActivity, and ends back on LoginActivity. */
	private static void register(String user, String pwd) {
		AppHost.launch(LoginActivity.class);
		click(R.id.llRegister);
		fill(user, pwd);
		click(R.id.llRegister);
		AppHost.run(3000);
	}

	private static void logIn(String user, String pwd) {
		fill(user, pwd);
		click(R.id.llLogin);
		AppHost.run(3000);
	}

	private static void changePassword(String old, String pwd, String again) {
		click(R.id.bt_changepsw);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.etOldPwd)).setText(old);
		((EditText) d.findViewById(R.id.etNewPwd)).setText(pwd);
		((EditText) d.findViewById(R.id.etNewPwd2)).setText(again);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(2000);
	}

	private static void fill(String user, String pwd) {
		type(R.id.etName, user);
		type(R.id.etPassword, pwd);
	}

	private static void click(int id) {
		AppHost.top().findViewById(id).performClick();
		AppHost.pump();
	}

	private static void type(int id, String text) {
		((EditText) AppHost.top().findViewById(id)).setText(text);
	}

	private static String text(int id) {
		return AppHost.app().getString(id);
	}

	private static void assertToast(int id) {
		assertToast(text(id));
	}

	private static void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	private static void assertError(int field, String text) {
		CharSequence error = ((EditText) AppHost.top().findViewById(field)).getError();
		// A field with no error yields null, which fails against the expected text.
		assertEquals(text, error == null ? null : error.toString());
	}

	/** The showing dialog whose texts contain the words and that shows the button, or null. */
	private static AlertDialog dialogWith(String words, int button) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// The visible button tells the two variants of the 41004 dialog apart: NEUTRAL without
			// a session, POSITIVE with one.
			if (d.isShowing() && d instanceof AlertDialog && AppHost.text(d.getWindow().getDecorView()).contains(words)
					&& ((AlertDialog) d).getButton(button).getVisibility() == View.VISIBLE) {
				return (AlertDialog) d;
			}
		}
		return null;
	}

	private static String rd(String key) {
		// A missing key reads as "", which the asserts rely on.
		return IBraceletplusSQLiteHelper.getRunningData(null, key, "");
	}

	/** One request to the server, as another phone or the server's own clock would make it. */
	private static JSONObject post(String cmd, JSONObject body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://api.vendor.example:8081/ronaldo-member").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(new JSONObject().put("action_cmd", cmd).put("body", body).toString().getBytes("UTF-8"));
		// "\\A" makes the whole reply one token. An empty reply throws NoSuchElementException.
		return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
	}
}
