package com.gardalio.mobile.android.backup;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Favicons of account domains: one file per domain in the application's favicon directory. A
 * domain without a file shows the plain placeholder; its icon is fetched in the background once
 * per run of the app and shown when it arrives.
 */
public class FileHelper
{
	/** Domains whose icon was already asked for, so each is fetched once. */
	private static final Set<String> requested = Collections.synchronizedSet(new HashSet<String>());

	private final Handler handler = new Handler(Looper.getMainLooper());

	public FileHelper()
	{
	}

	/**
	 * The favicon file of a domain; null without a domain.
	 */
	public static File getDomainFile(String domain)
	{
		if (domain == null || domain.length() == 0)
		{
			return null;
		}
		return new File(WSApplication.getInstance().getFaviconDir(), domain);
	}

	public void loadImage(final String domain, final ImageView view)
	{
		view.setTag(domain);
		Bitmap icon = readIcon(getDomainFile(domain));
		if (icon != null)
		{
			view.setImageBitmap(icon);
			return;
		}
		view.setImageResource(R.drawable.favicon_default);
		if (domain != null && requested.add(domain))
		{
			BackgroundTask.executor.execute(new Runnable()
			{
				@Override
				public void run()
				{
					final Bitmap fetched = fetch(domain);
					if (fetched != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The row may show another account by now.
								if (domain.equals(view.getTag()))
								{
									view.setImageBitmap(fetched);
								}
							}
						});
					}
				}
			});
		}
	}

	private static Bitmap readIcon(File file)
	{
		if (file == null || !file.exists() || file.length() == 0)
		{
			return null;
		}
		return BitmapFactory.decodeFile(file.getPath());
	}

	/**
	 * Downloads http://domain/favicon.ico into the domain's file; null when there is none or it is
	 * not an image.
	 */
	private static Bitmap fetch(String domain)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL("http://" + domain + "/favicon.ico").openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			try
			{
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				{
					return null;
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0;)
				{
					out.write(buffer, 0, n);
				}
				in.close();
				byte[] bytes = out.toByteArray();
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				if (bitmap != null)
				{
					FileOutputStream file = new FileOutputStream(getDomainFile(domain));
					file.write(bytes);
					file.close();
				}
				return bitmap;
			}
			finally
			{
				connection.disconnect();
			}
		}
		catch (Exception e)
		{
			Logger.log("No favicon for " + domain);
			return null;
		}
	}
}
