/*
 * Shows a startup failure in place of the progress view. The body runs once per activity: setting
 * startupFailed first makes later reports do nothing, and a destroyed activity is skipped too. It
 * logs the message and exception and themes the status view for the current night mode. It then
 * splits the message into a summary and a log and renders a styled report, with an optional
 * reinstall hint.
 */
package unnamed;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.telsara.mobile.mobileActivity;

public final class StartupErrorReporter implements Runnable {
    public final mobileActivity activity;
    public final String message;
    public final Exception exception;
    public final boolean reinstallHint;

    public StartupErrorReporter(mobileActivity activity, String message, Exception exception, boolean reinstallHint) {
        this.activity = activity;
        this.message = message;
        this.exception = exception;
        this.reinstallHint = reinstallHint;
    }

    public final void run() {
        if (!activity.isDestroyed() && !activity.startupFailed) {
            activity.startupFailed = true;
            activity.state = "error";
            String detail = this.message;
            Log.e("CODAMobile", detail, this.exception);
            View progressView = activity.progressView;
            if (progressView == null) {
                // An unset view fails with the field name instead of a bare NullPointerException.
                MobileServiceKt.throwLateinit("progressView");
            }
            // The progress indicator is removed so the status text takes its space.
            progressView.setVisibility(View.GONE);
            // Night mode is read from the current configuration, and the same flag drives
            // applyTheme and every colour below.
            boolean isDark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            activity.applyTheme(isDark);
            TextView statusView = activity.statusView;
            if (statusView == null) {
                MobileServiceKt.throwLateinit("statusView");
            }
            statusView.setBackgroundColor(isDark ? Color.rgb(24, 24, 27) : Color.WHITE);
            int textColor = isDark ? Color.rgb(228, 228, 231) : Color.rgb(30, 41, 59);
            statusView.setTextColor(textColor);
            // The report reads from the top-left corner.
            statusView.setGravity(Gravity.TOP | Gravity.START);
            // Converts 24 dp to pixels; at density 2.0 this gives 48 px on the sides and bottom
            // and 96 px on top.
            int dp = (int) (activity.getResources().getDisplayMetrics().density * 24.0f);
            statusView.setPadding(dp, dp * 2, dp, dp);
            statusView.setLineSpacing(0.0f, 1.25f);
            // Selectable text lets the user copy the log with a long press.
            statusView.setTextIsSelectable(true);
            // The summary is the text before the first blank line, the log is what follows it
            int separatorIndex = TextUtilsKt.indexOf(detail, "\n\n", 6);
            // For example, "Init failed\n\nstack..." gives the summary "Init failed" and the log
            // "stack...". Without a separator, the whole message becomes the summary and the log
            // is empty.
            String summary = TextUtilsKt.trim(separatorIndex == -1 ? detail : detail.substring(0, separatorIndex)).toString();
            String log = TextUtilsKt.trim(separatorIndex == -1 ? "" : detail.substring(separatorIndex + 2)).toString();
            int mutedColor;
            if (isDark) {
                mutedColor = Color.rgb(161, 161, 170);
            } else {
                mutedColor = Color.rgb(100, 116, 139);
            }
            SpannableStringBuilder report = new SpannableStringBuilder();
            // The title is bold at 1.4 times size, while the summary is appended with no spans and
            // so keeps the view's own colour and size.
            mobileActivity.appendStyled(report, "Coda Bot 无法启动", new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
            mobileActivity.appendStyled(report, "\n\n" + summary);
            // The hint appears only when the caller asks for it, in the muted colour at 0.9 times
            // size.
            if (this.reinstallHint) {
                mobileActivity.appendStyled(report, "\n\n请完全退出后重新打开。多次失败时，建议从官网下载最新版覆盖安装（保留本机数据）；仍无法启动再卸载重装，卸载会清除手机本机的会话、账号登录与创作记录。", new ForegroundColorSpan(mutedColor), new RelativeSizeSpan(0.9f));
            }
            // A blank log skips both its heading and its body.
            if (log.length() > 0) {
                mobileActivity.appendStyled(report, "\n\n错误日志（长按可复制）", new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(0.85f), new ForegroundColorSpan(mutedColor));
                mobileActivity.appendStyled(report, "\n" + log, new TypefaceSpan("monospace"), new RelativeSizeSpan(0.75f), new ForegroundColorSpan(mutedColor));
            }
            statusView.setText(report);
            statusView.setVisibility(View.VISIBLE);
        }
    }
}
