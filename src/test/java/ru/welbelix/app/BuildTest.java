/*
 * Checks that the merged manifest and resources reach the Robolectric app (versionName and a
 * drawable from R). Also checks that the WorkManager, notification-compat and coroutines libraries
 * are on the test classpath and can be used.
 */
package ru.welbelix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.pm.PackageInfo;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuildTest {
    @Test
    public void manifestAndResourcesReachTheApp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        assertEquals("0.3.34", info.versionName);
        assertNotNull(context.getDrawable(R.drawable.ic_stat_welbelix));
        // If a library were absent this line would throw a class-loading error before any
        // assertion runs.
        assertNotNull(new androidx.work.Configuration.Builder().build());
        assertNotNull(androidx.core.app.NotificationManagerCompat.from(context));
        assertNotNull(kotlinx.coroutines.Dispatchers.getIO());
    }
}
