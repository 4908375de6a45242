/*
 * Static routines cover several calling shapes: plain scalars, a thrown error, an aggregate whose
 * running state sits in a caller-owned byte array, a phase-driven row source, a procedure that
 * answers through output arrays, a LOB call that remembers the previous call, a row operator and a
 * loop that never returns normally.
 */
package demo;

import com.pribedex.fnc.Blob;
import com.pribedex.fnc.Clob;
import com.pribedex.fnc.ServerThread;
import com.pribedex.fnc.TblFactory;

import java.nio.ByteBuffer;

// Routines the tests compile into a jar and call through the stand-in.
public class Udf {
    /**
     * Set together by lob, so a non-null lastClob means the other two are set as well.
     */
    static Clob lastClob;
    static Blob lastBlob;
    static Clob lastResult;

    public static int add(int a, int b) {
        return a + b;
    }

    public static String hello(String s) {
        return "hello " + s;
    }

    public static int session() {
        return ServerThread.getThreadFNCSecInt().cmd.getSessionNo();
    }

    public static int fail(int a) {
        throw new IllegalStateException("boom " + a);
    }

    public static int prio() {
        return Thread.currentThread().getPriority();
    }

    // Phase 0 starts the sum, 1 adds a value, 2 gives the total.
    public static int sum(int phase, byte[] context, int value) {
        // The total lives in the first four bytes of context, so context needs at least four
        // bytes. For example, phase 0, then phase 1 with 5, then phase 1 with 7, then phase 2
        // returns 12.
        ByteBuffer sum = ByteBuffer.wrap(context);
        if (phase == 0) {
            sum.putInt(0, 0);
        } else if (phase == 1) {
            sum.putInt(0, sum.getInt(0) + value);
        } else if (phase != 2) {
            throw new IllegalStateException("phase " + phase);
        }
        return sum.getInt(0);
    }

    public static Object[] rows(String s) {
        int phase = TblFactory.get().getPhase();
        // For input "a" at phase 1 this gives {1, "a1"}; from phase 3 on, null is returned.
        return phase < 3 ? new Object[] {phase, s + phase} : null;
    }

    public static void proc(int a, int[] twice, String[] text) {
        // Results go back through element 0 of each one-element array.
        twice[0] = 2 * a;
        text[0] = "x" + a;
    }

    // Tells what the watch left of the previous call's LOBs.
    public static Clob lob(Clob c, Blob b) {
        // The first call yields an empty suffix, and later calls yield the previous call's three
        // values joined by commas.
        String previous = lastClob == null ? "" : lastClob.value + "," + lastBlob.value + "," + lastResult.value;
        lastClob = c;
        lastBlob = b;
        lastResult = new Clob(c.value + new String(b.value) + previous);
        return lastResult;
    }

    public static Object[][] op(Object[][] rows) {
        for (Object[] row : rows) {
            // Each first column must be an Integer. It is scaled in place, and the same array is
            // returned.
            row[0] = 10 * (Integer) row[0];
        }
        return rows;
    }

    public static String contract(String inputTypes) {
        return inputTypes + "I";
    }

    public static int spin() {
        // This exits only if the call throws.
        while (true) {
            ServerThread.getThreadFNCSecInt();
        }
    }
}
