/*
 * Tests the accounts tab of HomeActivity: the sorted list with its two header rows, adding an
 * account, opening saved logins, the long-press menu and reloading. home() launches the activity
 * with the PIN, opens the vault and drains the start queue, so each test begins on the list with a
 * session key. save() writes accounts straight into AccountManager under that key. List positions
 * count the two headers, so the first account is row 2, and row(), click() and menu() all take
 * those positions. restart() and reload() set the static refreshNeeded flag and cycle the
 * activity's lifecycle so the tab loads the list again; dialogs are found by the tag "dialog_"
 * plus their request code.
 */
package com.gardalio.mobile.android.fragments;

import static com.gardalio.mobile.android.security.PinFlow.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.activity.EnterPinActivity;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.activity.HomeActivity;
import com.gardalio.mobile.android.activity.SecureBrowserActivity;
import com.gardalio.mobile.android.backup.BackupTask;
import com.gardalio.mobile.android.backup.FileHelper;
import com.gardalio.mobile.android.backup.web.WebClientHelper;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.FormElements;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.security.PinFlow;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.webservice.ProviderInfo;
import com.gardalio.mobile.android.webservice.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The accounts tab's jobs from the launcher: the list, adding an account, opening a saved login,
 * the context menu, and reloading after a browser save or a sync import.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsJobsTest {
	/**
	 * Used both to launch Home and to open the vault or answer the PIN screen.
	 */
	private static final String PIN = "2580";

	private WSApplication app;
	private HomeActivity home;
	/**
	 * Kept so restart() and reload() can drive the same activity through its lifecycle.
	 */
	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() {
		PinFlow.before();
		app = WSApplication.getInstance();
		// Cleared, so each test starts without an activation record.
		app.setActivationInfo(null);
		AccountManager.getInstance().clearAccounts();
		AccountListFragment.dataChanged = false;
		// Static flags survive between tests, so they are reset before each one.
		AccountsListFragment.refreshNeeded = false;
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	/** Home from the launcher on a later start, with the PIN made on the server and the vault open. */
	private HomeActivity home() {
		// The user keeps the PIN for five minutes; the tests lock the session where a check is meant.
		app.setPinTimeoutDelay(1);
		controller = PinFlow.launchHome(HomeActivity.class, PIN);
		home = controller.get();
		// Opens the vault with the PIN, then empties the queue of activities started for a result,
		// so later checks see only new starts.
		PinFlow.openVault(home, PIN);
		while (shadowOf(home).getNextStartedActivityForResult() != null);
		return home;
	}

	private AccountListFragment tab() {
		return (AccountListFragment) home.getSupportFragmentManager().findFragmentByTag("AccountListFragmentTab");
	}

	private static Account save(int dbId, String url, String name, CategoryType category) {
		// Every saved account has the same username and password, which the credentials dialog
		// test reads back.
		Account a = new Account(dbId, url, name, category, new ArrayList<FormElements>(), "alice".toCharArray(), "s3cret".toCharArray());
		a.setCategory(category);
		// 0 is success; a duplicate name or a wrong key fails the test at once.
		assertEquals(0, AccountManager.getInstance().addAccount(a, key()));
		return a;
	}

	private static byte[] key() {
		// The session data, used as the vault key by save() and by the decrypt checks.
		return PinSecurityManager.getInstance().getSessionData();
	}

	/** The row of the list at this list position (headers included), laid out. */
	private View row(int position) {
		ListView list = tab().getListView();
		// Lets the list lay out before a child is taken.
		idle(0);
		// getChildAt counts only visible children, so the first visible position is subtracted.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String name(View row) {
		return ((TextView) row.findViewById(R.id.account_name)).getText().toString();
	}

	private AlertDialog dialog(int requestCode) {
		idle(0);
		// Null until the dialog with this request code has been shown.
		DialogFragment f = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("dialog_" + requestCode);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	/** Long-presses the row and picks the menu item with this title. */
	private void menu(int position, int title) {
		ListView list = tab().getListView();
		list.showContextMenuForChild(row(position));
		idle(0);
		// The context menu shows as the latest AlertDialog.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		String wanted = home.getString(title);
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
			// Items are matched by text, so the title resource must equal the menu's label
			// exactly.
			if (wanted.equals(String.valueOf(menu.getListView().getAdapter().getItem(i)))) {
				shadowOf(menu).clickOnItem(i);
				// Gives the picked action time to run.
				idle(100);
				return;
			}
		}
		throw new AssertionError("no menu item " + wanted);
	}

	private Intent nextStarted() {
		return shadowOf(home).getNextStartedActivity();
	}

	@Test
	public void listShowsSortedAccountsWithFaviconsThePartnerRowAndTheHint() throws Exception {
		home();
		View hint = tab().getView().findViewById(R.id.expandingText);
		assertEquals("the first start keeps the hint collapsed", View.GONE, hint.getVisibility());
		restart();
		hint = tab().getView().findViewById(R.id.expandingText);
		assertEquals("an empty list shows the hint", View.VISIBLE, hint.getVisibility());
		assertEquals(home.getString(R.string.partner_account_name), ((TextView) tab().getView().findViewById(R.id.partner_account_name)).getText().toString());
		// Without a partner login the row starts recording one on the partner provider's page.
		tab().getView().findViewById(R.id.partner_account_layout).performClick();
		// The partner row starts its screen for a result, so the wait peeks that queue.
		PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		Intent partner = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SecureBrowserActivity.class.getName(), partner.getComponent().getClassName());
		assertEquals(CategoryType.PARTNER.getValue(), partner.getIntExtra("accountType", -1));
		assertEquals(RecordingState.RECORDING.getValue(), partner.getIntExtra("accountStatus", -1));
		assertTrue(partner.getStringExtra("webUrl").endsWith("/sso/login"));

		// Four accounts: three ordinary ones and a PARTNER one, which shows in the partner row
		// rather than in the list.
		save(0, "https://www.zeta.example/login", "zeta mail", CategoryType.OTHER);
		save(0, "https://alpha.example/login", "Alpha shop", CategoryType.OTHER);
		save(2001, "https://bank.example/login", "My Bank", CategoryType.FINANCIAL);
		save(1001, "https://billpay.example/login", "Bill Pay", CategoryType.PARTNER);
		Bitmap icon = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(FileHelper.getDomainFile("zeta.example"))) {
			icon.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		restart();
		assertEquals("the reloaded list hides the hint", View.GONE, tab().getView().findViewById(R.id.expandingText).getVisibility());

		ListView list = tab().getListView();
		assertEquals(2, list.getHeaderViewsCount());
		assertEquals("Alpha shop", name(row(2)));
		assertEquals("My Bank", name(row(3)));
		assertEquals("zeta mail", name(row(4)));
		// 5 = 2 headers + 3 accounts, so the PARTNER account takes no list row.
		assertEquals(5, list.getCount());
		assertTrue(((ImageView) row(4).findViewById(R.id.favicon)).getDrawable() instanceof BitmapDrawable);
		assertEquals(R.drawable.favicon_default, shadowOf(((ImageView) row(2).findViewById(R.id.favicon)).getDrawable()).getCreatedFromResId());
		// The partner row's name changes once a PARTNER account exists.
		assertEquals(home.getString(R.string.partner_account_my_comcast_bill_pay), ((TextView) tab().getView().findViewById(R.id.partner_account_name)).getText().toString());
	}

	@Test
	public void addAccountUpdatesTheScriptThenChoosesTheTypeThenRecords() {
		home();
		tab().getView().findViewById(R.id.btn_add_account).performClick();
		// Waits for the type screen, then checks that the sign-on script was stored by then.
		PinFlow.waitFor(() -> home.getCurrentFragment() instanceof AccountTypeFragment);
		assertTrue("the sign-on script is stored", WebClientHelper.getSignOnScript().contains("Android_record"));

		home.findViewById(R.id.btn_add_financial_account).performClick();
		idle(500);
		Intent browser = nextStarted();
		assertEquals(SecureBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals(ServerConfig.getInstance().resolveUrl(R.string.partner_url_wsite_add_financial_account, true), browser.getStringExtra("webUrl"));
		assertEquals(CategoryType.FINANCIAL.getValue(), browser.getIntExtra("accountType", -1));
		assertEquals(RecordingState.RECORDING.getValue(), browser.getIntExtra("accountStatus", -1));
		assertEquals(home.getString(R.string.add_financial_account), browser.getStringExtra("loading"));
		// After starting the browser the tab is back on the list.
		assertTrue("back on the list", home.getCurrentFragment() instanceof AccountListFragment);
	}

	/** A saved login: tap, PIN, provider lookup, IP check, then the browser plays it back. */
	@Test
	public void opensSavedLoginsAfterThePinTheLookupAndTheIpCheck() {
		home();
		// Sorted by name, the rows are Bank 2, Brokerage 3, Credit Union 4, Gone bank 5 and Mail
		// 6; the clicks below use those positions.
		Account bank = save(2001, "https://bank.example/login", "Bank", CategoryType.FINANCIAL);
		save(2004, "https://broker.example/login", "Brokerage", CategoryType.FINANCIAL);
		save(2002, "https://union.example/login", "Credit Union", CategoryType.FINANCIAL);
		save(9999, "https://gone.example/login", "Gone bank", CategoryType.FINANCIAL);
		Account other = save(0, "https://mail.example/login", "Mail", CategoryType.OTHER);
		reload();
		// Locked so the first tap has to go through the PIN screen.
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		click(2);
		PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		PinFlow.enterPin(home, PIN);
		// started() skips the PIN screen's own entry in the start log.
		Intent play = started();
		assertEquals(SecureBrowserActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(RecordingState.PLAYBACK.getValue(), play.getIntExtra("accountStatus", -1));
		assertEquals(CategoryType.FINANCIAL, play.getSerializableExtra("accountType"));
		assertEquals(bank.getKey(), play.getStringExtra("account_key"));
		assertEquals(2001, ((ProviderInfo) play.getSerializableExtra("account_data")).getDatabaseId());
		// The provider's database id ends the sign-on URL.
		assertTrue(play.getStringExtra("webUrl").endsWith(":18080/signon/2001"));

		// Trusted addresses: the sign-on host's address is one of them, or the failure is shown.
		click(4);
		// Credit Union, id 2002.
		assertTrue(started().getStringExtra("webUrl").endsWith(":18080/signon/2002"));
		// Brokerage, id 2004, shows dialog 3006 and starts no screen.
		click(3);
		PinFlow.waitFor(() -> dialog(3006) != null);
		assertNull(nextStarted());

		// A provider the service no longer knows: the login is kept as OTHER and opens its own URL.
		click(5);
		// Gone bank, id 9999.
		Intent gone = started();
		assertEquals(BrowserActivity.class.getName(), gone.getComponent().getClassName());
		assertEquals("https://gone.example/login", gone.getStringExtra("webUrl"));
		// Gone bank now counts among the OTHER accounts, along with Mail.
		assertEquals(2, AccountManager.getInstance().getOtherAccounts().size());

		// Mail, an OTHER account, opens in the plain browser with its own URL.
		click(6);
		Intent open = started();
		assertEquals(BrowserActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("https://mail.example/login", open.getStringExtra("webUrl"));
		assertEquals(CategoryType.OTHER, open.getSerializableExtra("accountType"));
		assertEquals(other.getKey(), open.getStringExtra("account_key"));
	}

	/** The next screen started after the PIN screen (whose start for a result is logged here too). */
	private Intent started() {
		PinFlow.waitFor(() -> {
			Intent i = shadowOf(home).peekNextStartedActivity();
			// The PIN screen's intent is popped here; nextStarted() returns that non-null intent,
			// so the check is false and the wait goes on to the screen after it.
			if (i != null && EnterPinActivity.class.getName().equals(i.getComponent().getClassName()))
				return nextStarted() == null;
			return i != null;
		});
		return nextStarted();
	}

	/**
	 * Empties both start queues first, so started() and the waits see only what this click starts,
	 * then taps the row at this position, headers counted.
	 */
	private void click(int position) {
		while (shadowOf(home).getNextStartedActivity() != null);
		while (shadowOf(home).getNextStartedActivityForResult() != null);
		ListView list = tab().getListView();
		list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
	}

	/** Home goes to the background and comes back; the list reloads as after a save. */
	private void restart() {
		// Set before the lifecycle runs so the tab reloads when it resumes.
		AccountsListFragment.refreshNeeded = true;
		// A full stop and start, unlike reload(), which only pauses and resumes.
		controller.pause().stop().start().resume();
		idle(0);
	}

	/** The list reloads when it comes back, as after a save. */
	private void reload() {
		AccountsListFragment.refreshNeeded = true;
		controller.pause().resume();
		idle(0);
	}

	@Test
	public void contextMenuRenamesEditsShowsUpdatesAndDeletes() throws Exception {
		home();
		// Sorted, the rows are Alpha 2, Bank 3 and Beta 4; Beta is renamed Gamma and stays at 4.
		Account alpha = save(0, "https://alpha.example/login", "Alpha", CategoryType.OTHER);
		Account bank = save(9999, "https://bank.example/login", "Bank", CategoryType.FINANCIAL);
		Account beta = save(0, "https://beta.example/login", "Beta", CategoryType.OTHER);
		File icon = FileHelper.getDomainFile("bank.example");
		// An empty file at Bank's favicon path; deleting the account must remove it.
		assertTrue(icon.createNewFile());
		reload();

		menu(4, R.string.menu_edit_account_name);
		// ALPHA clashes with Alpha when case is ignored, so the rename is refused.
		type(3004, "ALPHA");
		assertEquals("a duplicate name is refused", "Beta", stored(beta).getName());
		menu(4, R.string.menu_edit_account_name);
		type(3004, "Gamma");
		assertEquals("Gamma", stored(beta).getName());

		menu(2, R.string.menu_edit_login_url);
		PinFlow.waitFor(() -> dialog(3022) != null);
		type(3022, "https://alpha.example/new");
		Account edited = stored(alpha);
		// Stored URLs are encrypted, so the account is decrypted before its URL is read.
		edited.decryptSecrets(key());
		assertEquals("https://alpha.example/new", edited.getUrl().getValue());

		menu(3, R.string.menu_view_creds);
		PinFlow.waitFor(() -> dialog(3005) != null);
		assertEquals("s3cret", ((TextView) dialog(3005).findViewById(R.id.credentials_password)).getText().toString());
		assertEquals("alice", ((TextView) dialog(3005).findViewById(R.id.credentials_username)).getText().toString());
		dialog(3005).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Alpha, now with its edited URL, is recorded again in BrowserActivity.
		menu(2, R.string.menu_update_account_login);
		Intent record = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(BrowserActivity.class.getName(), record.getComponent().getClassName());
		assertEquals(RecordingState.RECORDING.getValue(), record.getIntExtra("accountStatus", -1));
		assertEquals("https://alpha.example/new", record.getStringExtra("webUrl"));
		assertEquals(alpha.getKey(), record.getStringExtra("account_key"));
		// A provider the service does not know: recorded again from the stored URL.
		menu(3, R.string.menu_update_account_login);
		PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		record = shadowOf(home).getNextStartedActivityForResult().intent;
		assertEquals(SecureBrowserActivity.class.getName(), record.getComponent().getClassName());
		assertEquals("https://bank.example/login", record.getStringExtra("webUrl"));
		assertEquals(bank.getKey(), record.getStringExtra("account_key"));

		// Locked so the delete has to pass the PIN screen after the confirm dialog.
		PinSecurityManager.getInstance().setAuthenticated(false, null);
		menu(3, R.string.menu_delete);
		// 3002 is the confirm dialog; the PIN screen follows it.
		dialog(3002).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		PinFlow.waitFor(() -> shadowOf(home).peekNextStartedActivityForResult() != null);
		PinFlow.enterPin(home, PIN);
		assertNull(AccountManager.getInstance().getAccount(bank.getKey()));
		assertTrue("the favicon goes with it", !icon.exists());
		// Minus the two headers: Alpha and Gamma remain.
		assertEquals(2, tab().getListView().getAdapter().getCount() - 2);
	}

	private static Account stored(Account a) {
		return AccountManager.getInstance().getAccount(a.getKey());
	}

	/**
	 * Fills the dialog's edit field and presses its positive button.
	 */
	private void type(int dialogId, String text) {
		AlertDialog d = dialog(dialogId);
		((EditText) d.findViewById(R.id.edit_field)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(100);
	}

	@Test
	public void listReloadsAfterTheBrowserSavesALoginAndAfterASyncImport() throws Exception {
		home();
		// The browser stores the login it recorded and asks the list to reload.
		save(0, "https://mail.example/login", "Mail", CategoryType.OTHER);
		// Set by hand, as the browser would after saving.
		AccountsListFragment.refreshNeeded = true;
		controller.pause().resume();
		idle(0);
		// Minus the two headers, one row: Mail.
		assertEquals(1, tab().getListView().getAdapter().getCount() - 2);

		// A BackupTask that stores each parsed site through saveUniqueSite and ignores cards.
		new BackupTask(home, null, "") {
			@Override
			protected String doInBackground(Void... params) {
				return "";
			}

			@Override
			public void onSiteParsed(Account account) {
				saveUniqueSite(account);
			}

			@Override
			public void onCardParsed(CreditCard2 card) {
			}
		}.parseXml("<IDVaultBackupPhone><Version>1.0</Version><Sites><Site><DatabaseId>0</DatabaseId><Name>Shop</Name>"
				+ "<Url>https://shop.example/login</Url><Type>Other</Type><LoginPages/></Site></Sites><Cards/></IDVaultBackupPhone>");
		// The import sets dataChanged, which makes the tab reload on the next resume without
		// refreshNeeded.
		assertTrue(AccountListFragment.dataChanged);
		controller.pause().resume();
		idle(0);
		assertEquals(2, tab().getListView().getAdapter().getCount() - 2);
		// Mail is row 2 and Shop row 3.
		assertEquals("Shop", name(row(3)));
	}

	@Test
	public void accountManagerRefusesDuplicateNamesAndWrongKeys() {
		home();
		save(0, "https://a.example/", "Mail", CategoryType.OTHER);
		Account same = new Account(0, "https://b.example/", "MAIL", CategoryType.OTHER, new ArrayList<FormElements>(), "x".toCharArray(), "y".toCharArray());
		// 1 for the name clash even with a key that is not the session key, so the name is checked
		// before the key.
		assertEquals(1, AccountManager.getInstance().addAccount(same, new byte[32]));
		same.setName("Other mail");
		// With a new name, the wrong key gives 3.
		assertEquals(3, AccountManager.getInstance().addAccount(same, new byte[32]));
		assertEquals(0, AccountManager.getInstance().addAccount(same, key()));
		same.setName("mail");
		// updateAccount applies the same case-blind name check against the other stored account.
		assertEquals(1, AccountManager.getInstance().updateAccount(same, key()));
		same.setName("Other mail");
		assertEquals(3, AccountManager.getInstance().updateAccount(same, new byte[32]));
		assertEquals(0, AccountManager.getInstance().updateAccount(same, key()));
	}
}
