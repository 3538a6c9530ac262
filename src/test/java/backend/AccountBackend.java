package backend;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper for the account screens: runs the server replacement for one test (its JVM's HTTP
 * proxy pointed at it), seeds accounts, and shows what the server holds of them.
 */
public class AccountBackend extends ExternalResource {

	/** What the server holds of one account. */
	public static class Account {
		public int id;
		public String email;
		public String telephone;
		public String nickname;
		public String portrait;
		public int genderCode;
		public long birthday;
		public int weight;
		public int height;
		public int target;
		public String platformType;
		public String platformId;
	}

	private BackendServer server;

	@Override
	protected void before() throws Throwable {
		server = new BackendServer().start(0);
		server.useAsHttpProxy();
	}

	@Override
	protected void after() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * Puts the phone on Wi-Fi with the mobile network off, each network named as Android names it
	 * (the app's device info reads the names).
	 */
	public void onWifi() {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		connectivity.setActiveNetworkInfo(wifi);
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
	}

	/** Registers an account through the server's own API, as the app would (MD5 password). */
	public Account addAccount(String email, String password) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://api.example/magic/s/v1/user/register").openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(("account=" + URLEncoder.encode(email, "UTF-8") + "&password=" + Accounts.md5(password)).getBytes("UTF-8"));
		out.close();
		String reply = new String(BackendServer.readAll(connection.getInputStream()), "UTF-8");
		if (!reply.contains("\"ret\":1")) {
			throw new IllegalStateException("register refused: " + reply);
		}
		return account(email);
	}

	/** Gives the account of the e-mail a nickname and a body profile (0 leaves a field unset). */
	public void setProfile(String email, String nickname, int genderCode, long birthday, int weight, int height) {
		for (Accounts.User user : server.accounts.allUsers()) {
			if (user.email.equalsIgnoreCase(email) || user.telephone.equals(email)) {
				setProfile(user, nickname, genderCode, birthday, weight, height);
				return;
			}
		}
		throw new IllegalArgumentException("no account " + email);
	}

	/** Same, for the account of a QQ openid (platform id). */
	public void setQQProfile(String platformId, String nickname, int genderCode, long birthday, int weight, int height) {
		for (Accounts.User user : server.accounts.allUsers()) {
			if (user.platformId.equals(platformId)) {
				setProfile(user, nickname, genderCode, birthday, weight, height);
				return;
			}
		}
		throw new IllegalArgumentException("no account " + platformId);
	}

	private static void setProfile(Accounts.User user, String nickname, int genderCode, long birthday, int weight, int height) {
		user.nickname = nickname;
		user.genderCode = genderCode;
		user.birthday = birthday;
		user.weight = weight;
		user.height = height;
	}

	/** The account of an e-mail or telephone number, or null. */
	public Account account(String emailOrPhone) {
		for (Account account : accounts()) {
			if (account.email.equalsIgnoreCase(emailOrPhone) || account.telephone.equals(emailOrPhone)) {
				return account;
			}
		}
		return null;
	}

	public List<Account> accounts() {
		List<Account> accounts = new ArrayList<Account>();
		for (Accounts.User user : server.accounts.allUsers()) {
			Account account = new Account();
			account.id = user.id;
			account.email = user.email;
			account.telephone = user.telephone;
			account.nickname = user.nickname;
			account.portrait = user.portrait;
			account.genderCode = user.genderCode;
			account.birthday = user.birthday;
			account.weight = user.weight;
			account.height = user.height;
			account.target = user.target;
			account.platformType = user.platformType;
			account.platformId = user.platformId;
			accounts.add(account);
		}
		return accounts;
	}

	/** The SMS code the server last made for the number. */
	public String telCode(String telephone) {
		return server.accounts.telCodeFor(telephone);
	}

	/** How many log entries of the kind (loginInfo: log-in places) the server took. */
	public int logCount(String kind) {
		return server.accounts.logs(kind).size();
	}

	public boolean hasHeadImage(String name) {
		return server.files.hasHeadImage(name);
	}

	/** Waits for the screen the app starts next; returns its intent and forgets every other start. */
	public static Intent started() throws Exception {
		idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return intent;
	}

	/** Same for a screen started for a result by the activity. */
	public static IntentForResult startedForResult(Activity activity) throws Exception {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		IntentForResult intent = shadowOf(activity).peekNextStartedActivityForResult();
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		return intent;
	}

	/**
	 * Runs the main looper (10 ms of its clock at a time) until the condition holds, while
	 * background tasks and the server work; fails after 10 s.
	 */
	public static void idleUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("condition not reached in 10 s");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(5);
		}
	}
}
