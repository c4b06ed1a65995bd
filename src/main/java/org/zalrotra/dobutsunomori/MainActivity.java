package org.zalrotra.dobutsunomori;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import org.libsdl.app.SDLActivity;

/**
 * SDL2 activity. Besides loading the native libraries, it hosts two user-pick flows: an
 * OPEN_DOCUMENT_TREE folder grant for the game disc and a single-file OPEN_DOCUMENT pick for the
 * patch file.
 *
 * <p>The native side reads the results through the static methods below; sPickState tracks a pick
 * (0 none / 1 in flight / 2 granted / 3 cancelled/failed) so the native side can poll it.
 */
public class MainActivity extends SDLActivity {

  /**
   * Multicast lock for multiplayer, acquired in onCreate() from the application context and
   * released in onDestroy().
   */
  private static WifiManager.MulticastLock sMulticastLock;

  @Override
  protected String[] getLibraries() {
    // Loaded in array order, SDL2 first.
    return new String[] {"SDL2", "main"};
  }

  @Override
  protected String getMainFunction() {
    return "main";
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Crash capture before anything can throw; LaunchActivity collects it on the next launch.
    CrashReport.installHandler(this);
    super.onCreate(savedInstanceState);
    try {
      WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
      if (wm != null) {
        sMulticastLock = wm.createMulticastLock("afe-port multiplayer");
        // Not reference-counted: repeated acquire() calls do not stack and one release() frees it.
        sMulticastLock.setReferenceCounted(false);
        sMulticastLock.acquire();
      }
    } catch (Exception e) {
      // non-fatal
    }
    Updater.checkInBackground(this);
  }

  @Override
  protected void onDestroy() {
    // onCreate() acquires a new lock on every creation, so each one is released here.
    if (sMulticastLock != null) {
      sMulticastLock.release();
    }
    super.onDestroy();
  }

  /**
   * Must stay distinct from each other and from any code SDLActivity uses, since every other
   * result is passed to super.
   */
  private static final int REQUEST_DISC_FOLDER = 16742;
  private static final int REQUEST_PATCH_FILE = 16743;
  private static final String PREFS = "afe";
  private static final String PREF_DISC_FOLDER = "disc_folder";

  /** Picked patch file, or null when none is picked. */
  private static Uri sPatchFile;
  /**
   * volatile because it is written on the UI thread and polled from the native side through
   * pickState().
   */
  private static volatile int sPickState;

