package app.log;

import timber.log.Timber;

/**
 * The app's one logger; it hands each call on to Timber, whose planted trees decide what is kept.
 */
public class AppLog {

    /**
     * Base of the app's log trees (see LogTree).
     */
    public abstract static class Tree extends Timber.Tree {
    }

    public static void plant(Tree tree) {
        Timber.plant(tree);
    }

    public static void debug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void debug(Throwable t) {
        Timber.d(t);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void log(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void error(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void error(Throwable t) {
        Timber.e(t);
    }
}
