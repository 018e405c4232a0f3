/*
 * Checks the app's Timber logging, partly through the planted Timber tree and partly by calling a
 * LogTree directly. Robolectric's ShadowLog records what reaches android.util.Log. The tests
 * assert that debug and info messages are dropped and that a thrown exception produces a
 * crash-report line. They also assert how long messages are cut into pieces.
 */
package com.valtavo.app;

import android.util.Log;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LogTreeTest extends AppHarness {

    /**
     * Filters by exact tag, so each block below can count only its own output.
     */
    static List<ShadowLog.LogItem> logged(String tag) {
        return ShadowLog.getLogs().stream().filter(l -> tag.equals(l.tag)).collect(Collectors.toList());
    }

    @Test
    public void loggingKeepsWarningsAndSendsThrowablesToTheCrashReporter() {
        Timber.d("quiet %d", 1);
        Timber.i("quiet too");
        Timber.e("kept %d", 2);
        Timber.e(new IllegalStateException("boom"));
        // Debug and info calls are expected to leave nothing, error messages are kept with their
        // format arguments applied, and a throwable alone is expected to yield a "crash report:"
        // line carrying its message.
        List<String> messages = ShadowLog.getLogs().stream().map(l -> l.msg).collect(Collectors.toList());
        assertTrue(messages.contains("kept 2"));
        assertTrue(messages.stream().noneMatch(m -> m.startsWith("quiet")));
        assertTrue(messages.contains("crash report: boom"));
    }

    @Test
    public void longMessagesAreSplitPerLineInto4000Characters() {
        LogTree tree = new LogTree();
        StringBuilder single = new StringBuilder();
        // Builds 9000 characters cycling through a to z, with no line breaks.
        for (int i = 0; i < 9000; i++) single.append((char) ('a' + i % 26));
        tree.log(Log.WARN, "split", single.toString(), null);
        List<ShadowLog.LogItem> parts = logged("split");
        // 9000 characters cut at 4000 give pieces of 4000, 4000 and 1000.
        assertEquals(3, parts.size());
        assertEquals(4000, parts.get(0).msg.length());
        assertEquals(4000, parts.get(1).msg.length());
        assertEquals(single.substring(8000), parts.get(2).msg);

        // One line of 4500 characters plus "tail": the first line splits into 4000 and 500, and
        // "tail" is its own piece, giving 3, so a cut never spans a newline.
        String lines = single.substring(0, 4500) + "\n" + "tail";
        tree.log(Log.ERROR, "lines", lines, null);
        List<String> lineParts = logged("lines").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(3, lineParts.size());
        assertEquals(single.substring(4000, 4500), lineParts.get(1));
        assertEquals("tail", lineParts.get(2));

        // A throwable passed with a message adds no second entry under the tag, and INFO is
        // dropped even when the tree is called directly.
        tree.log(Log.ERROR, "plain", "short", new RuntimeException("kept out"));
        assertEquals(1, logged("plain").size());
        tree.log(Log.INFO, "info", "dropped", null);
        assertTrue(logged("info").isEmpty());
    }
}
