/*
 * Checks that the launcher entry resolves to LaunchActivity and that, with no crash files, it goes
 * straight on to MainActivity and finishes. MainActivity then holds its multicast lock and leaves
 * no crash.txt once update_check has ended. UpdaterTest also uses await.
 */
package org.zalrotra.dobutsunomori;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.wifi.WifiManager;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1 and 5: the launcher starts LaunchActivity, which starts the game. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

  /** Waits for the app's threads of that name to end, then runs what they posted. */
  static void await(String thread) throws InterruptedException {
    // Threads are matched by name among the live ones, so one that has already ended is simply
    // skipped. Each join gives up after 20 seconds.
    for (Thread t : Thread.getAllStackTraces().keySet()) {
      if (t.getName().equals(thread)) t.join(20000);
    }
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void launcherStartsGameAfterNormalRun() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    Intent main = new Intent(Intent.ACTION_MAIN)
        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    ResolveInfo entry = app.getPackageManager().resolveActivity(main, 0);
    // The launcher entry is LaunchActivity, not the game.
    assertEquals(LaunchActivity.class.getName(), entry.activityInfo.name);

    LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, main).setup().get();
    Intent started = shadowOf(launch).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    assertTrue(launch.isFinishing());

    Robolectric.buildActivity(MainActivity.class, started).setup();
    // The lock is a private static, read by reflection.
    Field lock = MainActivity.class.getDeclaredField("sMulticastLock");
    lock.setAccessible(true);
    assertTrue(((WifiManager.MulticastLock) lock.get(null)).isHeld());
    await("update_check");
    assertFalse(new File(CrashReport.dataFolder(app), "crash.txt").exists());
  }
}
