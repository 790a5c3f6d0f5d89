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

    /**
     * Runs at most once per activity: startupFailed blocks repeats, and a destroyed activity is
     * left alone.
     */
    public final void run() {
        mobileActivity activity = this.activity;
        if (!activity.isDestroyed() && !activity.startupFailed) {
            activity.startupFailed = true;
            activity.state = "error";
            String detail = this.message;
            // The full message, including any log part, goes to logcat even though only part of it
            // is styled below.
            Log.e("CODAMobile", detail, this.exception);
            View view = activity.progressView;
            if (view == null) {
                // Each statusView read is checked again, so an unset view fails with the field
                // name instead of a bare NullPointerException.
                MobileServiceKt.throwLateinit("progressView");
                throw null;
            }
            // The progress indicator is removed so the status text takes its space.
            view.setVisibility(View.GONE);
            boolean isDark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                    == Configuration.UI_MODE_NIGHT_YES;
            activity.applyTheme(isDark);
            View view2 = activity.statusView;
            if (view2 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            view2.setBackgroundColor(isDark ? Color.rgb(24, 24, 27) : Color.WHITE);
            TextView textView = activity.statusView;
            if (textView == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            int textColor = isDark ? Color.rgb(228, 228, 231) : Color.rgb(30, 41, 59);
            textView.setTextColor(textColor);
            TextView textView2 = activity.statusView;
            if (textView2 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            // The report reads from the top-left corner.
            textView2.setGravity(Gravity.TOP | Gravity.START);
            // Converts 24dp to pixels; at density 2.0 that gives 48px sides and bottom and 96px
            // top.
            int dp = (int) (activity.getResources().getDisplayMetrics().density * 24.0f);
            TextView textView3 = activity.statusView;
            if (textView3 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            textView3.setPadding(dp, dp * 2, dp, dp);
            TextView textView4 = activity.statusView;
            if (textView4 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            textView4.setLineSpacing(0.0f, 1.25f);
            TextView textView5 = activity.statusView;
            if (textView5 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            // Required for the long-press copy that the log heading promises.
            textView5.setTextIsSelectable(true);
            TextView textView6 = activity.statusView;
            if (textView6 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            // The summary is the text before the first blank line, the log is what follows it
            int separatorIndex = TextUtilsKt.indexOf(detail, "\n\n", 6);
            // For "A\n\nB\nC", the summary is "A" and the log is "B\nC". Without a blank line the
            // whole text is the summary and the log is empty.
            String trim = TextUtilsKt.trim(separatorIndex == -1 ? detail : detail.substring(0, separatorIndex)).toString();
            int separatorIndex2 = TextUtilsKt.indexOf(detail, "\n\n", 6);
            String substring = TextUtilsKt.trim(separatorIndex2 == -1 ? "" : detail.substring(separatorIndex2 + 2, detail.length())).toString();
            int mutedColor;
            if (isDark) {
                mutedColor = Color.rgb(161, 161, 170);
            } else {
                mutedColor = Color.rgb(100, 116, 139);
            }
            SpannableStringBuilder ssb2 = new SpannableStringBuilder();
            mobileActivity.appendStyled(ssb2, "Coda Bot 无法启动", new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(1.4f));
            mobileActivity.appendStyled(ssb2, "\n\n" + trim);
            if (this.reinstallHint) {
                mobileActivity.appendStyled(ssb2, "\n\n请完全退出后重新打开。多次失败时，建议从官网下载最新版覆盖安装（保留本机数据）；仍无法启动再卸载重装，卸载会清除手机本机的会话、账号登录与创作记录。", new ForegroundColorSpan(mutedColor), new RelativeSizeSpan(0.9f));
            }
            // The log section and its heading are shown only when text follows the first blank
            // line.
            if (substring.length() > 0) {
                mobileActivity.appendStyled(ssb2, "\n\n错误日志（长按可复制）", new StyleSpan(Typeface.BOLD), new RelativeSizeSpan(0.85f), new ForegroundColorSpan(mutedColor));
                mobileActivity.appendStyled(ssb2, "\n" + substring, new TypefaceSpan("monospace"), new RelativeSizeSpan(0.75f), new ForegroundColorSpan(mutedColor));
            }
            textView6.setText(ssb2);
            View view3 = activity.statusView;
            if (view3 == null) {
                MobileServiceKt.throwLateinit("statusView");
                throw null;
            }
            view3.setVisibility(View.VISIBLE);
        }
    }
}
