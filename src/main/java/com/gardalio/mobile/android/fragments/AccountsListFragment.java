/*
 * Lists the user's stored accounts, with an optional partner-account header row, and opens,
 * re-records, renames, edits or deletes them. Row taps, the add button and the partner header
 * first run a JS update task behind a progress dialog, passing callback objects that hold this
 * fragment; openAccountAt, addAccount and selectFirstAccount hide that dialog. Each sensitive
 * action passes through checkSecurity with a request code, and onActivityResult resumes the same
 * action when that code returns OK. Financial and partner accounts fetch provider info through
 * DbIdLookup, answered in onResult. The playback flag, set beforehand, decides there whether the
 * stored login is replayed or recorded anew.
 */
package com.gardalio.mobile.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.action.ActionHandler;
import com.gardalio.mobile.android.adapters.AccountListAdapter;
import com.gardalio.mobile.android.activity.AbstractHomeActivity;
import com.gardalio.mobile.android.activity.BrowserActivity;
import com.gardalio.mobile.android.activity.SecureBrowserActivity;
import com.gardalio.mobile.android.activity.WSActivity;
import com.gardalio.mobile.android.activity.WSFragmentActivity;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.webservice.DbIdLookup;
import com.gardalio.mobile.android.webservice.ProviderInfo;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.IpChecker;
import com.gardalio.mobile.android.backup.IpLookupTask;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.backup.update.JsUpdateCallback;
import com.gardalio.mobile.android.backup.update.JsUpdateTask;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CategoryType;
import com.gardalio.mobile.android.fragments.dialogs.AccountCredentialsDialog;
import com.gardalio.mobile.android.fragments.dialogs.BaseDialogFragment;
import com.gardalio.mobile.android.fragments.dialogs.DialogHelper;
import com.gardalio.mobile.android.fragments.dialogs.EditAccountNameDialog;
import com.gardalio.mobile.android.fragments.dialogs.EditUrlDialog;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.pinpad.RecordingState;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.tracking.TrackingManager;
import com.gardalio.mobile.android.views.ExpandingTextView;

import java.util.Collections;
import java.util.List;

public abstract class AccountsListFragment extends BaseTrackedListFragment implements View.OnClickListener, ResultCallback<ApiResponse> {

	/**
	 * Static, so every instance shares it. When it is set, the next onResume reloads the list,
	 * partner row and hint, then clears it.
	 */
	public static boolean refreshNeeded = false;

	private View rootView;
	private AccountListAdapter adapter;
	/**
	 * Holds the name from the rename dialog until renameAccount applies it, which may only happen
	 * after a deferred PIN result. It is saved under "new_name" so it survives recreation.
	 */
	private String newName;
	private List<Account> partnerAccounts;
	/**
	 * True after openAccount (replay a stored login). False after startAccountBrowser or
	 * selectFirstAccount with no partner (record). onResult and checkIpAndOpen read it.
	 */
	private boolean playback = false;
	/**
	 * Target of the current action. It is set by a row tap, a context menu or the first partner
	 * account, and restored from its saved key in onActivityCreated.
	 */
	private Account selectedAccount;
	private String accountKey;
	private String loadingMessage;
	private View partnerHeader;
	/**
	 * Starts true and is set again whenever another activity is launched. updateHint clears it on
	 * collapse, so only a later empty-list check can expand the hint when the intro screen is off.
	 */
	private boolean hintPending = true;

	public AccountsListFragment() {
		super();
		// The instance and its fields are kept across configuration changes, while onCreateView
		// still rebuilds the views.
		setRetainInstance(true);
		Logger.log(getClass().getSimpleName() + " Created");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Cleared because setupViews below builds the adapter from a fresh load.
		refreshNeeded = false;
		rootView = inflater.inflate(getLayoutResId(), container, false);
		if (savedInstanceState != null) {
			newName = savedInstanceState.getString("new_name");
		}
		setupViews(rootView);
		return rootView;
	}

	@Override
	protected String getAnalyticsScreenName() {
		return "Accounts List";
	}

	protected int getLayoutResId() {
		return R.layout.accounts_activity;
	}

