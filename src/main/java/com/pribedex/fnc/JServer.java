/*
 * Implements Server with memory-mapped files and polling. Each mapped region is registered under a
 * fresh counter id, and that id, written as eight little-endian bytes, serves as the semaphore id.
 * main starts one ControlThread per vproc, and all of them share one JarManager. A request arrives
 * as a nonzero REQ word that eventWait polls for and clears, and eventReqSet answers by setting
 * RESP. Once delIPC removes an id, waits on it return -1.
 */
package com.pribedex.fnc;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

public class JServer implements Server {
    static ControlThread[] ControlThreadArray;
    /**
     * True unless fnc.hybrid is exactly "false"; ebdm, by contrast, is true only when fnc.ebdm is
     * "true" in any case.
     */
    static boolean on_hybrid = !"false".equals(System.getProperty("fnc.hybrid"));
    static boolean ebdm = Boolean.getBoolean("fnc.ebdm");
    /**
     * Once set, the next JarManager.load clears it and closes every cached class loader; volatile
     * so the loading thread sees the change.
     */
    static volatile boolean anyClsPathChanged = false;

    private final String dir;
    // Shared buffers and events, each under its own id.
    private final Map<Long, ByteBuffer> mapped = new ConcurrentHashMap<Long, ByteBuffer>();
    private final AtomicLong ids = new AtomicLong();

    JServer(String dir) {
        this.dir = dir;
    }

    // JServer <dir> <vprocs> <threads>
    public static void main(String[] args) {
        new File(args[0]).mkdirs();
        JServer server = new JServer(args[0]);
        JarManager loader = new JarManager();
        int vprocs = Integer.parseInt(args[1]);
        ControlThreadArray = new ControlThread[vprocs];
        for (int v = 0; v < vprocs; v++) {
            ControlThreadArray[v] = new ControlThread(server, v, Integer.parseInt(args[2]), loader);
            new Thread(ControlThreadArray[v], "Control_" + v).start();
        }
    }

    public String execFileName(int vproc, int n) {
        // An n of -1 names the vproc's control file: vproc 2 gives dir/exec_2_ctl, and slot 5 of
        // it gives dir/exec_2_5.
        return dir + "/exec_" + vproc + "_" + (n == -1 ? "ctl" : String.valueOf(n));
    }

    public UDFParmPassMem.Pointer mapSharedBuffer(String filename, long offset, long size) {
        // CREATE makes the file if it is absent, and a READ_WRITE map past its end grows it to
        // offset+size. The mapping stays valid after the channel closes.
        try (FileChannel ch = FileChannel.open(Paths.get(filename), StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE)) {
            ByteBuffer buffer = ch.map(FileChannel.MapMode.READ_WRITE, offset, size).order(ByteOrder.LITTLE_ENDIAN);
            // Ids start at 1 and each call gets a new one, even for the same file and offset, so
            // one file may be mapped under several ids.
            long id = ids.incrementAndGet();
            mapped.put(id, buffer);
            return new UDFParmPassMem.Pointer(id, buffer);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void removeSharedBuffer(long addr, long size) {
        mapped.remove(addr);
    }

    public byte[] openIPC(byte[] event, String filename) {
        UDFParmPassMem.Pointer p = mapSharedBuffer(filename, 0, UDFParmPassMem.SIZE);
        UDFParmPassMem.INT.setVolatile(p.buffer, UDFParmPassMem.REQ, 0);
        UDFParmPassMem.INT.setVolatile(p.buffer, UDFParmPassMem.RESP, 0);
        // Id 3, for example, becomes 03 00 00 00 00 00 00 00, which event and delIPC turn back
        // into 3 with JTrace.byteToLong_LEndian.
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(p.getAddressInLong()).array();
    }

    private ByteBuffer event(byte[] semId) {
        return mapped.get(JTrace.byteToLong_LEndian(semId, semId.length));
    }

    public void delIPC(byte[] semId) {
        mapped.remove(JTrace.byteToLong_LEndian(semId, semId.length));
    }

    public int eventWait(byte[] semId) {
        ByteBuffer b;
        // Polls about once a millisecond while the id is registered, and clearing REQ consumes the
        // pending request.
        while ((b = event(semId)) != null) {
            if ((int) UDFParmPassMem.INT.getVolatile(b, UDFParmPassMem.REQ) != 0) {
                UDFParmPassMem.INT.setVolatile(b, UDFParmPassMem.REQ, 0);
                return 0;
            }
            LockSupport.parkNanos(1000000);
        }
        return -1;
    }

    public int eventReqSet(byte[] semId) {
        ByteBuffer b = event(semId);
        if (b == null) {
            return -1;
        }
        UDFParmPassMem.INT.setVolatile(b, UDFParmPassMem.RESP, 1);
        return 0;
    }

    public int setServerThreadPriority(int group) {
        return setPriority(group);
    }

    static void setThreadProcessPriority(UDFParmPassMem cmd) {
        setPriority(cmd.getprfgrp());
    }

    private static int setPriority(int group) {
        if (group < 0 || group > 3) {
            return -1;
        }
        // Groups 0..3 map to Java priorities 4..7 around NORM_PRIORITY 5, so group 3 gives 7; only
        // the calling thread changes.
        Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1 + group);
        return 0;
    }
}
