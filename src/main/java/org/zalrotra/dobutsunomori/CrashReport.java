/*
 * Records an uncaught Java exception to crash.txt and reports it, together with abnormal exits the
 * OS logged, on a later call to collect. The handler writes its trace synchronously and then hands
 * the exception on to whatever default handler existed before it. collect reads and deletes
 * crash.txt and, on API 30+, adds the newest unseen crash-like exit record. If either was found,
 * it prefixes a device header, appends the tail of log.txt and saves the result to crash_prev.txt.
 * The "last_exit_time" preference, shared across launches, keeps each exit record from being
 * reported twice.
 */
package org.zalrotra.dobutsunomori;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Builds the crash / diagnostics report shown by {@link LaunchActivity} on the next launch. Gathers
 * three sources:
 *
 * <ul>
 *   <li>{@code getExternalFilesDir()/crash.txt} – a UTF-8 exception trace, written synchronously by
 *       the uncaught-exception handler.
 *   <li>Android 11+ {@code ApplicationExitInfo} – the death reason and status the OS recorded for
 *       this app, plus its trace (native tombstone, ANR trace…).
 *   <li>the last lines of {@code log.txt}.
 * </ul>
 */
final class CrashReport {
  /**
   * Newest exit timestamp already scanned; records at or below it are skipped by lastExit.
   */
  private static final String PREF_LAST_EXIT = "last_exit_time";
  private static final String PREFS = "afe";

  /**
   * Per-process flag, read and set only inside the synchronized installHandler.
   */
  private static boolean sHandlerInstalled;

  private CrashReport() {}

  /**
   * Falls back to internal storage when getExternalFilesDir returns null, so the handler and
   * collect still resolve a folder.
   */
  static File dataFolder(Context c) {
    File f = c.getExternalFilesDir(null);
    return f != null ? f : c.getFilesDir();
  }

  /** Idempotent: installing twice would chain our handler onto itself. */
  static synchronized void installHandler(Context c) {
    if (sHandlerInstalled) return;
    sHandlerInstalled = true;
    // Captured before replacement so the earlier handler still runs after ours and the process
    // ends as it would without us.
    Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
    final File crash = new File(dataFolder(c), "crash.txt");
    Thread.setDefaultUncaughtExceptionHandler(
        new Thread.UncaughtExceptionHandler() {
          @Override
          public void uncaughtException(Thread t, Throwable e) {
            // FileOutputStream truncates, so only the most recent crash is kept.
            try (PrintWriter w =
                new PrintWriter(
                    new OutputStreamWriter(new FileOutputStream(crash), StandardCharsets.UTF_8))) {
              w.println("Java exception in thread " + t.getName());
              e.printStackTrace(w);
            } catch (Throwable ignored) {
            }
            // Delegation happens after the file is closed by try-with-resources, so the trace is
            // on disk before the earlier handler runs.
            if (previous != null) previous.uncaughtException(t, e);
          }
        });
  }

  /**
   * Assembles the report from the three sources above, deletes crash.txt after reading it, and
   * saves the assembled report to crash_prev.txt. Returns null when there is nothing worth a
   * dialog (previous run ended normally).
   */
  static String collect(Context c) {
    File dir = dataFolder(c);
    File crash = new File(dir, "crash.txt");
    StringBuilder sb = new StringBuilder();
    boolean interesting = false;

    // Deleting after reading means the same crash appears in only one report.
    if (crash.isFile()) {
      interesting = true;
      sb.append("--- crash.txt ---\n").append(readLines(crash, 200));
      //noinspection ResultOfMethodCallIgnored
      crash.delete();
    }
    // ApplicationExitInfo exists only from API 30 (R).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      String exit = lastExit(c);
      if (exit != null) {
        interesting = true;
        sb.append(exit);
      }
    }
    // A log.txt tail alone never produces a report; one of the two sources above must have
    // matched.
    if (!interesting) return null;

