/*
 * Persists Serializable objects with Java serialization to app-private files named by key, using
 * the application instance as context. Save and load failures are only logged, so callers see
 * nothing on save and null on load.
 */
package com.valtavo.app.config;

import android.content.Context;

import timber.log.Timber;

import com.valtavo.app.VpnApplication;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.concurrent.Callable;

public class ObjectStore {

	
	public static <T extends Serializable> void saveObject(T object,String key) {
		try{
			Timber.d("saveSerializableSync %s", key);
			// MODE_PRIVATE replaces any existing file with this key; try-with-resources closes
			// both streams.
			try (FileOutputStream fos = VpnApplication.getInstance().openFileOutput(key, Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos)) {
				os.writeObject(object);
			}
		}catch(Exception e){
			Timber.e("saveSerializableSync failed for "+key);
		}
	}
	public static <T extends Serializable> void saveObjectAsync(final T data,final String key)
	{
		// Runs the same synchronous save on a bolts background thread; nothing orders two async
		// saves to one key.
		bolts.Task.callInBackground(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				saveObject(data, key);
				return null;
			}
		});
	}
	@SuppressWarnings("unchecked")
	public static <T extends Serializable> T loadObject(String key)
	{
		T res=null;
		try
		{
			Timber.d("readSerializable %s",key);
			try (FileInputStream fis = VpnApplication.getInstance().openFileInput(key);
					ObjectInputStream is = new ObjectInputStream(fis)) {
				// The cast is unchecked: a stored object of another type surfaces as
				// ClassCastException at the caller.
				res= (T)is.readObject();
			}
		}catch(Exception e){
			// A missing file or an incompatible class ends here, leaving res null.
			Timber.e("readSerializable failed for "+key);
		}
		return res;
	}
	public static void deleteObject(Context c,String key)
	{
		// Uses the given context, unlike save and load, which use the application instance.
		c.deleteFile(key);
	}
}
