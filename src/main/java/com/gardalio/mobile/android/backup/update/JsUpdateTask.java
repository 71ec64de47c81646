/*
 * Runs the update off the UI thread and reduces it to one yes or no. doInBackground checks the
 * served version against the stored script, downloads only on a mismatch, and stores the result.
 * onPostExecute turns that answer into one of the callback's two calls. Any exception along the
 * way is logged and counts as a failure.
 */
package com.gardalio.mobile.android.backup.update;

import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.HttpRequester;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.database.JScriptData;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.webservice.ServiceClient;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.util.EntityUtils;

/**
 * Keeps the sign-on script current. The version check (partner_url_js_version_check) answers
 * {"Error":{"Code":0},"ResponseObject":"<version>"}; when the stored script (JScriptData under
 * JS_KEY) has another version or none, the script text is downloaded (partner_url_js_download, the
 * plain script as the body) and stored with the version as its name.
 */
public class JsUpdateTask extends BackgroundTask<Void, Void, Boolean>
{
	private final JsUpdateCallback callback;

	public JsUpdateTask(JsUpdateCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			String versionUrl = ServerConfig.getInstance().resolveUrl(R.string.partner_url_js_version_check, false);
			ApiResponse reply = new ServiceClient<ApiResponse>(versionUrl, ApiResponse.class).execute();
			// A missing reply, a missing error block or a non-zero code ends the update as failed
			// before the database is touched.
			if (reply == null || reply.getError() == null || reply.getError().getCode() != 0)
			{
				return false;
			}
			// A reply without a version throws here and counts as a failed update.
			String version = reply.getAs(String.class);
			DatabaseAccessObject dao = (DatabaseAccessObject) DatabaseAccessObject.getInstance();
			JScriptData stored = (JScriptData) dao.getDataObject(DataType.OTHER, DatabaseAccessObject.JS_KEY, JScriptData.class);
			// A matching version is enough only with a non-empty body. A stored record with no
			// script text is downloaded again even when the version is the same.
			if (stored != null && version.equals(stored.getName()) && stored.getBody() != null && stored.getBody().length() > 0)
			{
				return true;
			}

			String downloadUrl = ServerConfig.getInstance().resolveUrl(R.string.partner_url_js_download, false);
			HttpResponse response = new HttpRequester().get(downloadUrl);
			// Only a 200 answer that has a body counts. On anything else the stored script stays
			// as it was.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null)
			{
				return false;
			}
			String body = EntityUtils.toString(response.getEntity(), "UTF-8");
			// An empty download is refused, so it never replaces a stored script with nothing.
			if (body.length() == 0)
			{
				return false;
			}
			JScriptData script = new JScriptData();
			script.setName(version);
			script.setBody(body);
			// Inserts when nothing was stored under JS_KEY and edits the record otherwise. The
			// dao's answer becomes the task's result.
			return (stored == null) ? dao.insertDataObject(DataType.OTHER, DatabaseAccessObject.JS_KEY, script)
					: dao.editDataObject(DataType.OTHER, DatabaseAccessObject.JS_KEY, script);
		}
		catch (Exception e)
		{
			Logger.error("Sign-on script update failed", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean updated)
	{
		if (updated)
		{
			callback.onUpdateSucceeded();
		}
		else
		{
			callback.onUpdateFailed();
		}
	}
}
