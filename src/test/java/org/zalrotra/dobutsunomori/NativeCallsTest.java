/*
 * Calls MainActivity's static JNI entry points the way native code would, with MainActivity
 * running and a documents provider registered as test.documents in place of the system's storage.
 * Pickers are answered with ShadowActivity.receiveResult once the main looper has run what the
 * call posted. Returned fds are read back through /proc/self/fd, and since each provider file
 * holds its own document id, the content shows which document was opened. The pick calls return 1
 * while an activity can start the picker and 0 once it is destroyed. pickState reads 2 after a
 * result and 3 after a cancel. restartApp is followed into RestartActivity, with System.exit
 * caught as an exception.
 */
package org.zalrotra.dobutsunomori;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Permission;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowParcelFileDescriptor;
import org.robolectric.shadows.ShadowProcess;

/** Jobs 6 to 9: the calls the native game makes through JNI, made here as it would. */
@RunWith(RobolectricTestRunner.class)
public class NativeCallsTest {

  /**
   * The host's part: Robolectric's SDK can't detach an fd, so the fd is handed over as is. Set for
   * all tests in robolectric.properties.
   */
  @Implements(ParcelFileDescriptor.class)
  public static class DetachableFd extends ShadowParcelFileDescriptor {
    @Implementation
    protected int detachFd() {
      // Hands back the descriptor's own fd number, so readFd can read it under /proc/self/fd.
      return getFd();
    }
  }

  /**
   * Used both to register Storage and to build every document and tree URI, so the two must match.
   */
  private static final String AUTHORITY = "test.documents";

  /** Stands in for the system's storage: a folder "primary:Games" and its files. */
  public static class Storage extends ContentProvider {
    /**
     * Child names of the picked folder. The field is static, so each test sets it before the call
     * that lists children, and it keeps that value afterwards.
     */
    static String[] names = {};

    @Override
    public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
      MatrixCursor cursor = new MatrixCursor(projection);
      // MatrixCursor rows must have as many values as the projection has columns. So children
      // queries must ask for two columns, document id and name, and any other query for one.
      if (uri.getPath().endsWith("/children")) {
        for (String name : names) cursor.addRow(new Object[] {"primary:Games/" + name, name});
      } else {
        // For a document or tree URI, the last segment is the document id, for example
        // primary:Games.
        cursor.addRow(new Object[] {uri.getLastPathSegment()});
      }
      return cursor;
    }

