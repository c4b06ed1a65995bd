package org.zalrotra.dobutsunomori;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Relaunch handoff: kills the process given in {@link #EXTRA_PID}, starts MainActivity in a
 * cleared task, then exits this process.
 */
public class RestartActivity extends Activity {

  static final String EXTRA_PID = "pid";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Kill the old game process first.
    int pid = getIntent().getIntExtra(EXTRA_PID, -1);
    // A missing extra reads as -1, so nothing is killed.
    if (pid > 0) android.os.Process.killProcess(pid);
    Intent launch = new Intent(this, MainActivity.class);
    launch.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(launch);
    finish();
    // Ends this process once the new launch has been requested.
    Runtime.getRuntime().exit(0);
  }
}
