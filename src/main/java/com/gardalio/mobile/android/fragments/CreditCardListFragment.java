/*
 * Lists the saved cards and runs open and delete actions behind a PIN check. A tap or a confirmed
 * delete first stores the card in selectedCard, then asks PinSecurityManager for the PIN with a
 * request code. If the check returns true, the action runs at once; otherwise it runs only when
 * onActivityResult later gets RESULT_OK with that same code. The list adapter is rebuilt on each
 * resume and after each delete, so the rows always come from the store.
 */
package com.gardalio.mobile.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.CreditCardDetailActivity;
import com.gardalio.mobile.android.activity.CreditCardIntroActivity;
import com.gardalio.mobile.android.adapters.CardTypeAdapter;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.fragments.dialogs.BaseDialogFragment;
import com.gardalio.mobile.android.security.PinSecurityManager;
import com.gardalio.mobile.android.tablet.activity.CreditCardDetailTabletActivity;

/**
 * The cards tab: the saved cards ("alias - last four" with the brand icon, by alias) and an add
 * button. The card demo is shown once, the first time the tab is shown. Opening a card needs the
 * PIN and opens its form for editing; long-pressing offers to delete it, which needs the PIN too.
 */
public class CreditCardListFragment extends BaseTrackedFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Request codes tell onActivityResult which action to finish after the PIN screen: 21 opens
	 * the card, 22 deletes it.
	 */
	static final int OPEN_CARD_REQUEST = 21;
	static final int DELETE_CARD_REQUEST = 22;
	/**
	 * Dialog id that both shows the delete confirmation and identifies its answer in
	 * onDialogResult.
	 */
	static final int DELETE_CONFIRM_DLG = 3023;
	private static final int MENU_DELETE = 201;

	/** The card picked for opening or deleting, kept across the PIN screen. */
	private CreditCard2 selectedCard;

	public CreditCardListFragment() {
		// A retained instance keeps selectedCard across configuration changes, so a pending open
		// or delete still has its card when the result arrives.
		setRetainInstance(true);
	}

	@Override
	protected String getAnalyticsScreenName() {
		return "Credit Card List";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.credit_card_list, container, false);
		ListView list = (ListView) v.findViewById(R.id.list);
		list.setEmptyView(v.findViewById(android.R.id.empty));
		list.setOnItemClickListener(this);
		registerForContextMenu(list);
		v.findViewById(R.id.addCard).setOnClickListener(this);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilt on every resume, so cards added, edited or imported elsewhere show up.
		((ListView) getView().findViewById(R.id.list)).setAdapter(new CardTypeAdapter(getActivity().getApplicationContext(), R.layout.credit_card_list_item));

		// The flag is cleared before the demo starts, so it shows on only the first resume that
		// sees the flag set.
		if (WSApplication.getInstance().shouldShowCreditCardInstructions()) {
			WSApplication.getInstance().setShowCreditCardInstructions(false);
			startActivity(new Intent(getActivity(), CreditCardIntroActivity.class));
		}
	}

	private CardTypeAdapter getAdapter() {
		return (CardTypeAdapter) ((ListView) getView().findViewById(R.id.list)).getAdapter();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.addCard) {
			startActivity(new Intent(getActivity(), DeviceUtils.isTablet(getActivity()) ? CreditCardDetailTabletActivity.class : CreditCardDetailActivity.class));
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		selectedCard = getAdapter().getCard(position);
		// True means the PIN is already satisfied; false defers openCard to onActivityResult with
		// OPEN_CARD_REQUEST.
		if (PinSecurityManager.getInstance().checkPinForFragment(this, OPEN_CARD_REQUEST)) {
			openCard();
		}
	}

	private void openCard() {
		Intent i = new Intent(getActivity(), DeviceUtils.isTablet(getActivity()) ? CreditCardDetailTabletActivity.class : CreditCardDetailActivity.class);
		i.putExtra("selectedKey", selectedCard.getKey());
		startActivity(i);
	}

	private void deleteCard() {
		// The store call gets the PIN session data, and a new adapter then drops the removed card
		// from the list.
		CreditCardStore.getInstance().removeCard(selectedCard, PinSecurityManager.getInstance().getSessionData());
		((ListView) getView().findViewById(R.id.list)).setAdapter(new CardTypeAdapter(getActivity().getApplicationContext(), R.layout.credit_card_list_item));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result that is not RESULT_OK, or that comes with no selected card, does nothing;
		// unknown request codes are ignored too.
		if (resultCode == Activity.RESULT_OK && selectedCard != null) {
			if (requestCode == OPEN_CARD_REQUEST) {
				openCard();
			} else if (requestCode == DELETE_CARD_REQUEST) {
				deleteCard();
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group 200 marks this fragment's menu items, and onContextItemSelected checks for it.
		menu.add(200, MENU_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Items of other groups are left unhandled, so other handlers can take them.
		if (item.getGroupId() != 200) {
			return false;
		}
		// The pressed row's id is passed to getCard to find the card; the dialog message then
		// shows its alias.
		selectedCard = getAdapter().getCard((int) ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).id);
		BaseDialogFragment confirm = BaseDialogFragment.newInstance(getString(R.string.menu_delete),
				getString(R.string.dialog_delete_card_message, selectedCard.getAlias()),
				getString(R.string.dialog_yes), getString(R.string.dialog_no), DELETE_CONFIRM_DLG);
		confirm.showDialog(getSherlockActivity().getSupportFragmentManager(), DELETE_CONFIRM_DLG);
		return true;
	}

	@Override
	public void onDialogResult(int dialogId, Bundle extras) {
		// The delete goes through the same PIN pattern as opening: it runs now if the check
		// returns true, and otherwise after DELETE_CARD_REQUEST comes back as RESULT_OK.
		if (dialogId == DELETE_CONFIRM_DLG && selectedCard != null) {
			if (PinSecurityManager.getInstance().checkPinForFragment(this, DELETE_CARD_REQUEST)) {
				deleteCard();
			}
		}
	}

	/**
	 * The delete flow uses only onDialogResult, so these callbacks have nothing to do.
	 */
	@Override
	public void onDialogPositive(int dialogId, Bundle extras) {
	}

	@Override
	public void onDialogNegative(int dialogId, Bundle extras) {
	}

	@Override
	public void onDialogCancel(int dialogId, Bundle extras) {
	}
}