    // Stays "?" if the package lookup throws.
    String versionName = "?";
    try {
      versionName = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
    } catch (Exception ignored) {
    }
    // Yields a header such as "version 1.2, Android 14 (API 34), Maker Model, arm64-v8a" followed
    // by the sections.
    StringBuilder out =
        new StringBuilder()
            .append("version ")
            .append(versionName)
            .append(", Android ")
            .append(Build.VERSION.RELEASE)
            .append(" (API ")
            .append(Build.VERSION.SDK_INT)
            .append("), ")
            .append(Build.MANUFACTURER)
            .append(' ')
            .append(Build.MODEL)
            .append(", ")
            .append(Build.SUPPORTED_ABIS[0])
            .append('\n')
            .append(sb)
            .append("--- log.txt ---\n")
            .append(readLines(new File(dir, "log.txt"), 40));
    // Overwritten on each report; a write failure is ignored so the report is still returned.
    try (Writer w =
        new OutputStreamWriter(
            new FileOutputStream(new File(dir, "crash_prev.txt")), StandardCharsets.UTF_8)) {
      w.write(out.toString());
    } catch (Exception ignored) {
    }
    return out.toString();
  }

  /** Newest unseen abnormal exit since the last check, formatted for the dialog. */
  private static String lastExit(Context c) {
    ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
    SharedPreferences prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Defaults to 0, so on the first check every returned record counts as unseen.
    long seen = prefs.getLong(PREF_LAST_EXIT, 0);
    if (am == null) return null;

    List<ApplicationExitInfo> infos;
    try {
      // Asks for at most 8 records for all of this package's processes (pid 0).
      infos = am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 8);
    } catch (Exception e) {
      return null;
    }
    ApplicationExitInfo first = null;
    long high = seen;
    // Example: seen=100, records 300 (normal) then 200 (ANR) gives high=300 and first=the ANR,
    // since the newest crash-like record wins.
    for (ApplicationExitInfo info : infos) { // newest first
      if (info.getTimestamp() <= seen) continue;
      high = Math.max(high, info.getTimestamp());
      if (first == null && isCrash(info)) first = info;
    }
    // Consume everything seen (including normal exits) so they aren't re-scanned next launch.
    if (high != seen) prefs.edit().putLong(PREF_LAST_EXIT, high).apply();
    if (first == null) return null;

    StringBuilder sb =
        new StringBuilder()
            .append("--- exit ")
            .append(reasonName(first.getReason()))
            .append(", status ")
            .append(first.getStatus())
            .append(", ")
            .append(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .format(new Date(first.getTimestamp())))
            .append(", process ")
            .append(first.getProcessName())
            .append(" ---\n");
    if (first.getDescription() != null) {
      sb.append(first.getDescription()).append('\n');
    }
    try (InputStream in = first.getTraceInputStream()) {
      if (in != null) {
        // Reading stops near 8 MiB, so a huge trace cannot exhaust memory.
        byte[] trace = readAll(in, 8 * 1024 * 1024);
        // Native crash traces are binary and go to Tombstone.describe; other traces are treated as
        // UTF-8 text cut to 80 lines.
        if (first.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
          sb.append(Tombstone.describe(trace));
        } else {
          sb.append(firstLines(new String(trace, StandardCharsets.UTF_8), 80));
        }
      }
    } catch (Throwable t) {
      // A failing trace read still leaves the exit header and description in the report.
      sb.append("(trace: ").append(t).append(")\n");
    }
    return sb.toString();
  }

  private static boolean isCrash(ApplicationExitInfo info) {
    switch (info.getReason()) {
      case ApplicationExitInfo.REASON_CRASH:
      case ApplicationExitInfo.REASON_CRASH_NATIVE:
      case ApplicationExitInfo.REASON_ANR:
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
        return true;
      case ApplicationExitInfo.REASON_EXIT_SELF:
        // Self-exit with status 0 is treated as normal; any other status counts as a crash.
        return info.getStatus() != 0;
      default:
        return false;
    }
  }

  private static String reasonName(int reason) {
    switch (reason) {
      case ApplicationExitInfo.REASON_CRASH:
        return "CRASH (Java)";
      case ApplicationExitInfo.REASON_CRASH_NATIVE:
        return "CRASH_NATIVE";
      case ApplicationExitInfo.REASON_ANR:
        return "ANR";
      case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
        return "INITIALIZATION_FAILURE";
      case ApplicationExitInfo.REASON_EXIT_SELF:
        return "EXIT_SELF";
      default:
        return "reason " + reason;
    }
  }

  private static byte[] readAll(InputStream in, int cap) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    byte[] buf = new byte[16 * 1024];
    // The size check runs before each read, so the result can exceed cap by up to one 16 KiB
    // buffer; a read returning 0 also ends the loop.
    for (int n; bos.size() < cap && (n = in.read(buf)) > 0; ) bos.write(buf, 0, n);
    return bos.toByteArray();
  }

  private static String firstLines(String s, int maxLines) {
    StringBuilder sb = new StringBuilder();
    int pos = 0;
    // Example: "a\nb" gives "a\nb\n"; with "a\n", pos reaches the length after one line, so no
    // empty line is added.
    for (int line = 0; line < maxLines && pos < s.length(); line++) {
      int nl = s.indexOf('\n', pos);
      int end = nl < 0 ? s.length() : nl;
      sb.append(s, pos, end).append('\n');
      pos = end + 1;
    }
    return sb.toString();
  }

  static String readLines(File f, int maxLines) {
    ArrayDeque<String> lines = new ArrayDeque<>();
    StringBuilder sb = new StringBuilder();
    try (BufferedReader r =
        new BufferedReader(
            new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      for (String line; (line = r.readLine()) != null; ) {
        if (lines.size() == maxLines) lines.removeFirst();
        lines.addLast(line);
      }
    } catch (Exception e) {
      // A missing or unreadable file yields a one-line note instead of an exception, so the log
      // section always has content.
      return "(" + f.getName() + ": " + e.getMessage() + ")\n";
    }
    for (String line : lines) sb.append(line).append('\n');
    return sb.toString();
  }
}
