package org.zalrotra.dobutsunomori;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * App entry point for launchers. If the previous run ended abnormally, it shows the crash report
 * collected by {@link CrashReport} in a copyable dialog; otherwise it starts the game right away.
 * MainActivity isn't entered until the user presses 게임 시작.
 */
public class LaunchActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Installed here too, so crashes from this point on are captured.
    CrashReport.installHandler(this);
    String report = null;
    // Any failure while collecting counts as nothing to report, so the game still starts.
    try {
      report = CrashReport.collect(this);
    } catch (Throwable ignored) {
    }
    if (report == null) {
      startGame();
      return;
    }
    showReport(report);
  }

  private void startGame() {
    Intent intent = new Intent(this, MainActivity.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
    // Finished so Back from the game does not return here.
    finish();
  }

  private void showReport(String report) {
    // 16 dp in pixels for this screen, e.g. 32 px at density 2.0.
    int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
    TextView text = new TextView(this);
    ScrollView scroll = new ScrollView(this);
    text.setText("아래 내용을 복사해 이슈로 보내 주시면 원인을 찾는 데 도움이 됩니다. (Copy this into a bug report.)\n\n" + report);
    text.setTextIsSelectable(true);
    text.setTypeface(Typeface.MONOSPACE);
    text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
    text.setPadding(pad, pad, pad, pad);
    scroll.addView(text);

    // Not cancelable: Back or an outside tap cannot close it, so the user must pick a button.
    AlertDialog dialog =
        new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
            .setTitle("지난번 실행이 비정상 종료됐습니다")
            .setView(scroll)
            .setPositiveButton("복사", null)
            .setNegativeButton("게임 시작", (d, w) -> startGame())
            .setNeutralButton("닫기", (d, w) -> finish())
            .setCancelable(false)
            .create();
    dialog.show();
    // Replaced after show() so that copying does not dismiss the dialog.
    dialog
        .getButton(AlertDialog.BUTTON_POSITIVE)
        .setOnClickListener(
            v -> {
              ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
              // Without a clipboard service nothing is copied and no toast is shown.
              if (cm != null) {
                cm.setPrimaryClip(ClipData.newPlainText("crash report", report));
                Toast.makeText(this, "복사했습니다", Toast.LENGTH_SHORT).show();
              }
            });
  }
}
