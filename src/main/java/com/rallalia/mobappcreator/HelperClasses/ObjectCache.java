/*
 * Stores and loads Java-serialized objects in app-private files named with a fixed prefix plus a
 * key, and deletes every such file in one pass.
 */
package com.rallalia.mobappcreator.HelperClasses;

import android.content.Context;

import com.rallalia.mobappcreator.MainConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectCache
{
	public void writeObject(Context context, String key, Object object) throws IOException {
		// MODE_PRIVATE replaces any earlier file, so key "menu" maps to objectcache_menu holding
		// only the latest object; a non-Serializable object makes writing throw.
		FileOutputStream fos = context.openFileOutput(OC_PREFIX+key, Context.MODE_PRIVATE);
		ObjectOutputStream oos = new ObjectOutputStream(fos);
		oos.writeObject(object);
		oos.close();
		fos.close();
	}

	public Object readObject(Context context, String key) throws IOException, ClassNotFoundException {
		// A key that was never written fails here with FileNotFoundException.
		FileInputStream fis = context.openFileInput(OC_PREFIX+key);
		ObjectInputStream ois = new ObjectInputStream(fis);
		Object object = ois.readObject();
		ois.close();
		return object;
	}
	
	public static final String OC_PREFIX = "objectcache_";
	
	public void clearObjectCache(Context context, MainConfig appState)
	{
		File f = context.getFilesDir();
		
		File file_list[] = f.listFiles();
		
		for (File f_obj : file_list)
		{
			// The prefix check limits deletion to cache files, leaving other files in the
			// directory.
			if (f_obj.getName().startsWith(OC_PREFIX))
			{
				f_obj.delete();
			}
		}
	}
}
