/*
 * Drains one Bun process's output on its own thread until the stream closes. Each line is logged,
 * and control messages are filtered out of the kept text. generation ties the reader to one
 * launch, so a ready line from an older process cannot replace mobileService.serverUri. output is
 * shared with whoever builds the exit report, so appends to it are synchronized.
 */
package unnamed;

import android.net.Uri;
import android.util.Log;

import com.telsara.mobile.mobileService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads Bun's merged output line by line. Every line goes to Logcat. Control lines are one JSON
 * object each, as writeToBun sends them the other way: {"type":"ready","url":...} once the server
 * listens, {"type":"tasks","count":n} when the background task count changes. Other lines are kept
 * in output for the exit report, except the source excerpts of a Bun error ("  12 | code").
 */
public final class BunOutputReader implements Runnable {
    public final TaggedValue process;
    public final long generation;
    public final StringBuilder output;

    public BunOutputReader(TaggedValue process, long generation, StringBuilder output) {
        this.process = process;
        this.generation = generation;
        this.output = output;
    }

    @Override
    public final void run() {
        // payload holds the Process of this launch.
        Process running = (Process) process.payload;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(running.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.i("CODAMobile", line);
                if (onControlLine(line)
                        || ((Pattern) mobileService.linePattern.payload).matcher(line).matches()) {
                    continue;
                }
                // Locked on output, so someone reading the report never sees a half-appended line.
                synchronized (output) {
                    output.append(line).append('\n');
                }
            }
        } catch (IOException error) {
            Log.w("CODAMobile", "读取 Bun 输出失败", error);
        }
    }

    private boolean onControlLine(String line) {
        JSONObject message;
        try {
            message = new JSONObject(line);
        } catch (JSONException notJson) {
            // Any line that is not a JSON object is ordinary output.
            return false;
        }
        String type = message.optString("type");
        if (type.equals("tasks")) {
            // The count is handled on the main thread, tagged with this reader's generation; a
            // missing count reads as 0.
            mobileService.mainHandler.post(new BunLauncher(generation, message.optInt("count")));
            return true;
        }
        if (!type.equals("ready")) return false;
        Uri url = Uri.parse(message.optString("url"));
        ProbeController controller;
        // Only the current generation may publish its URL.
        synchronized (mobileService.lock) {
            // A stale ready line still returns true, so it is dropped from the output as well.
            if (generation != mobileService.generation) return true;
            mobileService.serverUri = url;
            mobileService.starting = false;
            controller = mobileService.session;
        }
        if (controller != null) {
            // loadProbe runs on the activity's main-thread handler, outside the lock.
            controller.activity.handler.post(() -> controller.loadProbe(url));
        }
        return true;
    }
}
