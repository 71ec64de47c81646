package com.gardalio.mobile.android.fragments.dialogs;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.CreditCard2;

/** Asks for another name for a card whose name is already used; reports it as "new_name". */
public class RenameCardDialog extends EditFieldDialog
{
	private CreditCard2 card;

	public void setCard(CreditCard2 card)
	{
		this.card = card;
	}

	@Override
	protected int getTitleId()
	{
		return R.string.cc_rename_title;
	}

	@Override
	protected String getResultKey()
	{
		return "new_name";
	}

	@Override
	protected String getInitialText()
	{
		return card == null ? null : card.getAlias();
	}
}