    /** Each file holds its own document id. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      try {
        // A fresh temp file in the cache folder, opened read-only, so each open gets its own
        // descriptor.
        File file = File.createTempFile("doc", null, getContext().getCacheDir());
        Files.write(file.toPath(), uri.getLastPathSegment().getBytes(UTF_8));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
      } catch (java.io.IOException e) {
        // openFile may only throw FileNotFoundException, so the IOException's text is carried over
        // in one.
        throw new FileNotFoundException(e.toString());
      }
    }

    /**
     * Only query and openFile are reached. These members just fill out ContentProvider's abstract
     * methods.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private ActivityController<MainActivity> game;
  private ShadowActivity shadow;

  @Before
  public void startGame() {
    // Registered before MainActivity is built, so the game's resolver finds test.documents.
    Robolectric.buildContentProvider(Storage.class).create(AUTHORITY);
    game = Robolectric.buildActivity(MainActivity.class).setup();
    shadow = shadowOf(game.get());
  }

  private static String readFd(int fd) throws Exception {
    // The fd stays open, since these tests only need its content.
    return new String(Files.readAllBytes(Paths.get("/proc/self/fd/" + fd)), UTF_8);
  }

  private Intent pickFolder(String treeDocumentId) {
    // The native call returns 1 and pickState reads 1 while the picker is pending. The picker
    // Intent exists only after the main looper runs what the call posted.
    assertEquals(1, MainActivity.pickDiscFolder());
    assertEquals(1, MainActivity.pickState());
    ShadowLooper.idleMainLooper();
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, treeDocumentId);
    // A null id answers RESULT_CANCELED with no data. Any other id answers RESULT_OK with its tree
    // URI.
    shadow.receiveResult(picker, treeDocumentId == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
        treeDocumentId == null ? null : new Intent().setData(tree));
    return picker;
  }

  @Test
  public void discFolderIsPickedGrantedAndSaved() {
    // No folder has been picked yet.
    assertEquals("", MainActivity.discFolderName());
    Intent picker = pickFolder("primary:Games/GC");
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
    // Both flags are needed, so that the returned tree can be read and its grant kept across
    // restarts.
    int grant = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
    assertEquals(grant, picker.getFlags() & grant);
    // After an OK result, the grant is persisted and the tree URI is saved under disc_folder in
    // the afe preferences.
    assertEquals(2, MainActivity.pickState());
    Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:Games/GC");
    assertEquals(tree, game.get().getContentResolver().getPersistedUriPermissions().get(0).getUri());
    assertEquals(tree.toString(), game.get().getSharedPreferences("afe", Context.MODE_PRIVATE)
        .getString("disc_folder", null));
    // The volume prefix is dropped from the shown name: primary:Games/GC becomes Games/GC.
    assertEquals("Games/GC", MainActivity.discFolderName());
  }

  @Test
  public void discFolderCancelRootAndNoActivity() {
    pickFolder(null);
    // A cancel leaves pickState at 3.
    assertEquals(3, MainActivity.pickState());
    pickFolder("primary:");
    // A volume root has nothing after the prefix, so its id is shown whole.
    assertEquals("primary:", MainActivity.discFolderName());

    game.pause().stop().destroy();
    // Once the activity is destroyed, each native call returns 0 because nothing can start the
    // picker or the restart.
    assertEquals(0, MainActivity.pickDiscFolder());
    assertEquals(0, MainActivity.pickPatchFile());
    assertEquals(0, MainActivity.restartApp());
  }

  @Test
  public void discImageIsTheFirstImageInTheFolder() throws Exception {
    // With no folder picked, there is no disc.
    assertEquals(-1, MainActivity.openDiscFd());
    pickFolder("primary:Games");
    // The match ignores case and takes the first image in listing order. Here readme.txt and
    // save.iso.bak do not end in an image extension, and other.gcm does but comes after Game.CISO.
    Storage.names = new String[] {"readme.txt", "save.iso.bak", "Game.CISO", "other.gcm"};
    int fd = MainActivity.openDiscFd();
    assertEquals("primary:Games/Game.CISO", readFd(fd));
    assertEquals("Game.CISO", MainActivity.discFileName());

    Storage.names = new String[] {"GAME.ISO"};
    assertEquals("primary:Games/GAME.ISO", readFd(MainActivity.openDiscFd()));
    Storage.names = new String[] {"b.GCM"};
    assertEquals("primary:Games/b.GCM", readFd(MainActivity.openDiscFd()));
    Storage.names = new String[] {"readme.txt"};
    // A folder with no image gives -1.
    assertEquals(-1, MainActivity.openDiscFd());
  }

  @Test
  public void patchFileIsPickedAndOpened() throws Exception {
    assertEquals(1, MainActivity.pickPatchFile());
    ShadowLooper.idleMainLooper();
    Intent picker = shadow.getNextStartedActivityForResult().intent;
    // An openable document of any type: the patch picker does not filter by MIME type.
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
    assertEquals("*/*", picker.getType());
    Uri patch = DocumentsContract.buildDocumentUri(AUTHORITY, "patch.xdelta");
    shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(patch));
    assertEquals(2, MainActivity.pickState());
    // The fd and the name both come from the picked document, whose id is patch.xdelta.
    assertEquals("patch.xdelta", readFd(MainActivity.openPatchFd()));
    assertEquals("patch.xdelta", MainActivity.patchFileName());

    MainActivity.pickPatchFile();
    ShadowLooper.idleMainLooper();
    shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // A cancelled second pick clears the earlier patch: no fd and an empty name.
    assertEquals(3, MainActivity.pickState());
    assertEquals(-1, MainActivity.openPatchFd());
    assertEquals("", MainActivity.patchFileName());
  }

  @Test
  public void restartKillsTheGameAndStartsItAgain() throws Exception {
    ShadowProcess.setPid(4242);
    // 1 means RestartActivity was started, carrying the current pid, 4242, as the pid extra.
    assertEquals(1, MainActivity.restartApp());
    Intent restart = shadow.getNextStartedActivity();
    assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
    assertEquals(4242, restart.getIntExtra("pid", -1));
    Context app = RuntimeEnvironment.getApplication();
    // RestartActivity is declared in a process of its own, apart from the game's.
    assertNotEquals(app.getApplicationInfo().processName, app.getPackageManager()
        .getActivityInfo(restart.getComponent(), 0).processName);

    // RestartActivity's process gets another pid, so wasKilled(4242) shows the kill used the pid
    // from the Intent.
    ShadowProcess.setPid(7);
    SecurityManager none = System.getSecurityManager();
    // Allows every permission but turns System.exit into a SecurityException, so the exit ends
    // create() instead of the test JVM.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission p) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    ActivityController<RestartActivity> controller = Robolectric.buildActivity(RestartActivity.class, restart);
    try {
      controller.create();
      fail("the process did not exit");
    } catch (SecurityException e) {
      // The process exits with status 0.
      assertEquals("exit 0", e.getMessage());
    } finally {
      System.setSecurityManager(none);
    }
    // Exit ended create(), so the kill, the finish and the new start all came before it.
    assertTrue(ShadowProcess.wasKilled(4242));
    assertTrue(controller.get().isFinishing());
    Intent again = shadowOf(controller.get()).getNextStartedActivity();
    assertEquals(new ComponentName(app, MainActivity.class), again.getComponent());
    int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
    // The game starts again in a new, cleared task.
    assertEquals(flags, again.getFlags() & flags);
  }
}