	protected void setupViews(View v) {
		ListView list = (ListView) v.findViewById(android.R.id.list);
		adapter = new AccountListAdapter(getSherlockActivity(), loadAccounts());
		registerForContextMenu(list);
		// Header views go in before list.setAdapter below. The partner header and the divider are
		// added as not selectable, so tapping the header reaches onClick, not onListItemClick.
		if (getListAdapter() == null && isPartnerAccountShown()) {
			
			partnerHeader = LayoutInflater.from(getSherlockActivity()).inflate(R.layout.partner_account_layout, list, false);
			list.addHeaderView(partnerHeader, null, false);
			list.addHeaderView(new View(getSherlockActivity(), null, 0, R.style.PreferenceItemDivider), null, false);
		}
		// Also fills partnerAccounts, which updateHint and selectFirstAccount read.
		updatePartnerRow();
		
		
		list.setAdapter(adapter);
		Button addAccount = (Button) v.findViewById(R.id.btn_add_account);
		addAccount.setOnClickListener(this);
	}

	protected boolean isPartnerAccountShown() {
		return WSApplication.getInstance().getResources().getBoolean(R.bool.show_partner_account);
	}

	protected void updateHint(){
		ExpandingTextView hintView = (ExpandingTextView) rootView.findViewById(R.id.expandingText);
		// Expands only when there are no regular and no partner accounts and either the intro
		// screen is due or an earlier call already collapsed. Example: empty list, intro off,
		// hintPending true: the first call collapses and sets hintPending false, and the next call
		// expands. partnerAccounts must be filled first, which setupViews does before onStart.
		if ((adapter.getCount() <= 0 && partnerAccounts.size() <= 0) && (WSApplication.getInstance().shouldDisplayIntroScreen() || !hintPending)) {
			hintView.expand();
		} else {
			hintView.collapse();
			hintPending = false;
		}
	}

	private void updatePartnerRow() {
		// Reloaded on every call. When the partner row is hidden, this assignment is all that
		// happens.
		partnerAccounts = AccountManager.getInstance().getPartnerAccounts();
		
		if (isPartnerAccountShown()) {
			partnerHeader.setOnClickListener(this);
			TextView name = (TextView) partnerHeader.findViewById(R.id.partner_account_name);
			if (partnerAccounts.size() == 0) {
				name.setTextColor(getResources().getColor(R.color.text_black));
				name.setText(R.string.partner_account_name);
			} else {
				// The header gets a context menu only once a partner account exists.
				registerForContextMenu(partnerHeader);
				name.setTextColor(getResources().getColor(R.color.partner_account_color));
				name.setText(R.string.partner_account_my_comcast_bill_pay);
			}
		}
	}

