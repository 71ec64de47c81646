package com.gardalio.mobile.android.backup;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.bizdata.Account;
import com.gardalio.mobile.android.bizdata.AccountManager;
import com.gardalio.mobile.android.bizdata.CreditCard2;
import com.gardalio.mobile.android.bizdata.CreditCardStore;
import com.gardalio.mobile.android.interfaces.ResultListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Syncs the vault with the desktop vault through one file in the app's files area, the backup
 * encrypted with the PIN and written as Base64 text. What the other end left there is imported,
 * then the whole vault is written back for the other end to read.
 * The result counts: added, entries saved (a taken name gets a numeric suffix); skipped, entries
 * the parser passes over (partner sites, entries without id, name or address) and entries equal to
 * one already in the vault; updated, always 0 as a sync never overwrites; failed, entries the vault
 * refused.
 */
public class SyncTask extends BackupTask
{
	public static final String FILE_NAME = "vault-sync.bak";

	private final char[] password;
	private int parsed = 0;
	private int added = 0;
	private int failed = 0;

	public SyncTask(Activity activity, ResultListener listener, char[] password)
	{
		super(activity, listener, getFile(activity).getPath());
		this.password = password;
	}

	public static File getFile(Context context)
	{
		return new File(context.getFilesDir(), FILE_NAME);
	}

	@Override
	protected String doInBackground(Void... params)
	{
		publishProgress("ProgressStart");
		File file = new File(getData());
		int skipped = 0;
		try
		{
			if (file.exists())
			{
				String xml = decrypt(Base64.decode(readFile(file), Base64.DEFAULT), password);
				if ((xml == null) || !xml.trim().startsWith("<"))
				{
					return fail(R.string.sync_wrong_pin);
				}
				parseXml(xml);
				skipped = count(xml, "<Site>") + count(xml, "<Card>") - parsed;
			}
			String xml = buildXml(AccountManager.getInstance().getAccounts(), CreditCardStore.getInstance().getCards());
			byte[] encrypted = (xml == null) ? null : encrypt(xml, password);
			if (encrypted == null)
			{
				return fail(R.string.sync_write_failed);
			}
			FileOutputStream out = new FileOutputStream(file);
			try
			{
				out.write(Base64.encode(encrypted, Base64.DEFAULT));
			}
			finally
			{
				out.close();
			}
		}
		catch (IOException e)
		{
			return fail(R.string.sync_write_failed);
		}
		publishProgress("ProgressStop");
		return added + ":" + skipped + ":0:" + failed;
	}

	@Override
	public void onSiteParsed(Account account)
	{
		if (AccountManager.getInstance().getAccounts().contains(account))
			return;
		parsed++;
		int before = AccountManager.getInstance().getAccounts().size();
		saveUniqueSite(account);
		count(AccountManager.getInstance().getAccounts().size() > before);
	}

	@Override
	public void onCardParsed(CreditCard2 card)
	{
		if (CreditCardStore.getInstance().getCards().contains(card))
			return;
		parsed++;
		int before = CreditCardStore.getInstance().getCards().size();
		saveUniqueCard(card);
		count(CreditCardStore.getInstance().getCards().size() > before);
	}

	private void count(boolean saved)
	{
		if (saved)
			added++;
		else
			failed++;
	}

	/**
	 * Reports the failure through the progress channel; the empty result then reports nothing more.
	 */
	private String fail(int messageRes)
	{
		publishProgress("ProgressStop");
		publishProgress(getActivity().getString(messageRes));
		return "";
	}

	private static int count(String text, String tag)
	{
		return text.split(tag, -1).length - 1;
	}

	static byte[] readFile(File file) throws IOException
	{
		FileInputStream in = new FileInputStream(file);
		byte[] data = new byte[0];
		byte[] buffer = new byte[4096];
		try
		{
			for (int n; (n = in.read(buffer)) > 0;)
			{
				data = appendBytes(data, buffer, n);
			}
		}
		finally
		{
			in.close();
		}
		return data;
	}
}
