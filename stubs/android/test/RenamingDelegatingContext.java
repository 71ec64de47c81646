// Stand-in for android.test.RenamingDelegatingContext (the Android test library, not in the SDK 35
// jar): a Context that puts a prefix before the names of the databases and files it opens.
package android.test;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * databaseList and fileList pass straight to the wrapped context in this stub, unlike the Android
 * test library class, which lists only the names it opened with the prefix.
 */
public class RenamingDelegatingContext extends ContextWrapper
{
	private final String filePrefix;

	public RenamingDelegatingContext(Context context, String filePrefix)
	{
		super(context);
		this.filePrefix = filePrefix;
	}


	private String renamed(String name)
	{
		return filePrefix + name;
	}

	@Override
	public File getDatabasePath(String name)
	{
		return super.getDatabasePath(renamed(name));
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory)
	{
		return super.openOrCreateDatabase(renamed(name), mode, factory);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler)
	{
		return super.openOrCreateDatabase(renamed(name), mode, factory, errorHandler);
	}

	@Override
	public boolean deleteDatabase(String name)
	{
		return super.deleteDatabase(renamed(name));
	}

	@Override
	public FileInputStream openFileInput(String name) throws FileNotFoundException
	{
		return super.openFileInput(renamed(name));
	}

	@Override
	public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException
	{
		return super.openFileOutput(renamed(name), mode);
	}

	@Override
	public File getFileStreamPath(String name)
	{
		return super.getFileStreamPath(renamed(name));
	}

	@Override
	public boolean deleteFile(String name)
	{
		return super.deleteFile(renamed(name));
	}
}
