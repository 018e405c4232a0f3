/*
 * Sends Timber log calls to Android's Log while dropping verbose, debug and info entries. It
 * forwards the message of any throwable logged at error level to Crashlytics. Messages of 4000
 * characters or more are split into pieces that fit Logcat's per-entry limit.
 */
package com.valtavo.app;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

public class LogTree extends Timber.Tree {

    @Override
    protected boolean isLoggable(String tag, int priority) {
        // Only WARN, ERROR and ASSERT pass. Every level below WARN is dropped before anything is
        // written.
        return priority != Log.VERBOSE && priority != Log.DEBUG && priority != Log.INFO;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        if (!isLoggable(tag, priority))
            return;

        if (priority == Log.ERROR && t != null) {
            Crashlytics.log(t.getMessage());
        }

        final int MAX_LOG_LENGTH = 4000;
        if (message.length() < MAX_LOG_LENGTH) {
            if (priority == Log.ASSERT)
                Log.wtf(tag, message);
            else
                Log.println(priority, tag, message);
            return;
        }

        // Split by line, then ensure each line can fit into Log's maximum
        // length.
        for (int i = 0, length = message.length(); i < length; i++) {
            // Each pass prints one line, cut into pieces of at most 4000 characters. For example,
            // a 9000-character line with no newline prints 4000, 4000 and then 1000 characters,
            // and the loop's i++ then steps past the newline.
            int newline = message.indexOf('\n', i);
            newline = newline != -1 ? newline : length;
            do {
                int end = Math.min(newline, i + MAX_LOG_LENGTH);
                String part = message.substring(i, end);
                if (priority == Log.ASSERT)
                    Log.wtf(tag, part);
                else
                    Log.println(priority, tag, part);
                i = end;
            } while (i < newline);
        }
    }
}
