package com.gardalio.mobile.android.tablet.fragments;

class AccountAction implements PendingAction
{
	private String label;
	private boolean enabled;
	final AccountOwner owner;
	private String token;

	public AccountAction(AccountOwner owner, String label, boolean enabled, String token)
	{
		this.owner = owner;
		this.label = label;
		this.enabled = enabled;
		this.token = token;
	}

	@Override
	public void execute()
	{
		// Handles the action first, then removes it from the owner's pending actions.
		owner.handleAccountAction(label, enabled, token);
		owner.removePendingAction(this);
	}

}