  /**
   * Launch the folder picker for the disc library. Returns 1 once the picker launch is posted,
   * 0 when there is no Activity context. Runs the launch on the UI thread.
   */
  public static int pickDiscFolder() {
    final Activity activity = (Activity) getContext();
    if (activity == null) {
      return 0;
    }
    // Set before posting so a poll right after returning sees 1, not a stale 2 or 3.
    sPickState = 1;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The persistable flag lets onActivityResult() take a lasting read grant.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        try {
          activity.startActivityForResult(i, REQUEST_DISC_FOLDER);
        } catch (ActivityNotFoundException e) {
          sPickState = 3;
        }
      }
    });
    return 1;
  }

  /** Launch the single-file picker for the patch file — as above (1 / 0). Accepts any file type. */
  public static int pickPatchFile() {
    final Activity activity = (Activity) getContext();
    if (activity == null) {
      return 0;
    }
    sPickState = 1;
    // Cleared up front, so openPatchFd() and patchFileName() report nothing until this pick
    // succeeds.
    sPatchFile = null;
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        try {
          activity.startActivityForResult(i, REQUEST_PATCH_FILE);
        } catch (ActivityNotFoundException e) {
          sPickState = 3;
        }
      }
    });
    return 1;
  }

  /** 0 = no pick in flight, 1 = picker open, 2 = granted, 3 = cancelled/failed. */
  public static int pickState() {
    return sPickState;
  }

  /** Raw fd for the picked patch file, or -1 when no patch was picked yet / opening it failed. */
  public static int openPatchFd() {
    Context c = getContext();
    if (c == null || sPatchFile == null) {
      return -1;
    }
    try {
      android.os.ParcelFileDescriptor pfd =
          c.getContentResolver().openFileDescriptor(sPatchFile, "r");
      // detachFd() hands ownership of the fd to the caller, who must close it.
      return (pfd != null) ? pfd.detachFd() : -1;
    } catch (Exception e) {
      return -1;
    }
  }

  /** Display name of the picked patch file. "" when nothing is picked or it is unknown. */
  public static String patchFileName() {
    Context c = getContext();
    if (c == null || sPatchFile == null) return "";
    try (android.database.Cursor cur = c.getContentResolver()
             .query(sPatchFile, new String[] {android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
      if (cur != null && cur.moveToFirst() && cur.getString(0) != null) return cur.getString(0);
    } catch (Exception ignored) {
    }
    return "";
  }

  /**
   * Relaunch the app in a fresh process via RestartActivity. Returns 1 once the relaunch was
   * issued, 0 when it could not start.
   */
  public static int restartApp() {
    Activity current = (Activity) getContext();
    if (current == null) {
      return 0;
    }
    Intent launch = new Intent(current, RestartActivity.class);
    // RestartActivity kills this pid before starting MainActivity again.
    launch.putExtra(RestartActivity.EXTRA_PID, android.os.Process.myPid());
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      current.startActivity(launch);
      return 1;
    } catch (ActivityNotFoundException e) {
      return 0;
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_PATCH_FILE) {
      // The patch Uri is held only in memory and gets no persistable grant, so a new process
      // starts with none picked.
      sPatchFile = (resultCode == Activity.RESULT_OK && data != null)
              ? data.getData()
              : null;
      // RESULT_OK without a Uri counts as failed.
      sPickState = (sPatchFile != null) ? 2 : 3;
      return;
    }
    if (requestCode != REQUEST_DISC_FOLDER) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    Uri tree = (resultCode == Activity.RESULT_OK && data != null) ? data.getData() : null;
    if (tree == null) {
      sPickState = 3;
      return;
    }
    try {
      getContentResolver().takePersistableUriPermission(
          tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    } catch (SecurityException e) {
      // the grant is then only valid until the process ends
    }
    // Saved even when the persistable grant failed; discFolder() parses it back.
    getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(PREF_DISC_FOLDER, tree.toString()).apply();
    sPickState = 2;
  }

  private static Uri discFolder() {
    Context c = getContext();
    if (c == null) {
      return null;
    }
    String uri = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .getString(PREF_DISC_FOLDER, null);
    return (uri != null) ? Uri.parse(uri) : null;
  }

  private static boolean isDiscImage(String name) {
    String l = name.toLowerCase(java.util.Locale.ROOT);
    // Case-insensitive, so "GAME.ISO" matches.
    return l.endsWith(".iso") || l.endsWith(".ciso") || l.endsWith(".gcm");
  }

  /**
   * Raw fd for the first disc image (*.iso/*.ciso/*.gcm) inside the granted folder. Returns -1
   * when there is no granted folder, no matching file, or the file cannot be opened.
   */
  public static int openDiscFd() {
    Context c = getContext();
    Uri tree = discFolder();
    if (c == null || tree == null) {
      return -1;
    }
    android.content.ContentResolver cr = c.getContentResolver();
    try {
      Uri children = android.provider.DocumentsContract.buildChildDocumentsUriUsingTree(
          tree, android.provider.DocumentsContract.getTreeDocumentId(tree));
      // Lists only direct children of the folder, in provider order; the first image that opens
      // wins, and one giving a null descriptor is skipped.
      try (android.database.Cursor cur = cr.query(children,
          new String[] {android.provider.DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        android.provider.DocumentsContract.Document.COLUMN_DISPLAY_NAME},
          null, null, null)) {
        if (cur == null) return -1;
        while (cur.moveToNext()) {
          String name = cur.getString(1);
          if (name == null || !isDiscImage(name)) continue;
          Uri doc = android.provider.DocumentsContract.buildDocumentUriUsingTree(
              tree, cur.getString(0));
          android.os.ParcelFileDescriptor pfd = cr.openFileDescriptor(doc, "r");
          if (pfd != null) {
            // Set only on success, so it keeps the last opened name when a later call fails.
            sDiscFileName = name;
            return pfd.detachFd();
          }
        }
      }
    } catch (Exception e) {
      // fall through: treat as no usable disc image
    }
    return -1;
  }

  /** Display name of the disc image opened by openDiscFd() ("" when none was opened). */
  private static String sDiscFileName = "";
  public static String discFileName() {
    return sDiscFileName;
  }

  /** Human-readable name of the granted disc folder ("" when none). */
  public static String discFolderName() {
    Uri tree = discFolder();
    if (tree == null) {
      return "";
    }
    try {
      String docId = android.provider.DocumentsContract.getTreeDocumentId(tree); // "primary:Games"
      int colon = docId.indexOf(':');
      // Keeps what follows the first colon: "primary:Games/GC" gives "Games/GC"; a root such as
      // "primary:" leaves it empty, so the whole id is returned.
      String path = (colon >= 0) ? docId.substring(colon + 1) : docId;
      return path.isEmpty() ? docId : path;
    } catch (Exception e) {
      return "";
    }
  }
}
