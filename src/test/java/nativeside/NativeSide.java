package nativeside;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the game's native side: the shadows of the plug-ins' native methods record each call. */
public final class NativeSide {
    /** Each call as "name(arg, arg, ...)", in order. */
    public static final List<String> calls = new ArrayList<>();
    /**
     * When set, each recorded call is also echoed to standard output.
     */
    public static boolean print;

    private NativeSide() {
    }

    static synchronized void record(String name, Object... args) {
        String args1 = Arrays.deepToString(args);
        // deepToString gives "[1, x]"; dropping the brackets makes record("f", 1, "x") read "f(1,
        // x)", and a call with no arguments "f()".
        String call = name + "(" + args1.substring(1, args1.length() - 1) + ")";
        calls.add(call);
        if (print) {
            System.out.println("native <- " + call);
        }
    }

    /** The calls whose name starts with the given prefix. */
    public static synchronized List<String> named(String prefix) {
        List<String> found = new ArrayList<>();
        for (String call : calls) {
            if (call.startsWith(prefix)) {
                found.add(call);
            }
        }
        return found;
    }
}
