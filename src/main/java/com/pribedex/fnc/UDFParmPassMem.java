/*
 * Gives typed access to one mapped exec file at fixed little-endian offsets. Header fields and the
 * context, output and event areas are accessed by absolute index, so buf's position never moves.
 * Length-prefixed data is read through at(), whose duplicates move only their own positions.
 * packJavaStack decodes a call from the input area into a Request, and results go back through
 * OUTPUT, RET and STAT.
 */
package com.pribedex.fnc;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

// One exec file shared with the database: a little-endian header, the input and the output area.
public class UDFParmPassMem {
    /**
     * Header ints take 4 bytes each from STAT 0 to SLOT 52, and EVENT and SEMID take 8 bytes each.
     * CONTEXT spans 64 bytes up to META, INPUT runs from 256 to 32768 (32512 bytes), and OUTPUT
     * runs from 32768 to SIZE (32768 bytes).
     */
    public static final int STAT = 0, OP = 4, RET = 8, UDFTYPE = 12, FLAGS = 16, PRFGRP = 20, ABTDIAG = 24,
            SUBCLASS = 28, VTYPE = 32, HOST = 36, SESSION = 40, PHASE = 44, SQLSTATE = 48, SLOT = 52, EVENT = 56,
            SEMID = 64, REQ = 72, RESP = 76, INLEN = 80, OUTLEN = 84, CONTEXT = 88, META = 152, INPUT = 256,
            OUTPUT = 32768, SIZE = 65536;
    // Event words and the command status are read and written through it, so the other process
    // sees the fields written before them.
    public static final VarHandle INT = MethodHandles.byteBufferViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);
    static int CPlatform = 1;

    public static class Pointer {
        final long id;
        final ByteBuffer buffer;

        Pointer(long id, ByteBuffer buffer) {
            this.id = id;
            this.buffer = buffer;
        }

        long getAddressInLong() {
            return id;
        }
    }

    final Pointer ServBaseAddr;
    final long BufferSize = SIZE;
    final ByteBuffer buf;
    private long initTime;

    UDFParmPassMem(Pointer pointer) {
        this.ServBaseAddr = pointer;
        this.buf = pointer.buffer;
    }

    public ByteBuffer at(int offset) {
        // duplicate() resets the byte order to big-endian, so it is set again; the position starts
        // at offset and moves as the caller reads.
        ByteBuffer b = buf.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        b.position(offset);
        return b;
    }

    public static byte[] getBytes(ByteBuffer in) {
        // Reads a 4-byte length, then that many bytes; a negative length, or one past the buffer's
        // end, throws.
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return b;
    }

    public static String getStr(ByteBuffer in) {
        return new String(getBytes(in), StandardCharsets.UTF_8);
    }

    byte[] getSecSrvEvnt() {
        byte[] b = new byte[8];
        buf.get(EVENT, b);
        return b;
    }

    byte[] getSemID() {
        byte[] b = new byte[8];
        buf.get(SEMID, b);
        return b;
    }

    OperationCode getOperationCode() {
        // The stored ordinal indexes values(): 5 gives UDF_OP_ABORT, and anything out of range
        // throws.
        return OperationCode.values()[buf.getInt(OP)];
    }

    UdfType getEVLOpnFrameOp_udftype() {
        return UdfType.values()[buf.getInt(UDFTYPE)];
    }

    long getEVLOpnFrameOp_GenFlags() {
        return buf.getInt(FLAGS);
    }

    void setEVLOpnFrameOp_GenFlags(long flags) {
        buf.putInt(FLAGS, (int) flags);
    }

    int getprfgrp() {
        return buf.getInt(PRFGRP);
    }

    int getAbtDiagOn() {
        return buf.getInt(ABTDIAG);
    }

    int getsubClass() {
        return buf.getInt(SUBCLASS);
    }

    int getvtype() {
        return buf.getInt(VTYPE);
    }

    public int getlogicalhostid() {
        return buf.getInt(HOST);
    }

    public int getSessionNo() {
        return buf.getInt(SESSION);
    }

    void putErrorReturn(ErrorCode.Return code) {
        buf.putInt(RET, code.ordinal());
    }

    void putSecCmdStat(SecCmdStat stat) {
        INT.setVolatile(buf, STAT, stat.ordinal());
    }

    public void putJavaStackForOutput(byte[] output) {
        // Output longer than 32768 bytes does not fit between OUTPUT and SIZE, so it throws before
        // OUTLEN is written.
        buf.put(OUTPUT, output);
        buf.putInt(OUTLEN, output.length);
    }

    byte[] getJarName() {
        return getBytes(at(INPUT));
    }

    String getApplicationName() {
        return getStr(at(INPUT));
    }

    // What follows the application name in the input area.
    public ByteBuffer getInput() {
        ByteBuffer in = at(INPUT);
        getBytes(in);
        return in;
    }

    public void packJavaStack(Request request, Cache cache) {
        ServerThread.startLobWatch();
        // Layout: jar, class, method and a type string, each length-prefixed UTF-8, then one value
        // for each letter of the type string.
        ByteBuffer in = at(INPUT);
        request.jar = getStr(in);
        request.className = getStr(in);
        request.method = getStr(in);
        String types = getStr(in);
        request.args = new Object[types.length()];
        for (int i = 0; i < types.length(); i++) {
            Object arg;
            switch (types.charAt(i)) {
                case 'I':
                    arg = in.getInt();
                    break;
                case 'S':
                    arg = getStr(in);
                    break;
                case 'B':
                    arg = new Blob(getBytes(in));
                    break;
                case 'C':
                    arg = new Clob(getStr(in));
                    break;
                // Out parameters read nothing: 'i' gives an int[1], and any other unlisted letter
                // gives a String[1] for the routine to fill.
                case 'i':
                    arg = new int[1];
                    break;
                default:
                    arg = new String[1];
            }
            if (arg instanceof Blob || arg instanceof Clob) {
                ServerThread.addLob(arg, "input");
            }
            request.args[i] = arg;
        }
        request.tablePhase = buf.getInt(PHASE);
        request.sqlstateoffset = buf.getInt(SQLSTATE);
    }

    // {elapsed ms since init, thread user ms, thread system ms}
    int[] getExecutionTime(boolean init, int elapsed, int user, int system, Server server) {
        ThreadMXBean mx = ManagementFactory.getThreadMXBean();
        if (init) {
            initTime = System.currentTimeMillis();
        }
        long userMs = mx.getCurrentThreadUserTime() / 1000000;
        long cpuMs = mx.getCurrentThreadCpuTime() / 1000000;
        // System time is CPU time minus user time, so 30 ms of CPU with 20 ms of user time gives
        // 10; elapsed counts from the last call made with init set.
        return new int[] {(int) (System.currentTimeMillis() - initTime), (int) userMs, (int) (cpuMs - userMs)};
    }
}
