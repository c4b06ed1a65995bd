package org.zalrotra.dobutsunomori;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 새 버전(릴리스) 자동 확인 + APK 내려받기.
 *
 * 흐름:
 *   {@link #checkInBackground} 호출 →
 *   릴리스 빌드(= 공식 서명)일 때만 백그라운드로 GitHub Releases API 확인 →
 *   최신 태그가 지금 버전보다 높으면 다이얼로그("업데이트 / 나중에 / 이 버전 건너뛰기").
 *   "업데이트"를 누르면 APK를 내려받아 SHA-256을 대조하고 설치 인텐트를 띄운다.
 *   공식 서명이 아닌 빌드에서는 아무것도 하지 않는다.
 *
 * 릴리스에 `SHA256SUMS.txt`가 붙어 있으면 그것을 받아서, 계산한 지문이 거기 적힌 값과
 * 다르면 설치하지 않는다.
 *
 * 자동 업데이트를 끄고 싶다면 게임의 `settings.ini`에 `auto_update=0`을 넣으면 된다.
 */
final class Updater
{
    /** 공식 릴리스 APK의 서명 인증서 SHA-256. */
    private static final String RELEASE_CERT_SHA256 =
            "db6fc1ad60b6b6d980bee0990f120ef481f195f117729fa194b124d14752e8b7";

    /** 한 번에 10개까지만 받는다. 이 사이에 릴리스가 10개 넘게 쌓이면 최신을 놓칠 수 있다. */
    private static final String RELEASES_URL =
            "https://api.github.com/repos/example-dev/afe-port/releases?per_page=10";

    private static final String ASSET_SUFFIX = "-Android.apk";
    private static final String SUMS_NAME = "SHA256SUMS.txt";
    private static final int MAX_LIST = 4 << 20;     // 릴리스 10개짜리 응답, 넉넉하게 4MB
    private static final int MAX_SUMS = 64 << 10;    // 해시 파일은 줄이 모자랄 일이 없다
    private static final int RETRIES = 3;
    private static final String PREFS = "afe";
    private static final String PREF_SKIP = "update_skip";
    /** 내려받은 APK의 파일 이름. */
    static final String APK_NAME = "update.apk";

    /** 내려받기 중 취소 누르면 세운다. */
    private static volatile boolean sCancel = false;

    private static final class Release
    {
        String tag = "";
        String apkName = "";
        String apkUrl = "";
        long apkSize = 0;
        String sumsUrl = "";   // 릴리스 자산으로 붙는 SHA256SUMS.txt
    }

    private Updater() {}

    /** 백그라운드에서 새 버전을 확인한다. 실패해도 조용히 넘어간다(오프라인이면 그만). */
    static void checkInBackground(final Activity activity)
    {
        final Context app = activity.getApplicationContext();
        new Thread(new Runnable() { @Override public void run()
        {
            try
            {
                if (!isReleaseBuild(app) || !autoUpdateOn(app)) return;
                final String current = versionName(app);
                final Release release = newestRelease(current);
                if (release == null) return;
                // 이 버전은 건너뛰기로 했으면 조용히 넘어간다
                String skipped = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .getString(PREF_SKIP, "");
                if (release.tag.equals(skipped)) return;
                activity.runOnUiThread(new Runnable() { @Override public void run()
                {
                    if (!activity.isFinishing()) offer(activity, release, current);
                }});
            }
            catch (Throwable e)
            {
                // 네트워크가 없는 건 흔하다. 조용히 넘어가고 다음 실행 때 다시 확인한다.
            }
        }}, "update_check").start();
    }

    /** 이 앱이 공식 서명 릴리스인지. 디버그/포크 빌드는 false — 그래서 자동 업데이트도 없다. */
    private static boolean isReleaseBuild(Context context) throws Exception
    {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_SIGNATURES);
        if (pi.signatures == null) return false;
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        for (Signature sig : pi.signatures)
        {
            if (hex(md.digest(sig.toByteArray())).equals(RELEASE_CERT_SHA256)) return true;
        }
        return false;
    }

    /** `settings.ini`의 `auto_update=0`이면 false. 기본값은 켜짐. */
    private static boolean autoUpdateOn(Context context)
    {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        File ini = new File(dir, "settings.ini");
        if (!ini.exists()) return true;
        try (BufferedReader reader = new BufferedReader(new FileReader(ini)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                String[] parts = line.split("=", 2);
                if (parts.length != 2) continue;
                if (!parts[0].trim().equals("auto_update")) continue;
                String value = parts[1].trim();
                return !value.equals("0");
            }
        }
        catch (IOException e)
        {
            // settings.ini가 깨졌어도 업데이트 확인을 막을 이유는 없다
        }
        return true;
    }

    private static String versionName(Context context) throws Exception
    {
        String name = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), 0).versionName;
        return name == null ? "" : name;
    }

    /**
     * GitHub Releases API(인증 없이)로 최신 릴리스를 찾는다.
     * 지금보다 새 것이 없으면 또는 APK가 없으면 null.
     */
    private static Release newestRelease(String current) throws Exception
    {
        byte[] body = get(RELEASES_URL, true, MAX_LIST, 0, null);
        JSONArray releases = new JSONArray(new String(body, "UTF-8"));
        Release newest = null;
        for (int i = 0; i < releases.length(); ++i)
        {
            JSONObject item = releases.optJSONObject(i);
            Release rel = new Release();
            if (item == null || item.optBoolean("draft", false)) continue;
            rel.tag = item.optString("tag_name", "");
            JSONArray assets = item.optJSONArray("assets");
            for (int a = 0; assets != null && a < assets.length(); ++a)
            {
                JSONObject asset = assets.optJSONObject(a);
                String name = asset != null ? asset.optString("name", "") : "";
                // 지문 파일과 첫 번째 APK 자산을 고른다
                if (name.equals(SUMS_NAME))
                {
                    rel.sumsUrl = asset.optString("browser_download_url", "");
                }
                else if (rel.apkUrl.isEmpty() && name.endsWith(ASSET_SUFFIX))
                {
                    rel.apkName = name;
                    rel.apkUrl = asset.optString("browser_download_url", "");
                    rel.apkSize = asset.optLong("size", 0);
                }
            }
            if (rel.apkUrl.isEmpty() || compareVersions(rel.tag, current) <= 0) continue;
            if (newest == null || compareVersions(rel.tag, newest.tag) > 0) newest = rel;
        }
        return newest;
    }

    /**
     * 태그 비교. `v` 접두사는 떼고 `1.1.6`, `1.2.0-beta1` 꼴을 읽는다.
     *
     * @return a가 b보다 새것이면 양수, 같으면 0, 낮으면 음수
     */
    static int compareVersions(String a, String b)
    {
        long[] va = new long[4], vb = new long[4];
        int na = parseVersion(a, va), nb = parseVersion(b, vb);
        if (na < 0 || nb < 0) return (na < 0 ? 0 : 1) - (nb < 0 ? 0 : 1);
        for (int i = 0; i < 4; ++i)
        {
            if (va[i] != vb[i]) return va[i] < vb[i] ? -1 : 1;
        }
        // 숫자가 같으면 정식 릴리스(접미사 없음)가 beta보다 새것이다
        return nb - na;
    }

    /**
     * 앞의 4개 숫자(major.minor.patch.build)를 뽑는다. 못 읽으면 -1,
     * 숫자 뒤에 `-` 접미사가 붙으면 1, 아니면 0.
     */
    private static int parseVersion(String tag, long[] out)
    {
        if (tag == null) return -1;
        int i = 0;
        if (tag.startsWith("v") || tag.startsWith("V")) i = 1;
        if (i >= tag.length() || !Character.isDigit(tag.charAt(i))) return -1;
        for (int n = 0; n < 4; ++n)
        {
            long value = 0;
            while (i < tag.length() && Character.isDigit(tag.charAt(i)))
            {
                value = value * 10 + (tag.charAt(i) - '0');
                ++i;
            }
            out[n] = value;
            if (i + 1 < tag.length() && tag.charAt(i) == '.'
                    && Character.isDigit(tag.charAt(i + 1))) ++i;
            else break;
        }
        // `1.2.0-beta1`처럼 숫자 바로 뒤에 `-`가 붙으면 같은 숫자의 정식판보다 낮게 갈린다
        return i < tag.length() && tag.charAt(i) == '-' ? 1 : 0;
    }

    private static void offer(final Activity activity, final Release release, String current)
    {
        new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                .setTitle("새 버전 " + release.tag)
                .setMessage("새 버전이 나왔습니다. 지금 업데이트할까요? (지금 버전: v" + current + ")"
                        + "\n\n세이브와 한글 패치는 그대로 남습니다. 설치하는 동안 게임이 닫히니, 진행 중이면 먼저 저장하세요."
                        + "\n\nA new version is out. Saves and the Korean patch are kept; the game"
                        + " closes while it installs.")
                .setPositiveButton("업데이트", new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        download(activity, release);
                    }
                })
                .setNegativeButton("나중에", null)
                .setNeutralButton("이 버전 건너뛰기", new DialogInterface.OnClickListener()
                {
                    @Override public void onClick(DialogInterface dialog, int which)
                    {
                        activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                                .edit().putString(PREF_SKIP, release.tag).apply();
                    }
                })
                .show();
    }

    /** 내려받기 진행률 — 빠른 회선에서 콜백 폭주를 막으려고 일정량마다만 부른다. */
    private interface Progress
    {
        void at(long done, long total);
    }

    private static void download(final Activity activity, final Release release)
    {
        final int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                activity.getResources().getDisplayMetrics());
        final LinearLayout panel = new LinearLayout(activity);
        final TextView label = new TextView(activity);
        final ProgressBar bar = new ProgressBar(activity, null,
                android.R.attr.progressBarStyleHorizontal);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(pad, pad, pad, pad);
        label.setText("내려받는 중… 0%");
        bar.setMax(1000);
        panel.addView(label);
        panel.addView(bar);

        sCancel = false;
        final AlertDialog dialog = new AlertDialog.Builder(activity,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK).setTitle(release.tag + " 내려받기")
                .setView(panel)
                .setNegativeButton("취소", new DialogInterface.OnClickListener()
                { @Override public void onClick(DialogInterface d, int w) { sCancel = true; } })
                .setCancelable(false)
                .show();

        new Thread(new Runnable() { @Override public void run()
        {
            File apk = null;
            String error = null;
            try
            {
                apk = fetchApk(activity, release, new Progress()
                {
                    @Override public void at(final long done, final long total)
                    {
                        activity.runOnUiThread(new Runnable() { @Override public void run()
                        {
                            int permil = total > 0 ? (int) Math.min(1000, done * 1000 / total) : 0;
                            bar.setProgress(permil);
                            label.setText("내려받는 중… " + permil / 10 + "%");
                        }});
                    }
                });
            }
            catch (Throwable e)
            {
                // 취소는 오류가 아니라 의도다 — 다이얼로그를 또 띄울 이유가 없다
                if (!sCancel) error = e.getMessage() != null ? e.getMessage() : e.toString();
                apk = null;
            }
            final File file = apk;
            final String failure = error;
            activity.runOnUiThread(new Runnable() { @Override public void run()
            {
                if (dialog.isShowing()) dialog.dismiss();
                if (file != null)
                {
                    install(activity, file);
                }
                else if (failure != null)
                {
                    new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                            .setTitle("업데이트하지 못했습니다")
                            .setMessage(failure + "\n\ngithub.com/example-dev/afe-port/releases")
                            .setPositiveButton("다시 시도", new DialogInterface.OnClickListener()
                            { @Override public void onClick(DialogInterface dlg, int which)
                            { download(activity, release); }})
                            .setNegativeButton("닫기", null)
                            .show();
                }
            }});
        }}, "update_download").start();
    }

    /**
     * 내려받을 자리. API 24부터 `file://`는 FileUriExposedException으로 막혀서
     * FileProvider URI를 줘야 하므로 내부 캐시를 쓰고, 그 전에는 외부 캐시를 먼저 쓴다.
     */
    static File apkFile(Context context)
    {
        File dir = Build.VERSION.SDK_INT < Build.VERSION_CODES.N
                ? context.getExternalCacheDir() : null;
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, APK_NAME);
    }

    private static void install(Activity activity, File apk)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? UpdateProvider.uri(activity) : Uri.fromFile(apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // 설치기는 우리 앱의 프로세스가 아니다. 읽기 권한을 넘겨주지 못하면
        // "파일을 열지 못했습니다"로 끝난다.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            activity.startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
                    .setTitle("설치 화면을 열지 못했습니다")
                    .setMessage("github.com/example-dev/afe-port/releases 에서 APK를 받아"
                            + " 설치해 주세요.")
                    .setPositiveButton("확인", null)
                    .show();
        }
    }

    /**
     * APK를 받아 두고, 지문 파일이 있으면 지문을 대조한다. 크기나 지문이 맞지 않으면
     * 받은 파일을 지우고 던진다 — 설치 화면은 열리지 않는다.
     */
    private static File fetchApk(Context context, Release release, Progress progress)
            throws Exception
    {
        File target = apkFile(context);
        File partial = new File(target.getPath() + ".part");
        String expected = null;
        // 지문 파일이 있는 경우만 대조한다
        if (!release.sumsUrl.isEmpty())
        {
            byte[] sums = get(release.sumsUrl, false, MAX_SUMS, 0, null);
            expected = findSum(new String(sums, "UTF-8"), release.apkName);
        }

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long got = 0;
        for (int attempt = 0; ; ++attempt)
        {
            digest.reset();
            try (OutputStream out = new FileOutputStream(partial))
            {
                got = download(release.apkUrl, out, digest, release.apkSize, progress);
                break;
            }
            catch (IOException e)
            {
                if (attempt < RETRIES && worthRetry(e)) { pause(attempt); continue; }
                partial.delete();
                throw e;
            }
        }
        if (release.apkSize > 0 && got != release.apkSize)
        {
            partial.delete();
            throw new IOException("내려받은 파일이 완전하지 않습니다 (download incomplete)");
        }
        if (expected != null && !hex(digest.digest()).equals(expected))
        {
            partial.delete();
            throw new IOException("내려받은 파일이 손상됐습니다 (SHA-256 differs)");
        }
        target.delete();
        if (!partial.renameTo(target)) throw new IOException("cannot keep the download");
        // API 24 전에는 설치기가 file:// 로 직접 읽으므로 누구나 읽을 수 있게 둔다
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) target.setReadable(true, false);
        return target;
    }

    /**
     * 해시 파일에서 이 APK의 줄을 찾는다. sha256sum이 내는 `해시(스페이스)파일명` 꼴이다.
     * 모양이 안 맞는 줄과 다른 파일의 줄은 지나친다.
     */
    private static String findSum(String text, String apkName)
    {
        for (String line : text.split("\n"))
        {
            String[] fields = line.trim().split("\\s+", 2);
            if (fields.length != 2 || fields[0].length() != 64) continue;
            // sha256sum은 바이너리 모드에서 파일명 앞에 `*`를 붙인다
            String name = fields[1].startsWith("*") ? fields[1].substring(1) : fields[1];
            if (name.trim().equals(apkName)) return fields[0].toLowerCase(Locale.ROOT);
        }
        return null;
    }

    /** 끊김은 한 번 더 볼 만하지만, 내가 취소한 것과 404는 아니다. */
    private static boolean worthRetry(IOException e)
    {
        if (sCancel) return false;
        if (e instanceof HttpError)
        {
            int code = ((HttpError) e).code;
            return code >= 500 || code == 429;   // 5xx와 속도 제한만 재시도한다
        }
        return true;
    }

    /** 2초, 4초, 6초로 벌린다. */
    private static void pause(int attempt)
    {
        try { Thread.sleep(2000L * (attempt + 1)); }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** 응답 코드를 같이 싣는 IOException — 재시도 판단에 쓴다. */
    private static final class HttpError extends IOException
    {
        final int code;
        HttpError(int code) { super("HTTP " + code); this.code = code; }
    }

    private static HttpURLConnection open(String url, boolean json) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(30000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "DobutsuNoMoriEPlus-Android (updater)");
        connection.setRequestProperty("Accept", json ? "application/vnd.github+json" : "*/*");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
            int code = connection.getResponseCode();
            connection.disconnect();
            throw new HttpError(code);
        }
        return connection;
    }

    /** 작은 응답을 그대로 돌려준다 — API 응답과 SHA256SUMS.txt. 재시도도 여기서. */
    private static byte[] get(String url, boolean json, int max, long expected,
            Progress progress) throws IOException
    {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        for (int attempt = 0; ; ++attempt)
        {
            sink.reset();
            try
            {
                download(url, sink, null, expected, progress);
                break;
            }
            catch (IOException e)
            {
                if (attempt < RETRIES && worthRetry(e)) { pause(attempt); continue; }
                throw e;
            }
        }
        if (sink.size() > max) throw new IOException("too big");
        return sink.toByteArray();
    }

    /** 본문을 스트리밍으로 내보내면서(= 메모리에 올리지 않고) 세고, 같은 바이트를 해시에도 먹인다. */
    private static long download(String url, OutputStream out, MessageDigest digest,
            long expected, Progress progress) throws IOException
    {
        HttpURLConnection connection = open(url, url.startsWith("https://api.github.com/"));
        long total = expected > 0 ? expected : connection.getContentLength();
        long done = 0;
        // 256KB마다, 그리고 끝에 닿았을 때만 알린다. 조각마다 UI 스레드를 깨우지 않으려고.
        long lastShown = 0;
        byte[] buffer = new byte[65536];
        try (InputStream in = connection.getInputStream())
        {
            int count;
            while ((count = in.read(buffer)) > 0)
            {
                if (sCancel) throw new IOException("cancelled");
                out.write(buffer, 0, count);
                if (digest != null) digest.update(buffer, 0, count);
                done += count;
                if (progress != null && (done - lastShown > (256 << 10) || done == total))
                {
                    lastShown = done;
                    progress.at(done, total);
                }
            }
        }
        finally
        {
            connection.disconnect();
        }
        return done;
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
        {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
