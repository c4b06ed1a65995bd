/*
 * Drives crash reporting through LaunchActivity and MainActivity under Robolectric. The tests seed
 * files in CrashReport's folder and exit records in the shadow ActivityManager, then check whether
 * launch() shows the report dialog or starts the game. They read crash_prev.txt back and press the
 * dialog's buttons. Report state lives on disk and in the exit records, so a second launch in one
 * test shows whether a crash is reported only once. The tombstone tests build protobuf bytes with
 * proto and varint and check the text Tombstone.describe gives, for whole and cut-short input.
 */
package org.zalrotra.dobutsunomori;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2, 3 and 4: crash capture, the crash report on the next launch, native crash traces. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Crash files live in CrashReport's own folder, so these helpers touch exactly what
   * LaunchActivity and the crash handler see.
   */
  private final File dir = CrashReport.dataFolder(app);

  /**
   * Reads a whole file as UTF-8. A missing file throws, so each read also checks that the file
   * exists.
   */
  private String read(String name) throws Exception {
    return new String(Files.readAllBytes(new File(dir, name).toPath()), UTF_8);
  }

  private void write(String name, String text) throws Exception {
    Files.write(new File(dir, name).toPath(), text.getBytes(UTF_8));
  }

  /** Launches LaunchActivity; the report dialog it shows, or null when it started the game. */
  private AlertDialog launch() {
    // Clears earlier dialogs, so the result is null unless this launch showed one.
    ShadowAlertDialog.reset();
    Robolectric.buildActivity(LaunchActivity.class).setup();
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void exit(int reason, int status, long time, byte[] trace) {
    ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.ACTIVITY_SERVICE);
    // Adds one exit record for this app's process. A null trace gives a record with no trace
    // stream.
    shadowOf(am).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
        .setProcessName("org.zalrotra.dobutsunomori").setReason(reason).setStatus(status)
        .setTimestamp(time).setTraceInputStream(trace == null ? null : new ByteArrayInputStream(trace))
        .build());
  }

  @Test
  public void uncaughtExceptionWritesCrashTxtOnceAndHandsOn() throws Exception {
    // Clearing the private flag by reflection lets this launch install the handler again, even if
    // an earlier test in the same run already did.
    Field installed = CrashReport.class.getDeclaredField("sHandlerInstalled");
    installed.setAccessible(true);
    installed.set(null, false);
    Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
    AtomicInteger handedOn = new AtomicInteger();
    // A counting default handler is set before launch, so handedOn shows whether CrashReport
    // passes the throwable on to the handler it found.
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.incrementAndGet());
    try {
      assertNull(launch());
      Thread.UncaughtExceptionHandler ours = Thread.getDefaultUncaughtExceptionHandler();
      Robolectric.buildActivity(MainActivity.class).setup();
      // The same handler object after MainActivity starts shows the install happens once and is
      // not wrapped again.
      assertSame(ours, Thread.getDefaultUncaughtExceptionHandler());

      Thread game = new Thread(() -> { throw new IllegalStateException("boom"); }, "SDLThread");
      game.start();
      // The default handler runs on the dying thread before it ends, so join also waits for
      // crash.txt to be written.
      game.join();
      String crash = read("crash.txt");
      assertTrue(crash.startsWith("Java exception in thread SDLThread\n"));
      assertTrue(crash.contains("java.lang.IllegalStateException: boom\n\tat "));
      // Exactly one call, so after writing, the throwable is handed on to the previous handler
      // once.
      assertEquals(1, handedOn.get());
    } finally {
      Thread.setDefaultUncaughtExceptionHandler(before);
    }
  }

  @Test
  public void reportAfterCrashShowsOnceWithItsButtons() throws Exception {
    write("crash.txt", "Java exception in thread main\njava.lang.Error: x\n");
    StringBuilder log = new StringBuilder();
    // Fifty numbered lines. The report keeps the last 40, so it starts at log 11 and ends at log
    // 50.
    for (int i = 1; i <= 50; i++) log.append("log ").append(i).append('\n');
    write("log.txt", log.toString());

    AlertDialog dialog = launch();
    assertEquals("지난번 실행이 비정상 종료됐습니다", shadowOf(dialog).getTitle().toString());
    String report = read("crash_prev.txt");
    // The report opens with one header line: app version, Android release, the API level these
    // tests run at, maker, model and first ABI. Each file then follows under its own --- name ---
    // line.
    assertTrue(report.startsWith("version 1.0.0, Android " + Build.VERSION.RELEASE + " (API 35), "
        + Build.MANUFACTURER + " " + Build.MODEL + ", " + Build.SUPPORTED_ABIS[0] + "\n"
        + "--- crash.txt ---\nJava exception in thread main\njava.lang.Error: x\n--- log.txt ---\nlog 11\n"));
    assertTrue(report.endsWith("log 50\n"));
    // crash.txt is removed once copied into crash_prev.txt, which keeps the report from showing
    // twice.
    assertFalse(new File(dir, "crash.txt").exists());

    // The positive button copies the whole report and shows a toast, but leaves the dialog open.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(report, cm.getPrimaryClip().getItemAt(0).getText().toString());
    assertEquals("복사했습니다", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog.isShowing());

    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // Runs what the click posted before the started activity is read.
    ShadowLooper.idleMainLooper();
    Intent game = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());

    // Reported once: the next launch starts the game.
    assertNull(launch());
  }

  @Test
  public void closeFinishesAndLogAloneStartsTheGame() throws Exception {
    write("log.txt", "log only\n");
    assertNull(launch());
    Intent game = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), game.getComponent().getClassName());

    write("crash.txt", "x\n");
    // Reset by hand because this test needs the activity itself, which launch() does not return.
    ShadowAlertDialog.reset();
    LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    // The neutral button finishes LaunchActivity without starting the game.
    assertTrue(launch.isFinishing());
    assertNull(shadowOf(launch).getNextStartedActivity());
  }

  @Test
  public void exitRecordsAreReportedOnceNewestCrashFirst() throws Exception {
    StringBuilder anr = new StringBuilder();
    // A hundred-line ANR trace. The report cuts it so that anr 80 is the last line before the log
    // section.
    for (int i = 1; i <= 100; i++) anr.append("anr ").append(i).append('\n');
    exit(ApplicationExitInfo.REASON_CRASH, 0, 1000, "older java crash\n".getBytes(UTF_8));
    exit(ApplicationExitInfo.REASON_ANR, 0, 2000, anr.toString().getBytes(UTF_8));
    // Records at times 1000, 2000 and 3000: a Java crash, an ANR and a self-exit with status 0.
    // The report describes the ANR and leaves out the older crash's trace.
    exit(ApplicationExitInfo.REASON_EXIT_SELF, 0, 3000, null);
    assertNotNull(launch());
    String report = read("crash_prev.txt");
    assertTrue(report.contains("--- exit ANR, status 0, "));
    assertTrue(report.contains("\nanr 80\n--- log.txt ---\n"));
    assertFalse(report.contains("older java crash"));
    // All three were seen: none is reported again.
    assertNull(launch());

    // A self-exit with status 0 shows nothing. The same reason with status 3 is reported with its
    // reason name and status.
    exit(ApplicationExitInfo.REASON_EXIT_SELF, 0, 4000, null);
    assertNull(launch());
    exit(ApplicationExitInfo.REASON_EXIT_SELF, 3, 5000, null);
    assertNotNull(launch());
    assertTrue(read("crash_prev.txt").contains("--- exit EXIT_SELF, status 3, "));
  }

  /** Protobuf wire form of (field number, value) pairs: a Long, a String or a message's bytes. */
  private static byte[] proto(Object... fields) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < fields.length; i += 2) {
      int field = (Integer) fields[i];
      Object value = fields[i + 1];
      if (value instanceof Long) {
        // Wire type 0: the key is the field number shifted left three bits, then the value as a
        // varint. For example, field 5 gives key 0x28.
        varint(out, field << 3);
        varint(out, (Long) value);
      } else {
        byte[] bytes = value instanceof String ? ((String) value).getBytes(UTF_8) : (byte[]) value;
        // Wire type 2 for strings and nested messages: key, byte length, then the bytes. A nested
        // message is built by passing in the result of an inner proto call.
        varint(out, field << 3 | 2);
        varint(out, bytes.length);
        out.write(bytes, 0, bytes.length);
      }
    }
    return out.toByteArray();
  }

  private static void varint(ByteArrayOutputStream out, long v) {
    // Seven bits per byte, lowest first, with the high bit set on every byte but the last. For
    // example, 0x1a2b gives 0xab then 0x34. The unsigned shift lets a negative value end after ten
    // bytes.
    for (; (v & ~0x7FL) != 0; v >>>= 7) out.write((int) (v & 0x7F) | 0x80);
    out.write((int) v);
  }

  /** Shaped as the platform writes them: arch, build fingerprint and pid come first. */
  private static final byte[] TOMBSTONE = proto(
      1, 3L, 2, "vendor/device/device:15/AP3A/1:user/release-keys", 5, 4321L, 6, 4321L,
      10, proto(1, 11L, 2, "SIGSEGV", 3, 1L, 4, "SEGV_MAPERR", 8, 1L, 9, 0xdeadL),
      14, "assert failed", 15, proto(1, "null pointer dereference"),
      16, proto(1, 1L, 2, proto(1, 1L, 2, "main", 4, proto(1, 0x99L, 6, "libother.so"))),
      16, proto(1, 4321L, 2, proto(1, 4321L, 2, "SDLThread", 3, proto(1, "x0", 2, 5L),
          4, proto(1, 0x1a2bL, 4, "abort", 5, 12L, 6, "/apex/com.android.runtime/lib64/bionic/libc.so"),
          4, proto(1, 0x40L, 6, "/data/app/lib/arm64/libmain.so"))),
      18, proto(1, "main", 2, proto(1, "12-16 10:00:00.000", 4, 6L, 5, "game", 6, "fatal \n")));

  @Test
  public void nativeCrashIsReportedFromItsTombstone() throws Exception {
    // A native crash record with status 11, whose trace stream holds the tombstone bytes.
    exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 11, 1000, TOMBSTONE);
    assertNotNull(launch());
    assertTrue(read("crash_prev.txt").contains("--- exit CRASH_NATIVE, status 11, "));
    // Only thread 4321, the pid given in the tombstone, is printed, so main's frame in libother.so
    // is left out. Frames show the library's base name and offset, plus the symbol and its offset
    // when given. Logcat lines lose their trailing whitespace.
    assertTrue(read("crash_prev.txt").contains("\nsignal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0xdead\n"
        + "abort message: assert failed\n"
        + "cause: null pointer dereference\n"
        + "thread 4321 \"SDLThread\":\n"
        + "  #00 libc.so+0x1a2b (abort+12)\n"
        + "  #01 libmain.so+0x40\n"
        + "--- logcat (this process) ---\n"
        + "12-16 10:00:00.000 E/game: fatal\n"
        + "--- log.txt ---\n"));
  }

  @Test
  public void tombstoneCutShortOrMissingGivesNoException() {
    // Cut at 90 bytes, the signal part still decodes. A null input gives a text naming the
    // exception instead of throwing.
    byte[] cut = java.util.Arrays.copyOf(TOMBSTONE, 90);
    assertTrue(Tombstone.describe(cut).startsWith("signal 11 (SIGSEGV), code 1 (SEGV_MAPERR)"));
    assertTrue(Tombstone.describe(null).startsWith("(tombstone: java.lang.NullPointerException"));
  }
}
