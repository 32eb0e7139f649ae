/*
 * Copies demo files bundled as APK assets into /data/brivalix/ on shared external storage, using
 * the context from BrivalixSDK.GetAppContext(). A target that already exists is skipped, so
 * repeated runs don't overwrite files. I/O errors are printed, and the loop moves on to the next
 * asset.
 */
package co.brivalix.storage;

import android.content.Context;
import android.os.Environment;

import co.brivalix.sdk.BrivalixSDK;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public final class DemoContentInstaller {
	/**
	 * Resolved once when the class loads, not on each install.
	 */
	private static final String cacheRoot = Environment.getExternalStorageDirectory()+"/data/brivalix/";
	
	private static final int bufferSize = 0x200;
	/**
	 * Keys are APK asset names and values are paths relative to cacheRoot. copyAsset makes the
	 * target's folder, such as "cache/", where it is missing.
	 */
	private static final Map<String,String> demoAssets = new HashMap<String,String>();
	static {
		demoAssets.put("debug.mp4","debug.mp4");
		demoAssets.put("localvast.xml","localvast.xml");
		demoAssets.put("F1.isf","cache/F1.isf");
		demoAssets.put("TheaterScene.isf","cache/TheaterScene.isf");
	}
	
	private static Context appContext;
	
	private DemoContentInstaller() {}
	
	public static void installAll()
	{

		appContext = BrivalixSDK.GetAppContext();
		BrivalixSDK.Log.info("Installing demo content");
		
		// HashMap iteration order is unspecified, so the assets may be copied in any order.
		for(String in : DemoContentInstaller.demoAssets.keySet())
		{
			String out = DemoContentInstaller.demoAssets.get(in);
			DemoContentInstaller.copyAsset(appContext, in, out);
		}
		BrivalixSDK.Log.info("Demo install complete");
	}
	
	private static void copyAsset(Context context, String assetName, String cacheAssetName)
	{
		// For F1.isf, this gives cacheRoot followed by cache/F1.isf.
		String targetPath = cacheRoot + cacheAssetName;
		BrivalixSDK.Log.debug(String.format("Installing %s to %s", assetName, targetPath));
		File targetFile = new File(targetPath);
	    if (!targetFile.exists()) {
			targetFile.getParentFile().mkdirs();
			// try-with-resources closes both streams on success and on error.
			try (InputStream is = context.getAssets().open(assetName);
					FileOutputStream fos = new FileOutputStream(targetFile)) {
				byte[] buffer = new byte[bufferSize];
				int len = 0;
				// read returns -1 only at end of stream; a 0-byte read writes nothing and the loop
				// continues.
				while ((len = is.read(buffer)) >= 0)
				{
					fos.write(buffer, 0, len);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

	    }
	}
}
