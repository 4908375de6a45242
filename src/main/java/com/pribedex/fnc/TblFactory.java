/*
 * Keeps each thread's current TblJava. get throws IllegalStateException when none was set, or when
 * BAD was set. clear removes the entry so a reused thread does not keep it.
 */
package com.pribedex.fnc;

public class TblFactory {
    static final TblJava BAD = new TblJava(null);
    private static final ThreadLocal<TblJava> current = new ThreadLocal<TblJava>();

    static void set(TblJava tj) {
        current.set(tj);
    }

    static void clear() {
        current.remove();
    }

    public static TblJava get() {
        TblJava tj = current.get();
        if (tj == null || tj == BAD) {
            throw new IllegalStateException("no table function on this thread");
        }
        return tj;
    }
}
