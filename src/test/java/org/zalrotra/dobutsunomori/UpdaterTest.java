/*
 * Exercises Updater's release lookup, offer dialog, download, install hand-off and UpdateProvider
 * against a local HttpServer whose answers are queued per path. Before each test, the server gets
 * a fixed random APK, its SHA-256 sums file and a release list, and a plain Activity is built to
 * host dialogs. Updater's private static steps are called by name through call. Downloads run on
 * the update_download thread; tests wait with LaunchTest.await, then check the latest dialog, the
 * started Intent and the staged files. The started and hold latches pause the APK body partway so
 * a cancel can land while bytes are in flight.
 */
package org.zalrotra.dobutsunomori;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Jobs 10 to 12: the update check, download and provider. Behind the signature gate, which no
 * build here passes, the steps are called by reflection; releases come from a server on this
 * machine that every https URL is routed to.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {

  /**
   * The asset name that both the sums file and the release list must carry.
   */
  private static final String APK = "afe-port-v1.2.0-Android.apk";

  static {
    // The factory routes https to the local server on the updates.port property, keeping the URL's
    // path and query. Other protocols get null and use the default handlers. The property is read
    // at each connection, so a port set in @Before still applies. The JVM accepts only one factory
    // and throws an Error on a second, hence the catch.
    try {
      URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
        @Override
        protected URLConnection openConnection(URL u) throws IOException {
          return new URL("http", "127.0.0.1", Integer.getInteger("updates.port"), u.getFile()).openConnection();
        }
      });
    } catch (Error alreadySetByAnotherSandbox) {
      // that factory reads the same port setting
    }
  }

  /** Answers for each path, in turn; the last one stays. */
  private final Map<String, ArrayDeque<Object[]>> answers = new ConcurrentHashMap<>();
  /**
   * Request count per path, used to show how many times a failed request was retried.
   */
  private final Map<String, Integer> requests = new ConcurrentHashMap<>();
  /**
   * Larger than the 70,000 bytes a held response sends first.
   */
  private final byte[] apk = new byte[300_000];
  private HttpServer server;
  private String base;
  /**
   * Both stay null, and the server sends bodies whole, unless the cancel test sets them.
   */
  private CountDownLatch started, hold;
  private final Application app = RuntimeEnvironment.getApplication();
  private Activity activity;

  private void answer(String path, int status, byte[] body) {
    // Appends to the path's queue, so answers added later come after the ones already there.
    answers.computeIfAbsent(path, p -> new ArrayDeque<>()).add(new Object[] {status, body});
  }

  @Before
  public void startServer() throws Exception {
    // Seed 7 gives the same APK bytes on every run.
    new Random(7).nextBytes(apk);
    // Port 0 lets the system choose a free port.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      requests.merge(path, 1, Integer::sum);
      ArrayDeque<Object[]> queue = answers.get(path);
      // Unknown paths get 404. A queue is polled while it holds more than one answer, then its
      // last answer repeats, so 503 then 200 gives 503, 200, 200.
      Object[] next = queue == null ? new Object[] {404, new byte[0]}
          : queue.size() > 1 ? queue.poll() : queue.peek();
      byte[] body = (byte[]) next[1];
      // To HttpServer, -1 means no body and any other length is sent as the exact size.
      exchange.sendResponseHeaders((Integer) next[0], body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // A held APK response sends its first 70,000 bytes, signals started, then waits up to ten
        // seconds for hold before sending the rest.
        if (hold != null && path.equals("/app.apk")) {
          out.write(body, 0, 70_000);
          out.flush();
          started.countDown();
          hold.await(10, TimeUnit.SECONDS);
          out.write(body, 70_000, body.length - 70_000);
        } else {
          out.write(body);
        }
      } catch (InterruptedException | IOException e) {
        // the client went away
      }
    });
    server.start();
    // Read by the https handler installed in the static block.
    System.setProperty("updates.port", String.valueOf(server.getAddress().getPort()));
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // A sums line in sha256sum's text form: hex digest from Updater's own hex, two spaces, then
    // the name.
    String sums = call("hex", MessageDigest.getInstance("SHA-256").digest(apk)) + "  " + APK + "\n";
    answer("/SHA256SUMS.txt", 200, sums.getBytes(UTF_8));
    answer("/app.apk", 200, apk);
    releases(apk.length);
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void stopServer() throws Exception {
    // Releases a response still held mid-body, so its server thread ends before the server stops.
    if (hold != null) hold.countDown();
    server.stop(0);
    // A cancel stays set in this process until the next download starts.
    Field cancel = Updater.class.getDeclaredField("sCancel");
    cancel.setAccessible(true);
    cancel.set(null, false);
  }

  private static String asset(String name, String url, long size) {
    return "{\"name\":\"" + name + "\",\"browser_download_url\":\"" + url + "\",\"size\":" + size + "}";
  }

  private void releases(long apkSize) {
    // Each APK asset uses the given size, so a size that differs from the real APK makes the
    // download fail its size check.
    String apkAsset = asset(APK, base + "/app.apk", apkSize);
    // The list runs newest first. newestRelease from 1.0.0 returns v1.2.0, passing over the newer
    // draft and v1.3.0, which has no APK asset.
    String json = "[{\"tag_name\":\"v9.0.0\",\"draft\":true,\"assets\":[" + apkAsset + "]},"
        + "{\"tag_name\":\"v1.3.0\",\"assets\":[" + asset("source.zip", base + "/s.zip", 1) + "]},"
        + "{\"tag_name\":\"v1.2.0-beta1\",\"assets\":[" + apkAsset + "]},"
        + "{\"tag_name\":\"v1.2.0\",\"assets\":[" + asset("SHA256SUMS.txt", base + "/SHA256SUMS.txt", 99)
        + "," + apkAsset + "]},"
        + "{\"tag_name\":\"v1.1.0\",\"assets\":[" + apkAsset + "]}]";
    // Drops the earlier list so the new one is the only answer.
    answers.remove("/repos/example-dev/afe-port/releases");
    answer("/repos/example-dev/afe-port/releases", 200, json.getBytes(UTF_8));
  }

  /** Calls one of Updater's steps, the ones that follow the signature gate. */
  private static Object call(String name, Object... args) throws Exception {
    // Takes the first declared method with that name and argument count; overloads with the same
    // count are not told apart. An InvocationTargetException is unwrapped, so tests see the
    // exception Updater threw.
    for (Method m : Updater.class.getDeclaredMethods()) {
      if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
      m.setAccessible(true);
      try {
        return m.invoke(null, args);
      } catch (InvocationTargetException e) {
        throw (Exception) e.getCause();
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static Object field(Object release, String name) throws Exception {
    // Reads a private field of the release object Updater returned.
    Field f = release.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(release);
  }

  private byte[] read(InputStream in) throws IOException {
    // Closes the stream even when reading fails.
    try (InputStream stream = in) {
      return stream.readAllBytes();
    }
  }

  @Test
  public void unsignedBuildChecksNothing() throws Exception {
    Robolectric.buildActivity(MainActivity.class).setup();
    LaunchTest.await("update_check");
    // With no signed build, MainActivity's update check sends no request and offers nothing.
    assertTrue(requests.isEmpty());
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
  }

  @Test
  public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
    // Starting from 1.0.0, the chosen release is v1.2.0, with the URL of its sums asset.
    Object release = call("newestRelease", "1.0.0");
    assertEquals("v1.2.0", field(release, "tag"));
    assertEquals(base + "/SHA256SUMS.txt", field(release, "sumsUrl"));

    call("offer", activity, release, "1.0.0");
    AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("새 버전 v1.2.0", shadowOf(offer).getTitle().toString());
    // Accepting the offer starts the download and shows a progress dialog titled with the tag.
    offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("v1.2.0 내려받기", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    LaunchTest.await("update_download");

    // Once the download ends, the app starts a VIEW Intent for the provider URI, with the package
    // MIME type and read permission. The provider serves exactly the downloaded bytes.
    Intent install = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    assertEquals(UpdateProvider.uri(app), install.getData());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    assertArrayEquals(apk, read(app.getContentResolver().openInputStream(install.getData())));
  }

  @Test
  public void releaseRulesAndSettings() throws Exception {
    // Nothing is newer than 1.2.0, so there is no release.
    assertNull(call("newestRelease", "1.2.0"));
    // A leading v is ignored and up to four numbers are compared, so a fifth number changes
    // nothing. A -beta1 suffix ranks below the plain version, and a name with no number ranks
    // below any numbered one.
    assertEquals(0, Updater.compareVersions("v1.2.0", "1.2.0"));
    assertTrue(Updater.compareVersions("1.2.3.5", "1.2.3.4") > 0);
    assertEquals(0, Updater.compareVersions("1.2.3.4.9", "1.2.3.4"));
    assertTrue(Updater.compareVersions("1.2.0-beta1", "1.2.0") < 0);
    assertTrue(Updater.compareVersions("nightly", "0.0.1") < 0);
    assertTrue(Updater.compareVersions("0.0.1", "nightly") > 0);

    call("offer", activity, call("newestRelease", "1.0.0"), "1.0.0");
    // The neutral button records the offered tag under update_skip.
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("v1.2.0", app.getSharedPreferences("afe", Context.MODE_PRIVATE).getString("update_skip", null));

    // Before settings.ini is written in this test, auto update is on.
    assertEquals(true, call("autoUpdateOn", app));
    File ini = new File(CrashReport.dataFolder(app), "settings.ini");
    // Spaces around the = are allowed and other keys are ignored, so auto_update = 0 turns it off.
    Files.write(ini.toPath(), "volume=3\nauto_update = 0\n".getBytes(UTF_8));
    assertEquals(false, call("autoUpdateOn", app));
    Files.write(ini.toPath(), "auto_update=1\n".getBytes(UTF_8));
    assertEquals(true, call("autoUpdateOn", app));
  }

  private void assertFailed() {
    // A failed download shows the retry dialog, starts no install and leaves no .part file behind.
    AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("업데이트하지 못했습니다", shadowOf(failed).getTitle().toString());
    assertEquals("다시 시도", failed.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertFalse(new File(Updater.apkFile(app).getPath() + ".part").exists());
  }

  @Test
  public void wrongSizeOrSumInstallsNothing() throws Exception {
    // The release claims one byte more than the APK has, so the size check fails.
    releases(apk.length + 1);
    call("download", activity, call("newestRelease", "1.0.0"));
    LaunchTest.await("update_download");
    assertFailed();

    releases(apk.length);
    // Both of sha256sum's forms are read.
    for (String sums : new String[] {"0".repeat(64) + " *" + APK, "0".repeat(64) + "  " + APK}) {
      answers.remove("/SHA256SUMS.txt");
      // other.apk comes first, so the sum has to be found by file name. Its digest does not match
      // the APK, so both forms end in the failure dialog.
      answer("/SHA256SUMS.txt", 200, ("other.apk\n" + sums + "\n").getBytes(UTF_8));
      call("download", activity, call("newestRelease", "1.0.0"));
      LaunchTest.await("update_download");
      assertFailed();
    }
    // No failed download leaves an APK staged.
    assertFalse(Updater.apkFile(app).exists());
  }

  @Test
  public void serverErrorsAreRetriedButNotFound() throws Exception {
    // addFirst puts one error ahead of each 200. 503 and 429 are each retried once, giving two
    // requests per path, and the install still starts.
    answers.get("/SHA256SUMS.txt").addFirst(new Object[] {503, new byte[0]});
    answers.get("/app.apk").addFirst(new Object[] {429, new byte[0]});
    call("download", activity, call("newestRelease", "1.0.0"));
    LaunchTest.await("update_download");
    assertEquals(2, (int) requests.get("/SHA256SUMS.txt"));
    assertEquals(2, (int) requests.get("/app.apk"));
    assertEquals(UpdateProvider.uri(app), shadowOf(activity).getNextStartedActivity().getData());

    // A 404 is not retried: one more request, three in all, then the failure dialog.
    answers.remove("/app.apk");
    answer("/app.apk", 404, new byte[0]);
    call("download", activity, call("newestRelease", "1.0.0"));
    LaunchTest.await("update_download");
    assertEquals(3, (int) requests.get("/app.apk"));
    assertFailed();
  }

  @Test
  public void cancelStopsTheDownloadQuietly() throws Exception {
    // The server sends 70,000 bytes of the APK, then holds the rest until hold is released.
    started = new CountDownLatch(1);
    hold = new CountDownLatch(1);
    call("download", activity, call("newestRelease", "1.0.0"));
    AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
    // Cancels only after bytes are in flight, then lets the server finish sending.
    assertTrue(started.await(10, TimeUnit.SECONDS));
    progress.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    ShadowLooper.idleMainLooper();
    hold.countDown();
    LaunchTest.await("update_download");
    // A cancel ends quietly: no new dialog, the progress dialog is closed and no install starts.
    assertEquals(progress, ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(progress.isShowing());
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void providerServesTheStagedApkAlone() throws Exception {
    // Stages the APK directly, without a download.
    Files.write(Updater.apkFile(app).toPath(), apk);
    ContentResolver resolver = app.getContentResolver();
    Uri uri = UpdateProvider.uri(app);
    // The URI is fixed: the update authority and update.apk.
    assertEquals(Uri.parse("content://org.zalrotra.dobutsunomori.update/update.apk"), uri);
    assertArrayEquals(apk, read(resolver.openInputStream(uri)));
    assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    // One row with the display name update.apk and the APK's byte size.
    try (Cursor c = resolver.query(uri, null, null, null, null)) {
      assertTrue(c.moveToFirst());
      assertEquals("update.apk", c.getString(c.getColumnIndex("_display_name")));
      assertEquals(apk.length, c.getLong(c.getColumnIndex("_size")));
    }

    // Any other path gets an empty cursor and a FileNotFoundException, so files such as
    // settings.ini in the same folder are not served.
    Uri other = uri.buildUpon().path("/settings.ini").build();
    try (Cursor c = resolver.query(other, null, null, null, null)) {
      assertEquals(0, c.getCount());
    }
    try {
      resolver.openInputStream(other);
      fail("served " + other);
    } catch (FileNotFoundException expected) {
    }
  }
}