	private List<Account> loadAccounts() {
		List<Account> accounts = AccountManager.getInstance().getNonPartnerAccounts();
		if (accounts != null) {
			// Sorts the returned list in place. A null list is passed through unsorted.
			Collections.sort(accounts, new AccountComparator(this));
		}
		return accounts;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.btn_add_account:
				runJsUpdateTask(new AddAccountCallback(this));
				break;
			case R.id.partner_account_layout:
				if (!WSApplication.getInstance().isNetworkAvailable()) {
					WSApplication.getInstance().showNoInternetDialog(getSherlockActivity());
				} else {
					// When ActionHandler takes the click, no update task runs.
					if (!(ActionHandler.getInstance().shouldHandle((AbstractHomeActivity) getActivity()))){
						runJsUpdateTask(new AddPartnerAccountCallback(this));
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * With no partner account, clears the selection and lets the subclass show its empty state.
	 * Otherwise it opens the first partner account after PIN check 12, and if the check is
	 * deferred, onActivityResult code 12 opens it.
	 */
	final void selectFirstAccount(){
		if(partnerAccounts == null || partnerAccounts.size() == 0) {
			playback = false;
			selectedAccount = null;
			showNoAccounts();
		} else {
			DialogHelper.hideProgress(getSherlockActivity());
			selectedAccount = partnerAccounts.get(0);
			if (checkSecurity(12)) {
				openAccount();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		updateHint();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The credentials dialog (id 3005, from showAccountDialog) is closed once the application
		// timer has expired.
		if (((WSApplication) getSherlockActivity().getApplication()).timerExpired) {
			DialogHelper.dismissDialog(getSherlockActivity(), 3005);
		}
		if (refreshNeeded) {
			refreshNeeded = false;
			refreshAccounts();
			updatePartnerRow();
			updateHint();
		}
	}

	protected void addAccount(){
		DialogHelper.hideProgress(getSherlockActivity());
		Fragment frag =
			AccountTypeFragment.instantiate(getSherlockActivity(), AccountTypeFragment.class.getName());
		((WSFragmentActivity) getSherlockActivity()).replaceFragmentAnimated(this, frag, "ChooseAccountTypeFragment");
	}

	protected List<Account> getPartnerAccounts() {
		return partnerAccounts;
	}
	
	protected void setPlayback(boolean playback) {
		this.playback = playback;
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		if (!WSApplication.getInstance().isNetworkAvailable()) {
			WSApplication.getInstance().showNoInternetDialog(getSherlockActivity());
		} else {
			runJsUpdateTask(new OpenAccountCallback(this, position, l));
		}
	}

	void openAccountAt(int position, ListView l){
		DialogHelper.hideProgress(getSherlockActivity());
		// ListView positions count header rows, so they are shifted to an adapter index. With the
		// partner header and divider, 2 headers: tapped position 3 gives account 1.
		if (position >= l.getHeaderViewsCount()) {
			position -= l.getHeaderViewsCount();
		}
		selectedAccount = adapter.getAccount(position);
		if (checkSecurity(12)) {
			openAccount();
		}
	}

	private void openAccount() {
		// The last-used time is saved before secrets are decrypted with the same session data.
		selectedAccount.setTimeLastUsed(System.currentTimeMillis());
		AccountManager.getInstance().updateAccount(selectedAccount, PinSecurityManager.getInstance().getSessionData());
		selectedAccount.decryptSecrets(PinSecurityManager.getInstance().getSessionData());

		loadingMessage = "Loading " + selectedAccount.getName();
		accountKey = selectedAccount.getKey();
		playback = true;
		if (selectedAccount.getCategory() == CategoryType.FINANCIAL || selectedAccount.getCategory() == CategoryType.PARTNER) {
			// The lookup answer arrives in onResult with playback true, so it is replayed through
			// openAccountPage.
			DbIdLookup.lookupByDbId(Integer.toString(selectedAccount.getTypeCode()), getSherlockActivity(), this, "");
		} else {
			openAccountPage(null);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("new_name", newName);
		if (selectedAccount != null) {
			outState.putString("accountSelectedKey", selectedAccount.getKey());
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("accountSelectedKey")) {
				String key = savedInstanceState.getString("accountSelectedKey");
				selectedAccount = AccountManager.getInstance().getAccount(key);
			}
		}
	}

	public boolean checkSecurity(int code) {
		return PinSecurityManager.getInstance().checkPinForFragment(this, code);
	}

	/**
	 * Without provider info, the account's own URL is opened with no IP check. With it, signOnUri
	 * is used, and when goodIps is present, IpLookupTask resolves the URL on the background
	 * executor while a progress dialog shows. IpLookupCallback then receives url, ipRoot and
	 * result.
	 */
	private void openAccountPage(ProviderInfo result) {
		String url;
		String ipRoot = null;
		if (result == null) {
			TrackingManager.getInstance().trackOpenFinancialAccount(selectedAccount.getName());
			url = selectedAccount.getUrl().getValue();
		} else {
			TrackingManager.getInstance().trackOpenFinancialAccount("" + result.getDatabaseId());
			url = result.signOnUri;
			ipRoot = result.goodIps;
		}
		if (ipRoot != null) {
			try {
				DialogHelper.showProgress(getSherlockActivity(), "");
				IpLookupTask task = new IpLookupTask(new IpLookupCallback(this, url, ipRoot, result));
				task.executeOnExecutor(BackgroundTask.executor, new String[]{url});
			} catch (Exception e) {
				Logger.error("Error getting ip");
			}
		} else {
			checkIpAndOpen(url, ipRoot, result);
		}
	}

	final void checkIpAndOpen(String url, String ipRoot, final ProviderInfo result) {
		// Opens only when there is no IP root or the current IP matches it. Otherwise the type
		// code and current IP go to reportIpFailure.
		if (ipRoot == null || IpChecker.matches(ipRoot)) {
			Intent i;
			if (selectedAccount.getCategory().equals(CategoryType.FINANCIAL) ||
				selectedAccount.getCategory().equals(CategoryType.PARTNER)) {
				i = new Intent(getSherlockActivity(), SecureBrowserActivity.class);
				// Partner accounts are also marked FINANCIAL here. This extra is the enum itself,
				// whereas launchSecureBrowser puts category.getValue().
				i.putExtra("accountType", CategoryType.FINANCIAL);
			} else {
				i = new Intent(getSherlockActivity(), BrowserActivity.class);
				i.putExtra("accountType", CategoryType.OTHER);
			}

			i.putExtra("loading", loadingMessage);
			i.putExtra("webUrl", url);
			i.putExtra("account_key", accountKey);
			i.putExtra("account_data", result);
			if (playback) {
				i.putExtra("accountStatus", RecordingState.PLAYBACK.getValue());
			} else {
				i.putExtra("accountStatus", RecordingState.RECORDING.getValue());
			}
			launchIntent(i);
		} else {
			Logger.log("Check IP", "------IP check failed.");
			((WSActivity) getSherlockActivity()).reportIpFailure(Integer.toString(selectedAccount.getTypeCode()),
				IpChecker.getCurrentIp());
		}
	}

	protected void launchIntent(Intent i){
		// Set before every launch, so the first updateHint after returning collapses the hint
		// rather than expanding it.
		hintPending = true;
		startActivity(i);
	}

	protected void launchIntentForResult(Intent i, int code){
		hintPending = true;
		startActivityForResult(i, code);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// These codes are the ones passed to checkSecurity and launchIntentForResult. An OK
			// result runs the action the PIN check deferred.
			switch (requestCode) {
				case 12 :
					openAccount();
					break;
				case 11 :
					showAccountDialog();
					break;
				case 13 :
					deleteAccount();
					break;
				case 15 :
					startAccountBrowser(selectedAccount);
					break;
				case 16 :
					renameAccount();
					break;
				case 17 :
					showEditUrlDialog();
					break;
			}
		}
		// Code 17 is also the request code of every recording launch. The list and partner row are
		// reloaded whatever the result, as recording may have added or changed accounts.
		if (requestCode == 17) {
			refreshAccounts();
			updatePartnerRow();
		}
	}

	final void showAccountDialog() {
		AccountCredentialsDialog dialog = new AccountCredentialsDialog();
		Bundle bundle = new Bundle();
		bundle.putString("bundle_key_account_key", selectedAccount.getKey());
		bundle.putInt("dialogId", 3005);
		dialog.setArguments(bundle);
		dialog.showDialog(getSherlockActivity().getSupportFragmentManager(), 3005);
	}

	private void showEditNameDialog() {
		EditAccountNameDialog dialog = new EditAccountNameDialog();
		Bundle bundle = new Bundle();
		bundle.putString("bundle_key_account_key", selectedAccount.getKey());
		bundle.putInt("dialogId", 3004);
		dialog.setArguments(bundle);
		dialog.showDialog(getSherlockActivity().getSupportFragmentManager(), 3004);
	}

	final void showEditUrlDialog() {
		EditUrlDialog dialog = new EditUrlDialog();
		Bundle bundle = new Bundle();
		try {
			// The return value is unused. The dialog reads getUrl().getValue() below, and a
			// decryption error is only logged.
			selectedAccount.getUrl().decrypt(PinSecurityManager.getInstance().getSessionData(), String.class);
		} catch (Exception e) {
			Logger.error("Error getting url", e);
		}
		bundle.putString("current_url", selectedAccount.getUrl().getValue());
		bundle.putInt("dialogId", 3022);
		dialog.setArguments(bundle);
		dialog.showDialog(getSherlockActivity().getSupportFragmentManager(), 3022);
	}

	private void deleteAccount() {
		AccountManager.getInstance().removeAccount(selectedAccount, PinSecurityManager.getInstance().getSessionData());
		Logger.log("Deleting " + selectedAccount.getName());
		refreshAccounts();
	}

	private void refreshAccounts() {
		// Rebuilds the adapter from a fresh, sorted load. The partner row is not touched here.
		adapter.setAccounts(loadAccounts());
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// A long press on the header registered by itself adds nothing here. Inside the list, the
		// partner header row gets only update-login and view-credentials. Account rows also get
		// rename, delete and, unless financial, edit URL. The third argument orders them: rename
		// 0, edit URL 1, update 2, view 3, delete 4.
		if (v.getId() != R.id.partner_account_layout) {
			if (((AdapterView.AdapterContextMenuInfo) menuInfo).targetView.getId() != R.id.partner_account_layout) {
				menu.add(100, 101, 4, R.string.menu_delete);
				menu.add(100, 103, 0, R.string.menu_edit_account_name);
				int position = (int) ((AdapterView.AdapterContextMenuInfo) menuInfo).id;
				if (adapter.getAccount(position).getCategory() != CategoryType.FINANCIAL) {
					menu.add(100, 105, 1, R.string.menu_edit_login_url);
				}
			}
			menu.add(100, 102, 2, R.string.menu_update_account_login);
			menu.add(100, 104, 3, R.string.menu_view_creds);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		// Returning false for other groups lets the selection go on to other fragments.
		if (item.getGroupId() != 100) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (acmi.targetView.getId() != R.id.partner_account_layout) {
			int position = (int) acmi.id;
			selectedAccount = adapter.getAccount(position);
		} else {
			// The partner header row always acts on the first partner account.
			selectedAccount = partnerAccounts.get(0);
		}
		accountKey = selectedAccount.getKey();

		switch (item.getItemId()) {
			case 101 :
				// Deletion continues in onDialogResult with id 3002, then after PIN check 13.
				BaseDialogFragment confirmDialog =
					BaseDialogFragment.newInstance(getString(R.string.menu_delete), 
						getString(R.string.dialog_delete_account_message),
						getString(R.string.dialog_yes), 
						getString(R.string.dialog_no), 
						3002);
				confirmDialog.showDialog(getSherlockActivity().getSupportFragmentManager(), 3002);
				handled = true;
				break;
			case 104 :
				if (checkSecurity(11)) {
					// The dialog is shown 50 ms later from this thread's looper, after this menu
					// callback returns.
					Handler handler = new Handler();
					handler.postDelayed(new ShowCredentialsRunnable(this), 50);
				}
				handled = true;
				break;
			case 102 :
				if (checkSecurity(15)) {
					startAccountBrowser(selectedAccount);
				}
				handled = true;
				break;
			case 103 :
				showEditNameDialog();
				handled = true;
				break;
			case 105 :
				if (checkSecurity(17)) {
					Handler handler = new Handler();
					handler.postDelayed(new ShowEditUrlRunnable(this), 50);
				}
				handled = true;
				break;
		}
		if (!handled) {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Re-records an account's login with playback false. OTHER accounts and those with a type code
	 * of 255 or less use the stored URL directly. Others look up provider info, e.g. type code 300
	 * goes to DbIdLookup, and its answer reaches onResult's recording branch.
	 */
	private void startAccountBrowser(Account acc) {
		
		Intent i = null;
		
		if (acc.getCategory().equals(CategoryType.FINANCIAL) || acc.getCategory().equals(CategoryType.PARTNER)) {
			i = new Intent(getSherlockActivity(), SecureBrowserActivity.class);
		} else if (acc.getCategory().equals(CategoryType.OTHER)) {
			i = new Intent(getSherlockActivity(), BrowserActivity.class);
		}
		
		acc.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
		playback = false;
		if (acc.getCategory().equals(CategoryType.OTHER) || acc.getTypeCode() <= 255) {
			launchSecureBrowser(i, acc.getUrl().getValue(), acc.getCategory(), acc.getKey(), null);
		} else {
			DbIdLookup.lookupByDbId(Integer.toString(acc.getTypeCode()), getSherlockActivity(), this, "");
		}
	}

	@Override
	public void onResult(ApiResponse response) {
		
		
		if (response != null) {
			ProviderInfo result = response.getAs(ProviderInfo.class);
			if (result != null) {
				// Replay: a new Account built from the provider info replaces selectedAccount
				// before opening.
				if (playback) {
					selectedAccount = new Account(result);
					openAccountPage(result);
				} else {
					// The partner database id comes from a string resource. With no partner
					// account and nothing selected, a new partner login is recorded with a null
					// account key.
					if (Integer.parseInt(getString(R.string.partner_db_id)) == result.getDatabaseId() && partnerAccounts.size() == 0 && selectedAccount == null) {
						launchSecureBrowser(new Intent(getSherlockActivity(), SecureBrowserActivity.class), 
								result.signOnUri, CategoryType.PARTNER, null, result);
					} else if (selectedAccount != null && selectedAccount.getCategory() == CategoryType.PARTNER){
						launchSecureBrowser(new Intent(getSherlockActivity(), SecureBrowserActivity.class), 
								result.signOnUri, CategoryType.PARTNER, accountKey, result);
					
					}else {
						launchSecureBrowser(new Intent(getSherlockActivity(), SecureBrowserActivity.class), 
								result.signOnUri, CategoryType.FINANCIAL, accountKey, result);
					}
				}
			} else {
				
				
				
				
				// Replay without provider info: the account is downgraded to OTHER, saved, its
				// secrets decrypted again, and opened from its stored URL.
				if (playback) { 
					
					
					if(selectedAccount.getCategory() != CategoryType.OTHER){
						selectedAccount.setCategory(CategoryType.OTHER);
						AccountManager.getInstance().updateAccount(selectedAccount, PinSecurityManager.getInstance().getSessionData());
						selectedAccount.decryptSecrets(PinSecurityManager.getInstance().getSessionData());
					}
					openAccountPage(null);
				} else {
					// No provider info: the login is recorded again from the account's stored URL.
					// Without an account (a new partner login) there is nothing to record.
					if (selectedAccount == null) {
						DialogHelper.showAlert(getSherlockActivity(), getString(R.string.error_generic_title),
								getString(R.string.error_TN_site_fail), R.string.ok, 0, 0, 0, 2000);
					} else if (selectedAccount.getCategory() == CategoryType.PARTNER){
						launchSecureBrowser(new Intent(getSherlockActivity(), SecureBrowserActivity.class), 
								selectedAccount.getUrl().getValue(), CategoryType.PARTNER, accountKey, null);
					} else {
						launchSecureBrowser(new Intent(getSherlockActivity(), SecureBrowserActivity.class), 
								selectedAccount.getUrl().getValue(), CategoryType.FINANCIAL, accountKey, null);
					}
				}
			}
		} else {
			// A null response shows the no-internet dialog when offline, else a generic error.
			if (!WSApplication.getInstance().isNetworkAvailable()) {
				WSApplication.getInstance().showNoInternetDialog(getSherlockActivity());
			} else {
				WSApplication context = WSApplication.getInstance();
				DialogHelper.showAlert(
						getSherlockActivity(),
						context.getString(R.string.error_generic_title),
						context.getString(R.string.error_TN_site_fail),
						R.string.ok, 0, 0, 0,
						2000);
			}
		}
	}

	/**
	 * Every launch here records (RECORDING) and uses request code 17, so onActivityResult reloads
	 * the list when the browser returns. The caller's Intent picks the activity.
	 */
	private void launchSecureBrowser(Intent i, String url, final CategoryType category, String accountKey, ProviderInfo result) {
		i.putExtra("accountStatus", RecordingState.RECORDING.getValue());
		i.putExtra("loading", loadingMessage);
		i.putExtra("account_data", result);
		i.putExtra("webUrl", url);
		i.putExtra("account_key", accountKey);
		i.putExtra("accountType", category.getValue());
		launchIntentForResult(i, 17);
	}

	public abstract void showNoAccounts();

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		Animation anim;
		AbstractHomeActivity activity = ((AbstractHomeActivity) getSherlockActivity());
		// When home is not enabled, a zero-duration HolderAnimation replaces the transition.
		if (!activity.isHomeEnabled()) {
			anim = new HolderAnimation(this);
			anim.setDuration(0);
		} else {
			anim = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return anim;
	}

	private void renameAccount() {
		// Uses newName stored by onDialogResult or restored from the saved state.
		selectedAccount.setName(newName);
		AccountManager.getInstance().updateAccount(selectedAccount, PinSecurityManager.getInstance().getSessionData());
		refreshAccounts();
	}

	@Override
	public void onDialogResult(int dialogId, Bundle result) {
		// Delete needs PIN 13. A rename stores the name first, so a deferred PIN 16 can apply it
		// later. A URL edit saves without a check, because PIN 17 was checked before the dialog
		// opened.
		if (dialogId == 3002) {
			if (checkSecurity(13)) {
				deleteAccount();
			}
		} else if (dialogId == 3004) {
			newName = result.getString("new_name");
			if (PinSecurityManager.getInstance().checkPinForFragment(this, 16)) {
				renameAccount();
			}
		} else if (dialogId == 3022) {
			String url = result.getString("new_url");
			selectedAccount.setUrl(url);
			AccountManager.getInstance().updateAccount(selectedAccount, PinSecurityManager.getInstance().getSessionData());
			refreshAccounts();
		}
	}

	@Override
	public void onDialogNegative(int dialogId, Bundle result) {}
	
	@Override
	public void onDialogPositive(int dialogId, Bundle result) {}
	
	@Override
	public void onDialogCancel(int dialogId, Bundle result) {}

	private void runJsUpdateTask(JsUpdateCallback callback) {
		// The progress shown here is hidden by the method the callback reaches. The task runs on
		// the shared BackgroundTask executor.
		DialogHelper.showProgress(getSherlockActivity(), "");
		JsUpdateTask jsUpdateTask = new JsUpdateTask(callback);
		jsUpdateTask.executeOnExecutor(BackgroundTask.executor, new Void[0]);
	}	

}
