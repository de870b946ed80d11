package com.nortatia.puzzleagain.logging;

import android.util.Log;

import org.a.a.b_2;
import org.a.a.d.j;
import org.a.a.i;
import org.a.a.p;

/**
 * This simple Logcat appender does just one thing: log to Logcat.
 */
public class LogcatAppender extends b_2 {

    protected i tagLayout;

    /**
     * The default layout writes only the message and a line separator. The tag comes from a second
     * layout, "%c" unless one is given.
     */
    public LogcatAppender() {
        this(new p("%m%n"));
    }

    public LogcatAppender(i layout) {
        this(layout, new p("%c"));
    }

    public LogcatAppender(i layout, i tagLayout) {
        this.tagLayout = tagLayout;
        a(layout);
    }

    @Override
    public void a() {
    }

    @Override
    protected void a(j event) {
        // Maps the numeric level to the matching android.util.Log call. Any level not listed here
        // is dropped without output.
        switch (event.b().a()) {
        case 5000:
            // With a throwable holder present, its Throwable goes to Logcat as the third argument,
            // so the stack trace is printed too.
            if (event.i() != null)
                Log.v(getTagLayout().a(event), f().a(event), event.i().a());
            else
                Log.v(getTagLayout().a(event), f().a(event));
            break;
        case 10000:
            if (event.i() != null)
                Log.d(getTagLayout().a(event), f().a(event), event.i().a());
            else
                Log.d(getTagLayout().a(event), f().a(event));
            break;
        case 20000:
            if (event.i() != null)
                Log.i(getTagLayout().a(event), f().a(event), event.i().a());
            else
                Log.i(getTagLayout().a(event), f().a(event));
            break;
        case 30000:
            if (event.i() != null)
                Log.w(getTagLayout().a(event), f().a(event), event.i().a());
            else
                Log.w(getTagLayout().a(event), f().a(event));
            break;
        case 40000:
            if (event.i() != null)
                Log.e(getTagLayout().a(event), f().a(event), event.i().a());
            else
                Log.e(getTagLayout().a(event), f().a(event));
            break;
        case 50000:
            if (event.i() != null)
                Log.wtf(getTagLayout().a(event), f().a(event), event.i().a());
            else
                Log.wtf(getTagLayout().a(event), f().a(event));
            break;
        }
    }

    @Override
    public boolean b() {
        return true;
    }

    public i getTagLayout() {
        return tagLayout;
    }
}
