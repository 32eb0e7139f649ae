/*
 * Checks that DemoContentInstaller.installAll copies each bundled demo asset into data/brivalix on
 * external storage, once the write permission is granted and the SDK is started. It compares each
 * installed file's length with the asset's. The table maps asset names to install paths, with the
 * scene files placed under cache/.
 */
package co.brivalix.storage;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;

import co.brivalix.Fixture;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DemoContentInstallerTest {
    /** With the storage permission every demo asset is installed, those under cache/ too. */
    @Test
    public void installAllCopiesEveryAsset() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Fixture.service();
        Fixture.start();
        DemoContentInstaller.installAll();
        File root = new File(Environment.getExternalStorageDirectory(), "data/brivalix");
        String[][] installed = {{"debug.mp4", "debug.mp4"}, {"localvast.xml", "localvast.xml"},
                {"F1.isf", "cache/F1.isf"}, {"TheaterScene.isf", "cache/TheaterScene.isf"}};
        for (String[] asset : installed) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset[0])) {
                // The test takes available() on a freshly opened asset stream as the asset's
                // length; a missing file has length 0 and fails, and the install path is the
                // failure message.
                assertEquals(asset[1], in.available(), new File(root, asset[1]).length());
            }
        }
    }
}
