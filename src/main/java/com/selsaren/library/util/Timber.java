/*
 * A static logger that formats each message once and fans it out to every planted Tree; all access
 * to the tree list locks the class, so plant and log never overlap.
 */
package com.selsaren.library.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Logging front: messages go to every planted Tree, none is planted until debug is on. A
 * Throwable given as the last argument is logged with its stack trace; the other arguments
 * format the message.
 */
public class Timber {

    private static final List<Tree> trees = new ArrayList<>();

    public static synchronized void plant(Tree tree) {
        trees.add(tree);
    }

    public static void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public static void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    private static synchronized void log(int priority, String message, Object... args) {
        // With no tree planted it returns before any formatting, so disabled logging costs only
        // this check.
        if (trees.isEmpty()) return;
        message = String.valueOf(message);
        Throwable t = null;
        // For example, e("Failed %s", "x", ex) logs "Failed x" followed by a newline and the stack
        // trace of ex.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        // Formatting runs only when arguments remain, so a message with a percent sign and no
        // arguments, or with only a Throwable, is logged as written.
        if (args.length > 0) {
            message = String.format(message, args);
        }
        if (t != null) {
            message = message + "\n" + Log.getStackTraceString(t);
        }
        for (Tree tree : trees) {
            tree.log(priority, message);
        }
    }

    public interface Tree {
        void log(int priority, String message);
    }

    /**
     * Writes to logcat under the tag "Pinch".
     */
    public static class DebugTree implements Tree {
        @Override
        public void log(int priority, String message) {
            Log.println(priority, "Pinch", message);
        }
    }
}
