/*
 * Bridges log4j to Android's Logcat by writing each event through the android.util.Log method that
 * matches its level, with the tag produced by a tag layout and the text by the main layout. The
 * shorter constructors chain to the full one, defaulting the message to "%m%n" and the tag to
 * "%c", the logger name. Events whose level is none of the six standard ones fall through the
 * switch and are not written.
 */
package com.nortatia.puzzleagain.logging;

import android.util.Log;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * This simple Logcat appender does just one thing: log to Logcat.
 */
public class LogcatAppender extends AppenderSkeleton {

    /**
     * Formats each event's Logcat tag, kept apart from the main layout that AppenderSkeleton
     * holds.
     */
    protected Layout tagLayout;

    public LogcatAppender() {
        this(new PatternLayout("%m%n"));
    }

    public LogcatAppender(Layout layout) {
        this(layout, new PatternLayout("%c"));
    }

    public LogcatAppender(Layout layout, Layout tagLayout) {
        this.tagLayout = tagLayout;
        setLayout(layout);
    }

    @Override
    public void close() {
    }

    @Override
    protected void append(LoggingEvent event) {
        switch (event.getLevel().toInt()) {
        case Level.TRACE_INT:
            // When the event carries a throwable, the three-argument overload is used so that
            // Logcat also prints its stack trace.
            if (event.getThrowableInformation() != null)
                Log.v(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
            else
                Log.v(getTagLayout().format(event), getLayout().format(event));
            break;
        case Level.DEBUG_INT:
            if (event.getThrowableInformation() != null)
                Log.d(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
            else
                Log.d(getTagLayout().format(event), getLayout().format(event));
            break;
        case Level.INFO_INT:
            if (event.getThrowableInformation() != null)
                Log.i(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
            else
                Log.i(getTagLayout().format(event), getLayout().format(event));
            break;
        case Level.WARN_INT:
            if (event.getThrowableInformation() != null)
                Log.w(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
            else
                Log.w(getTagLayout().format(event), getLayout().format(event));
            break;
        case Level.ERROR_INT:
            if (event.getThrowableInformation() != null)
                Log.e(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
            else
                Log.e(getTagLayout().format(event), getLayout().format(event));
            break;
        case Level.FATAL_INT:
            // FATAL maps to Log.wtf, the most severe Logcat call.
            if (event.getThrowableInformation() != null)
                Log.wtf(getTagLayout().format(event), getLayout().format(event), event.getThrowableInformation().getThrowable());
            else
                Log.wtf(getTagLayout().format(event), getLayout().format(event));
            break;
        }
    }

    @Override
    public boolean requiresLayout() {
        // Tells log4j that this appender needs a layout, which every constructor sets.
        return true;
    }

    public Layout getTagLayout() {
        return tagLayout;
    }
}
