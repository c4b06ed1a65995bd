package org.libsdl.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Stand-in for SDL2's Java glue, which is not part of this project: a plain Activity with only the
 * members the app uses. It loads no native library and runs no game; it only records the running
 * SDL activity so that the static calls the native side makes find it.
 */
public class SDLActivity extends Activity {

  /** The running SDL activity, or null when none is running. */
  private static SDLActivity sSingleton;

  /** The running SDL activity, or null when none is running. */
  public static Context getContext() {
    return sSingleton;
  }

  /** Names of the native libraries to load, in order; this stand-in loads none. */
  protected String[] getLibraries() {
    return new String[] {"SDL2", "main"};
  }

  /** Name of the native entry point; this stand-in calls none. */
  protected String getMainFunction() {
    return "SDL_main";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    sSingleton = this;
  }

  @Override
  protected void onDestroy() {
    if (sSingleton == this) sSingleton = null;
    super.onDestroy();
  }
}
