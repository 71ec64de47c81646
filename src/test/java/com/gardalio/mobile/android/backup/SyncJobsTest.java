/*
 * Tests the sync job end to end against a desktop-style peer, and the backup XML both ends
 * exchange. Desktop reuses BackupTask's encrypt, decrypt, buildXml and parseXml, but it collects
 * each parsed site and card in its own lists instead of saving them. That lets it both write a
 * backup for the app and read back what the app wrote. The first test seeds the encrypted,
 * base64-encoded sync file and drives SyncActivity through PIN creation and entry. It then checks
 * the status text, the vault and the rewritten file, and reruns the sync with the right PIN and
 * with a wrong one. The second test checks field by field how one account and one card map through
 * buildXml and parseXml, while setUp empties the shared stores and the static dataChanged flag so
 * each test starts from an empty vault.
 */
package com.gardalio.mobile.android.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.TestSetup;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.SyncActivity;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.bizdata.FormElement;
import com.gardalio.mobile.android.bizdata.FormElements;
import com.gardalio.mobile.android.database.ConnectionRecord;
import com.gardalio.mobile.android.fragments.AccountListFragment;
import com.gardalio.mobile.android.fragments.SyncFragment;
import com.gardalio.mobile.android.security.PinFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Sync of the vault from the Home menu's screen, and the backup XML it exchanges. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {
	/**
	 * The same PIN encrypts the seeded backup and is created and entered in the app; the sync can
	 * open the file only with it, as the wrong-PIN step at the end shows.
	 */
	private static final String PIN = "2580";

	/** Reads and writes backups as the desktop end does. */
	static class Desktop extends BackupTask {
		/**
		 * Every site parseXml reports, in parse order; the tests read these instead of the vault.
		 */
		final List<Account> sites = new ArrayList<Account>();
		final List<CreditCard2> cards = new ArrayList<CreditCard2>();

		/**
		 * No context and an empty string are passed because only the crypto and XML methods are
		 * used; the object is not run as a task here.
		 */
		Desktop() {
			super(null, null, "");
		}

		@Override
		protected String doInBackground(Void... params) {
			return "";
		}

		@Override
		public void onSiteParsed(Account account) {
			// Records the site instead of storing it, so reading the app's backup leaves the vault
			// as the sync left it.
			sites.add(account);
		}

		@Override
		public void onCardParsed(CreditCard2 card) {
			cards.add(card);
		}
	}

	@Before
	public void setUp() {
		// Paired with PinFlow.after() in tearDown.
		PinFlow.before();
		WSApplication app = WSApplication.getInstance();
		// Marks the app activated with a connection record for the current time and the app's own
		// token GUID.
		app.setActivationInfo(new ConnectionRecord(new Date(), app.getTokenGuid(), "FastConnect"));
		// Both stores are process-wide singletons that keep entries between tests, so they are
		// emptied here.
		AccountManager.getInstance().clearAccounts();
		CreditCardStore.getInstance().removeAll();
		// Reset so that the assertTrue after the sync proves this sync set it.
		AccountListFragment.dataChanged = false;
	}

	@After
	public void tearDown() {
		PinFlow.after();
	}

	private static String site(String id, String name, String url) {
		// Values are spliced in without escaping, so callers pass XML-ready text, as the first
		// site's URL does with &amp;; each site carries one text and one password login element.
		return "<Site><DatabaseId>" + id + "</DatabaseId><Name>" + name + "</Name><Url>" + url + "</Url><Type>Other</Type><LoginPages><LoginPage><LoginElements>"
				+ "<LoginElement><InputType>text</InputType><Value>alice</Value><Path>//input[@id='user']</Path></LoginElement>"
				+ "<LoginElement><InputType>password</InputType><Value>s3cret</Value><Path>//input[@id='pw']</Path></LoginElement>"
				+ "</LoginElements></LoginPage></LoginPages></Site>";
	}

	private static String card(String name) {
		// The same address block fills both the billing and the shipping address.
		String address = "<StreetAddress1>1 Main St</StreetAddress1><StreetAddress2/><City>Springfield</City><State>IL</State><Zipcode>62701</Zipcode>";
		return "<Card><DisplayName>" + name + "</DisplayName><CardType>Visa</CardType><FirstName/><MiddleName/><LastName>Ann Lee</LastName>"
				+ "<CardNumber>4111111111111111</CardNumber><SecurityCode>123</SecurityCode><ExpiryMonth>7</ExpiryMonth><ExpiryYear>2031</ExpiryYear>"
				+ "<CardContacts><PhoneNumber/><Email/></CardContacts><BillingAddress><FirstName/><LastName/>" + address
				+ "</BillingAddress><ShippingAddress>" + address + "</ShippingAddress></Card>";
	}

	private static String text(SyncActivity a) {
		// The sync screen's status line, which the tests poll until it starts with "Sync finished"
		// or "Sync failed".
		return ((TextView) a.findViewById(R.id.sync_status)).getText().toString();
	}

	@Test
	public void syncImportsTheDesktopBackupAndWritesTheVaultBack() throws Exception {
		WSApplication app = WSApplication.getInstance();
		// The desktop end left its vault: a new site, one with a taken name, one without a name, and a card twice
		// (the second equals the first once it is in the vault).
		String xml = "<IDVaultBackupPhone><Version>1.0</Version><Sites>" + site("0", "Bank", "https://bank.example/?a=1&amp;b=2")
				+ site("0", "bank", "https://bank2.example/") + site("0", "", "https://noname.example/") + "</Sites><Cards>"
				+ card("Visa") + card("Visa") + "</Cards></IDVaultBackupPhone>";
		// The file the sync job reads and rewrites; it is seeded before the activity starts so the
		// first sync finds it.
		File file = SyncTask.getFile(app);
		FileOutputStream out = new FileOutputStream(file);
		// Encrypted under the PIN and then base64 encoded with DEFAULT flags, the same layering
		// the read-back below undoes in reverse order.
		out.write(Base64.encode(new Desktop().encrypt(xml, PIN.toCharArray()), Base64.DEFAULT));
		out.close();

		final SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
		// The PIN is created first and then entered, which is what lets the sync decrypt the file.
		PinFlow.createPin(sync, PIN);
		PinFlow.enterPin(sync, PIN);
		PinFlow.waitFor(() -> text(sync).startsWith("Sync finished"));
		// The first two arguments match the vault checks below: 3 entries kept (two sites and one
		// card) and 2 not kept (the nameless site and the repeated card).
		assertEquals(app.getString(R.string.sync_done, 3, 2, 0, 0), text(sync));
		assertTrue(AccountListFragment.dataChanged);
		List<String> names = new ArrayList<String>();
		for (Account a : AccountManager.getInstance().getAccounts())
			names.add(a.getName());
		// Natural order puts "Bank" before "bank 1" because uppercase sorts first, so the
		// comparison does not depend on vault order.
		names.sort(null);
		// The name check ignores case, so "bank" clashes with "Bank" and is saved as "bank 1".
		assertEquals(Arrays.asList("Bank", "bank 1"), names);
		assertEquals(1, CreditCardStore.getInstance().getCards().size());
		// The tracking event may arrive after the status text, so it is waited for separately.
		PinFlow.waitFor(() -> TestSetup.trackingEvents().toString().contains("SyncSucceeded"));

		// The vault went back to the file: the desktop end reads it with the PIN.
		Desktop desktop = new Desktop();
		// Base64 decode, decrypt with the PIN, then parse into the Desktop lists.
		desktop.parseXml(desktop.decrypt(Base64.decode(SyncTask.readFile(file), Base64.DEFAULT), PIN.toCharArray()));
		assertEquals(2, desktop.sites.size());
		// The order of the written sites is not assumed.
		Account bank = desktop.sites.get(0).getName().equals("Bank") ? desktop.sites.get(0) : desktop.sites.get(1);
		// The &amp; escape came back as a plain & after the app stored the URL and wrote it out
		// again.
		assertEquals("https://bank.example/?a=1&b=2", bank.getUrl().getValue());
		assertEquals("s3cret", new String(bank.getPassword().getValue()));
		assertEquals(1, desktop.cards.size());

		// A second sync reads the app's own entries back and adds nothing.
		sync.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, SyncFragment.newInstance(PIN.toCharArray()), "SyncFragment").commit();
		// Runs the replace now so the new fragment starts its sync.
		sync.getSupportFragmentManager().executePendingTransactions();
		PinFlow.waitFor(() -> text(sync).startsWith("Sync finished"));
		// 0 kept and 3 in the second argument, matching the two sites and one card the app wrote,
		// all of them already in the vault.
		assertEquals(app.getString(R.string.sync_done, 0, 3, 0, 0), text(sync));
		assertEquals(2, AccountManager.getInstance().getAccounts().size());
		assertEquals(1, CreditCardStore.getInstance().getCards().size());

		// A PIN the backup was not written with opens nothing and says so; the file stays.
		long length = file.length();
		sync.getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, SyncFragment.newInstance("1111".toCharArray()), "SyncFragment").commit();
		PinFlow.waitFor(() -> text(sync).startsWith("Sync failed"));
		assertEquals(app.getString(R.string.sync_failed, app.getString(R.string.sync_wrong_pin)), text(sync));
		assertEquals(length, file.length());
		assertEquals(2, AccountManager.getInstance().getAccounts().size());
	}

	@Test
	public void anAccountAndACardSurviveTheXmlRoundTrip() {
		FormElements page = new FormElements();
		// Each row is type, XPath and description; only the checkbox has a non-empty description.
		for (String[] e : new String[][] { { "email", "//input[@name='u']", "" }, { "password", "//input[@name='p']", "" },
				{ "checkbox", "//input[@name='keep']", "on" } }) {
			FormElement element = new FormElement();
			element.setType(e[0]);
			element.setPath(e[1]);
			element.setDescription(e[2]);
			page.addElement(element);
		}
		ArrayList<FormElements> pages = new ArrayList<FormElements>();
		pages.add(page);
		// Username and password go in as separate encrypted fields, not as element descriptions.
		Account account = new Account(300, "https://mail.example/in?x=1&y=2", "Mail", CategoryType.FINANCIAL, pages, "ann@mail.example".toCharArray(), "pw!".toCharArray());
		CreditCard2 card = new CreditCard2("Travel", "MasterCard", "Ann B Lee", "5500005555555559".toCharArray(), "987".toCharArray(), "03", "2030",
				"ann@mail.example", "555-0100", "Ann", "Lee", "1 Main St", "Apt 2", "Springfield", "IL", "62701", false, "Bo", "Lee", "2 Side St",
				"Unit 5", "Shelbyville", "OR", "97001");

		Desktop desktop = new Desktop();
		// Builds XML from the account and card and parses it straight back, with no encryption and
		// no vault involved.
		desktop.parseXml(desktop.buildXml(Arrays.asList(account), Arrays.asList(card)));

		Account a = desktop.sites.get(0);
		assertEquals(300, a.getTypeCode());
		assertEquals("Mail", a.getName());
		assertEquals(CategoryType.FINANCIAL, a.getCategory());
		assertEquals("https://mail.example/in?x=1&y=2", a.getUrl().getValue());
		assertEquals("ann@mail.example", new String(a.getUsername().getValue()));
		assertEquals("pw!", new String(a.getPassword().getValue()));
		List<FormElement> elements = a.getPages().get(0).getElements();
		assertEquals("//input[@name='p']", elements.get(1).getPath());
		// The credentials live only in the encrypted fields, not in the elements.
		assertNull(elements.get(0).getDescription());
		assertNull(elements.get(1).getDescription());
		assertEquals("on", elements.get(2).getDescription());

		CreditCard2 c = desktop.cards.get(0);
		// The three lists cover the card constructor's string arguments in order, skipping the
		// boolean; each getter is checked against the position whose value it returns after the
		// round trip.
		assertEquals(Arrays.asList("Travel", "MasterCard", "Ann B Lee", "5500005555555559", "987", "03", "2030"),
				Arrays.asList(c.getAlias(), c.getType(), c.getHolder(), new String(c.getNumber().getValue()), new String(c.getSecurityCode().getValue()), c.getExpiryMonth(), c.getExpiryYear()));
		assertEquals(Arrays.asList("ann@mail.example", "555-0100", "Ann", "Lee", "1 Main St", "Apt 2", "Springfield", "IL", "62701"),
				Arrays.asList(c.getMiddleInitial(), c.getSuffix(), c.getBankName(), c.getBillingCode(), c.getAddress(), c.getNickname(), c.getCity(), c.getState(), c.getZip()));
		assertEquals(Arrays.asList("Bo", "Lee", "2 Side St", "Unit 5", "Shelbyville", "OR", "97001"),
				Arrays.asList(c.getFirstName(), c.getLastName(), c.getCountry(), c.getStartDate(), c.getPhone(), c.getEmail(), c.getNotes()));
	}
}
