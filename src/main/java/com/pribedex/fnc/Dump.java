/*
 * Records one execute's input and output as hex and appends them as a single line to a fixed log
 * file while fnc.dump is set. write joins whatever before and after recorded; the output part
 * stays empty when after saw null.
 */
package com.pribedex.fnc;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;

class Dump {
    static boolean save = Boolean.getBoolean("fnc.dump");
    private final String line;
    private String input;
    private String output = "";

    Dump(UdfType type, int phase) {
        line = type + " phase:" + phase;
    }

    void before(UDFParmPassMem cmd) {
        byte[] b = new byte[cmd.buf.getInt(UDFParmPassMem.INLEN)];
        cmd.buf.get(UDFParmPassMem.INPUT, b);
        input = Log.toHexString(b, b.length);
    }

    void after(byte[] result) {
        if (result != null) {
            output = Log.toHexString(result, result.length);
        }
    }

    void write() throws FileNotFoundException {
        synchronized (Dump.class) {
            // The class lock keeps lines from concurrent server threads whole, and the file is
            // reopened in append mode on each write.
            PrintStream ps = new PrintStream(new FileOutputStream("/tmp/fnc-dump.log", true));
            ps.println(line + " in:" + input + " out:" + output);
            ps.close();
        }
    }
}
