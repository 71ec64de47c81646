package com.gardalio.mobile.android.interfaces;

import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.database.DataObject;

import java.util.List;

/**
 * Keyed storage of DataObjects, one table per DataType.
 */
public interface DatabaseAccessInterface<T extends DataObject>
{
	<S extends DataObject> S getDataObject(DataType type, String key, Class<S> clazz);

	<S extends DataObject> List<S> getAllDataObjectsOfType(DataType type, Class<S> clazz);

	<S extends DataObject> List<S> getDataObjectsOfType(DataType type, Class<S> clazz, String selectionArgs);

	/**
	 * Adds the object under the key; false if the key is taken or the write fails.
	 */
	<S extends DataObject> boolean insertDataObject(DataType type, String key, S newObject);

	/**
	 * Replaces the object stored under the key; false if there is none.
	 */
	<S extends DataObject> boolean editDataObject(DataType type, String key, S editedObject);

	boolean removeDataObject(DataType type, String key);

	boolean removeAllDataObjectsOfType(DataType type);
}
