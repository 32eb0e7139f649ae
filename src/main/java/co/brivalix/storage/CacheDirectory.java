/*
 * Picks, creates and stores one directory for cached files. Both init methods save the context and
 * resolve the directory, while the getters only read the stored File, so they return null or throw
 * a NullPointerException until an init has run. If WRITE_EXTERNAL_STORAGE is granted, the path is
 * /data/brivalix/ under shared external storage. Otherwise it is /brivalix/ under the app's
 * external cache directory.
 */
package co.brivalix.storage;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import co.brivalix.sdk.BrivalixSDK;

import com.unity3d.player.UnityPlayer;

import java.io.File;

public class CacheDirectory {
	private static File cacheDir;
	private static final String localSuffix = "/brivalix/";
	private static final String globalSuffix = "/data/brivalix/";
	private static Context appContext;
	
	private CacheDirectory(){}
	
	public static void initFromActivity()
	{
		// Uses the Activity that Unity currently holds as the context.
		appContext = UnityPlayer.currentActivity;
		cacheDir = resolveCacheDir(appContext);
	}
	
	public static void initFromContext(final Context context)
	{
		appContext = context;
		cacheDir = resolveCacheDir(context);
	}
	
	public static File getCacheDir()
	{
		return cacheDir;
		
	}
	private static File resolveCacheDir(Context context)
	{
		

		
		File result;
		if (CacheDirectory.hasWritePermission(context)) {
			//Has permissions
			BrivalixSDK.Log.info("Has R/W SD, using global cache");
			result = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+globalSuffix);
	    } else {
	    	BrivalixSDK.Log.info("Missing R/W SD, using local cache");
	        //Does Not Have permissions
	    	result = new File(context.getExternalCacheDir().getAbsolutePath()+localSuffix);
	    }
		  if(!result.exists())
		  {
			  result.mkdirs();
		  }
		BrivalixSDK.Log.info("Cache Dir:"+result.getAbsolutePath());
		return result;
	}
	
	public static String getCacheDirPath()
	{
		// File drops a trailing slash, so one is added back to let callers append file names
		// directly: /x/brivalix becomes /x/brivalix/.
		return cacheDir.getAbsolutePath() + "/";
	}
	

	private static boolean hasWritePermission(Context context)
	{
	    return context.checkCallingOrSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED;
	}
}
