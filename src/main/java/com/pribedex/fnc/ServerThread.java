/*
 * Runs a worker loop over one shared-memory command slot. It blocks on a semaphore, reads the
 * operation code, and handles metadata reads, UDF execution or jar release. It then writes a
 * status into the slot and signals the semaphore back. Static helpers find the calling thread's
 * own instance from its thread name, which gives executing code its FNCSecInt and a per-thread LOB
 * registry. abort() may be called from another thread. It sets a volatile flag that run() checks
 * before and after each wait and in its finally block, where the slot is unmapped and marked
 * unused.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.operator.ServerSession;
import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance serves one slot of a ControlThread. getMyServerThread looks it up by vproc and
 * slot, so the thread running it must be named to match that pattern.
 */
public class ServerThread implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ServerThread.class);

    /**
     * Semaphore handle passed to eventWait and eventReqSet. On platform 2 it comes from the mapped
     * memory; otherwise it comes from jserver.openIPC.
     */
    final byte[] SemID;
    private final UDFParmPassMem cmd;
    private final FNCSecInt fnc;
    private final int index;
    private final UDFParmPassMem.Pointer ServBaseAddr;
    private final byte[] SecSrvEvnt;
    private final long BufferSize;
    private final byte[] EBDMSemID;
    private final ControlThread myControl;
    private final JarManager loader;

    boolean debug = false;
    private boolean lastdebug = false;
    private final Server jserver;
    private final String hex;
    /**
     * -9999 is a sentinel meaning no priority has been applied yet, or the last change failed;
     * either way, the next execute rereads and reapplies the group.
     */
    private int previousTaskPriority = -9999;
    /**
     * The profile group is read from cmd at most once per PriorityThreshold + 1 calls; PrioCounter
     * counts the calls in between that reuse the cached value.
     */
    private int PriorityThreshold = 1000;
    private int PrioCounter = 0;
    Cache cache;
    private Application application;
    private TblOpMetaData TblOpData = null;
    /**
     * Volatile because abort() writes it from another thread while run() polls it.
     */
    private volatile boolean abort;
    private String myID;
    /**
     * Null when no LOB watch is active. Keys are LOB objects and values are the mode strings
     * "input" or "output", which closeLobs matches on.
     */
    private Map<Object, String> lobsMap = null;

    /**
     * Compared with cmd.getsubClass() in FireAbort; execute passes the first and run() passes the
     * second after execution.
     */
    private short AMPHOOK_UDF_SECSRV_BEXE = 0xFF;
    private short AMPHOOK_UDF_SECSRV_AEXE = 0x100;
    /**
     * Milliseconds passed to Thread.sleep in FireAbort.
     */
    private int time_slp = 30000;
    static final String PIPE_NAME = "/tmp/udfsecsrvabort_fifo";

    /**
     * The index field is set from n and is what stop() passes to myControl.setStatus; the index
     * parameter only selects the exec file and appears in myID.
     */
    ServerThread(ControlThread myControl, int vproc, int index, int n, Server jserver, JarManager loader) {
        this.jserver = jserver;
        this.loader = loader;
        this.index = n;
        this.myControl = myControl;
        String filename = jserver.execFileName(vproc, index);
        this.cmd = new ParmPassMemFactory(jserver).create(filename, 0);
        this.ServBaseAddr = cmd.ServBaseAddr;
        this.BufferSize = cmd.BufferSize;
        this.SecSrvEvnt = cmd.getSecSrvEvnt();
        if (UDFParmPassMem.CPlatform == 2) {
            SemID = cmd.getSemID();
        } else {
            SemID = jserver.openIPC(this.SecSrvEvnt, filename);
        }
        EBDMSemID = SemID;
        // Trace label: SemID read as a little-endian number and printed in hex, appended to every
        // JTrace line from this thread.
        hex = String.format("%x", JTrace.byteToLong_LEndian(SemID, SemID.length));
        myID = String.format("V%d_I%d_S%d:", this.myControl.getVprocID(), n, index);
        if (log.isDebugEnabled()) {
            log.debug("Server Thread SemID: {}", hex);
            log.debug("EBDMServer Thread SemID in ServerThread(): {}", Log.toHexString(EBDMSemID, EBDMSemID.length));
        }
        this.fnc = new FNCSecInt(cmd, SemID, jserver);
        // First call passes true with zero totals; run() later calls it with false and the running
        // totals it keeps.
        cmd.getExecutionTime(true, 0, 0, 0, jserver);
    }

    /**
     * Throwing Abort once aborted makes any code on this thread that asks for the interface unwind
     * into run()'s Abort handler.
     */
    public FNCSecInt getFnc() {
        if (abort) {
            throw new Abort();
        }
        return this.fnc;
    }

    public static FNCSecInt getThreadFNCSecInt() {
        ServerThread thread = getMyServerThread();
        if (thread == null) {
            return null;
        }
        return thread.getFnc();
    }

    /**
     * A name such as "Exec_3-7_0" gives vproc 3 and slot 7; the last number is matched but not
     * used. Any other name returns null, so the static LOB helpers do nothing off a server thread.
     */
    private static ServerThread getMyServerThread() {
        Pattern pattern = Pattern.compile("^(Exec_)(\\d+)\\-(\\d+)\\_(\\d+)$");
        Matcher matcher = pattern.matcher(Thread.currentThread().getName());
        if (matcher.matches()) {
            int vproc = Integer.parseInt(matcher.group(2));
            int slot = Integer.parseInt(matcher.group(3));
            return JServer.ControlThreadArray[vproc].Servers[slot];
        }
        return null;
    }

    /**
     * Builds an error reply in the output stack: zero bytes up to the SQL state offset, the code
     * string, padding and the error text. The return code stays OK with SEC_RESP, so the error
     * travels in the payload. Any exception is only logged, so a failing report cannot escape
     * run()'s finally block.
     */
    void ErrorReport(ErrorCode.Return code, Throwable exception, UdfType type, int sqlOffset) {
        try {
            String status = code.getErrorText(exception);
            JTrace.add(0, myID + status);
            String text = "NCR:9:Error=9: " + status;
            int offset;
            // Aggregates write relative to a context area, so the offset is reduced by
            // sizeofContxt; for example, an sqlOffset of 64 writes 64 − sizeofContxt zero bytes.
            if (type == UdfType.MgcTTUDFAggr) {
                offset = sqlOffset - JXSPExecution.sizeofContxt;
            } else {
                offset = sqlOffset;
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Parcel parcel = new Parcel(os);
            os.write(new byte[offset]);
            int pad = parcel.putStr("39001", 1, 5);
            parcel.padding(8 - pad); // padding for the 5 char of "39001"
            parcel.putErrStr(text);
            cmd.putJavaStackForOutput(os.toByteArray());
            cmd.putErrorReturn(ErrorCode.Return.OK);
            cmd.putSecCmdStat(SecCmdStat.SEC_RESP);
            // Signals the waiting side that the error reply is ready to read.
            jserver.eventReqSet(SemID);
        } catch (Exception e) {
            log.error("", e);
        }
    }


    /**
     * Acts only when abort diagnostics are on and subClass matches the slot's subclass. It writes
     * an "abort session host:session" line to PIPE_NAME and then sleeps by vtype: 1 loops on sleep
     * until interrupted, 2 sleeps once for time_slp, and others do not sleep.
     */
    void FireAbort(UDFParmPassMem cmd, short subClass) {
        if (cmd.getAbtDiagOn() > 0 && subClass == cmd.getsubClass()) {
            String msg = String.format("abort session %d:%d", cmd.getlogicalhostid(), cmd.getSessionNo());
            try {
                PrintStream ps = new PrintStream(new FileOutputStream(PIPE_NAME));
                ps.println(msg);
                ps.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                int vtype = cmd.getvtype();
                if (vtype == 1) {
                    while (true)
                        Thread.sleep(time_slp);
                } else if (vtype == 2) {
                    Thread.sleep(time_slp);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    void execute(UDFParmPassMem cmd, Request request, Cache cache, TblJava tj) throws IOException {
        int prfGroup;
        // Example: after a read resets the counter to 0, the next 1000 calls reuse
        // previousTaskPriority while counting up to 1000, and the following call rereads it from
        // cmd.
        if (PrioCounter >= PriorityThreshold || previousTaskPriority == -9999) {
            prfGroup = cmd.getprfgrp();
            PrioCounter = 0;
        } else {
            prfGroup = previousTaskPriority;
            PrioCounter++;
        }
        FireAbort(cmd, AMPHOOK_UDF_SECSRV_BEXE);
        // The thread priority changes only when the group differs; a nonzero result resets the
        // sentinel so the next call rereads and retries.
        if ((previousTaskPriority == -9999) || (previousTaskPriority != prfGroup)) {
            int result = jserver.setServerThreadPriority(prfGroup);
            if (result != 0) {
                if (debug) {
                    Loader.log("Trying to change task priority from " + previousTaskPriority + " to " + prfGroup + " failed with error code " + result);
                }
                previousTaskPriority = -9999;
            } else {
                previousTaskPriority = prfGroup;
            }
        }
        // The cache.input timer brackets only the unpacking of input into the request.
        cache.input.start();
        tj.reset();
        TblFactory.set(tj);
        // Table operators and contracts are prepared from TblOpData, which META or the EXECUTE
        // branch must have filled, and setupRequest may return a different Request; other kinds
        // are packed straight from shared memory.
        if (request.udftype != UdfType.MgcTTUDFTblOp && request.udftype != UdfType.MgcTTUDFTblContract) {
            cmd.packJavaStack(request, cache);
        } else {
            request = TblOpData.setupRequest(request, cmd, cache);
        }
        log.debug("Execute UDF !!!!!");
        cache.input.stop();
        // Only table functions, or all non-SP kinds while Legacy.keep is set, keep tj as the
        // TblFactory value during execution; everything else sees BAD.
        if (request.udftype == UdfType.MgcTTExtSP) {
            TblFactory.set(TblFactory.BAD);
        } else if (request.udftype != UdfType.MgcTTUDFTblFnc && request.udftype != UdfType.MgcTTUDFTblFncVaryColumn && !Legacy.keep) {
            TblFactory.set(TblFactory.BAD);
        }
        // When Dump.save is on, a dump records the slot before execution and the output after it.
        Dump dump = Dump.save ? new Dump(request.udftype, request.tablePhase) : null;
        if (dump != null) {
            dump.before(cmd);
        }
        byte[] output = new JXSPExecution(request, this.loader, cache, cmd, TblOpData, jserver, SemID, fnc).processit();
        // Null output leaves the output stack as it was.
        if (output != null) {
            cmd.putJavaStackForOutput(output);
        }
        log.debug("UDF Execution done.");
        if (dump != null) {
            dump.after(output);
            dump.write();
        }
    }

    long getShdmemAddr() {
        return this.ServBaseAddr.getAddressInLong();
    }

    /**
     * Bit 0x01 of the general flags turns debug on for this thread and for Loader.
     */
    private void setLogMode(UDFParmPassMem cmd) {
        long flags = this.cmd.getEVLOpnFrameOp_GenFlags();
        this.debug = (flags & 0x01) != 0;
        Loader.setDebug(this.debug);
    }

    /**
     * Bit 0x04 marks the slot as busy: it is set after wakeup and cleared before each wait and at
     * the end of each event. For example, flags 0x03 become 0x07 when set and 0x03 again when
     * cleared with mask 0xfb.
     */
    private void setDirtyBit(UDFParmPassMem cmd) {
        cmd.setEVLOpnFrameOp_GenFlags(cmd.getEVLOpnFrameOp_GenFlags() | 0x04);
    }

    private void clearDirtyBit(UDFParmPassMem cmd) {
        cmd.setEVLOpnFrameOp_GenFlags(cmd.getEVLOpnFrameOp_GenFlags() & 0xfb);
    }

    @Override
    public void run() {
        ErrorCode.Return result;
        Throwable exception = null;
        this.cache = new Cache();
        int elapsedtime = 0;
        int userprocesstime = 0;
        int systemprocesstime = 0;
        int[] servertime = {-1, -1, -1};
        // Looks this instance up through the thread name, so fncsi is null unless run() executes
        // on a thread named Exec_vproc-slot_n.
        FNCSecInt fncsi = getThreadFNCSecInt();
        TblJava tj = null;
        // tj exists only on hybrid; the non-hybrid EXECUTE branch throws before execute is
        // reached, so a null tj never gets there.
        if (JServer.on_hybrid) {
            tj = new TblJava(fncsi);
        }
        Request request = new Request();
        while (true) {
            result = ErrorCode.Return.OK;
            exception = null;
            try {
                log.debug("Waiting SemID");
                if (abort) {
                    throw new Abort();
                }
                cache.semaphore.start();
                clearDirtyBit(cmd);
                // A failed wait breaks the loop. The finally block still runs with WAIT_FAILED, so
                // an error report is sent before run() returns.
                if (jserver.eventWait(SemID) != 0) {
                    result = ErrorCode.Return.WAIT_FAILED;
                    JTrace.add(0, myID + "semWaitFailed on sem:" + hex);
                    break;
                }

                setDirtyBit(cmd);
                cache.semaphore.stop();
                // Checked again because abort() may run while the thread is blocked in eventWait.
                if (abort) {
                    throw new Abort();
                }

                OperationCode eventType = cmd.getOperationCode();
                log.debug("Server execute event: {}", eventType);
                switch (eventType) {
                    case UDF_OP_NULL:
                    case UDF_OP_INIT:
                        log.debug("Server event: UDF_OP_NULL or UDF_OP_INIT");
                        break;
                    // Metadata is kept in TblOpData, created on first use, for the EXECUTE that
                    // follows.
                    case UDF_OP_META:
                        setLogMode(cmd);
                        if (TblOpData == null) {
                            TblOpData = new TblOpMetaData();
                        }
                        TblOpData.readTblOpMetadata(cmd, eventType);
                        break;
                    case UDF_OP_EXECUTE:
                        setLogMode(cmd);
                        log.debug("execute started...");
                        if (JServer.on_hybrid) {
                            cache.total.start_ms();
                            JServer.setThreadProcessPriority(cmd);
                            // ebdm mode loads an application class named by the slot and runs it
                            // in a ServerSession; the reference is dropped right after so abort()
                            // no longer reaches it.
                            if (JServer.ebdm) {
                                createApplication(fncsi);
                                application.execute(new ServerSession(fncsi, TblOpData, null, null, null));
                                application = null;
                            } else {
                                if (cmd.getEVLOpnFrameOp_udftype() == UdfType.MgcTTUDFTblContract ||
                                        cmd.getEVLOpnFrameOp_udftype() == UdfType.MgcTTUDFTblOp) {
                                    // read the metadata for table operators and contracts
                                    if (TblOpData == null) {
                                        TblOpData = new TblOpMetaData();
                                    }
                                    TblOpData.readTblOpMetadata(cmd, eventType);
                                    TblOpData.lastType = 32;
                                }
                                request.udftype = cmd.getEVLOpnFrameOp_udftype();
                                execute(cmd, request, cache, tj);
                                // Cleared after each execution, so every table operation reads its
                                // metadata afresh.
                                TblOpData = null;
                            }
                            FireAbort(cmd, AMPHOOK_UDF_SECSRV_AEXE);
                            // times holds elapsed, user and system totals; the diffs subtract the
                            // previous totals kept in locals. For example, a previous user total
                            // of 120 and times[1] of 150 give userdiff 30. The elapsed figure
                            // traced comes from the cache.total timer, not times[0].
                            int[] times = cmd.getExecutionTime(false, elapsedtime, userprocesstime, systemprocesstime, jserver);
                            int userdiff = times[1] - userprocesstime;
                            int sysdiff = times[2] - systemprocesstime;
                            elapsedtime = times[0];
                            userprocesstime = times[1];
                            systemprocesstime = times[2];
                            int elapseddiff = (int) cache.total.stopAndgetdiff_ms();
                            JTrace.add(4, myID + "sem:" + hex + " et:u:s=" + elapseddiff + ":" + userdiff + ":" + sysdiff);
                            JTrace.add_stat(elapseddiff, userdiff, sysdiff);

                            // statistic
                            if (Timer.enable && !JServer.ebdm) {
                                // The cache timings are appended to the log file only when the
                                // request's tablePhase is 24.
                                if (request.tablePhase == 24) {
                                    synchronized (Timer.enable) {
                                        PrintStream ps = new PrintStream(new FileOutputStream("/tmp/fnc-time.log", true));
                                        cache.report(ps);
                                        ps.close();
                                    }
                                }
                            }
                        } else {
                            // A non-hybrid EXECUTE becomes an EXCEPTION result through the generic
                            // handler and is reported as an error.
                            clearDirtyBit(cmd);
                            throw new UnsupportedOperationException();
                        }
                        log.debug("execute completed normally");
                        clearDirtyBit(cmd);
                        break;
                    case UDF_OP_RELEASE_JAR:
                        // The jar name bytes are decoded with the platform default charset.
                        String fileName = new String(cmd.getJarName());
                        this.loader.release(fileName);
                        log.debug("Release jar done normally: {}", fileName);
                        clearDirtyBit(cmd);
                        break;
                    default:
                        clearDirtyBit(cmd);
                        log.debug("Unexpected Server event !!!");
                }
            } catch (Abort e) {
                // Every handler records a result and the cause, drops TblOpData and clears the
                // busy bit, so the finally block can reply and the next event starts clean.
                result = ErrorCode.Return.ABORT;
                exception = e;
                TblOpData = null;
                log.info("transaction was aborted by server request: {}", this);
                JTrace.add(1, myID + " txn aborted sem:" + hex);
                clearDirtyBit(cmd);
            } catch (Exception e) {
                result = ErrorCode.Return.EXCEPTION;
                exception = e;
                TblOpData = null;
                log.error("server thread crashed with internal error:", exception);
                JTrace.add(0, myID + "crashed sem:" + hex);
                JTrace.add(0, myID + "crashed " + exception.getMessage());
                clearDirtyBit(cmd);
            } catch (OutOfMemoryError e) {
                // Called before the trace and reply are built, which also allocate.
                loader.outOfMemoryErrorClear(e);
                result = ErrorCode.Return.OUT_OF_MEMORY;
                exception = e;
                TblOpData = null;
                JTrace.add(0, myID + "OOMError sem:" + hex);
                clearDirtyBit(cmd);
            } catch (Throwable t) {
                result = ErrorCode.Return.THROWABLE;
                exception = t;
                TblOpData = null;
                log.error("server thread crashed with internal error:", exception);
                clearDirtyBit(cmd);
            } finally {
                application = null;
                // Holding myControl.Status serializes the reply or teardown with other users of
                // that lock.
                synchronized (myControl.Status) {
                    try {
                        // An aborted thread unmaps its buffer, marks its slot UNUSED and ends
                        // without a reply; abort() has already written ERRDISHOSTABORT and
                        // SEC_FAIL into the slot.
                        if (abort) {
                            stop(exception);
                            cache.clear();
                            cache = null;
                            JServer.anyClsPathChanged = true;
                            TblOpData = null;
                            return;
                        }
                        if (result == ErrorCode.Return.OK) {
                            log.debug("normal execution");
                            cmd.putErrorReturn(result);
                            cmd.putSecCmdStat(SecCmdStat.SEC_RESP);
                            // If signalling fails, the result becomes REQUEST_FAILED, which the
                            // check below turns into an error report.
                            if (jserver.eventReqSet(SemID) != 0) {
                                result = ErrorCode.Return.REQUEST_FAILED;
                                JTrace.add(1, myID + "evt_reqset failed: sem:" + hex);
                            } else {
                                log.debug("RESPONSE done normally");
                            }
                        }


                        // Every non-OK outcome, including WAIT_FAILED and REQUEST_FAILED, is
                        // reported using the udftype and sqlstateoffset of the last request.
                        if (result != ErrorCode.Return.OK && !abort) {
                            TblOpData = null;
                            ErrorReport(result, exception, request.udftype, request.sqlstateoffset);
                        }
                    } catch (OutOfMemoryError e) {
                        // Failures while replying are logged and swallowed, so the loop goes on to
                        // the next wait.
                        TblOpData = null;
                        loader.outOfMemoryErrorClear(e);
                        Loader.log(e);
                        log.error("", e);
                    } catch (Throwable t) {
                        TblOpData = null;
                        log.debug("Unexpected ===>");
                        log.error("", t);
                    }
                }
            }
        }
    }

    /**
     * Synchronized with abort(): either abort() sees the new application and aborts it, or this
     * method sees the flag already set and aborts the application itself. The named class must
     * implement ApplicationFactory and have a no-argument constructor.
     */
    private synchronized void createApplication(FNCSecInt fncsi) throws InstantiationException, IllegalAccessException, ClassNotFoundException, IOException {
        String name = cmd.getApplicationName();
        Class<?> cls = Class.forName(name);
        this.application = ((ApplicationFactory) cls.newInstance()).create(jserver, cmd, fncsi, SemID);
        if (abort) application.abort();
    }

    /**
     * Frees the mapped buffer and the controller slot, resets debug logging if it was on and
     * clears the thread's TblFactory value.
     */
    private void stop(Throwable exception) {
        log.info("ABORT: ", exception);
        log.debug("ABORT: unmap shared MMF");
        JTrace.add(1, myID + "ABORT: unmap MMF");
        jserver.removeSharedBuffer(ServBaseAddr.getAddressInLong(), BufferSize);
        myControl.setStatus(index, ControlThread.ThreadStatus.UNUSED);
        log.debug("ABORT: thread end !!!! ");
        if (debug) {
            debug = false;
            Log.updatedebug(debug);
        }
        TblFactory.clear();
    }

    /**
     * Writes the abort status into the slot before setting the flag; on platforms other than 2, it
     * also deletes the semaphore.
     */
    public synchronized void abort() {
        cmd.putErrorReturn(ErrorCode.Return.ERRDISHOSTABORT);
        cmd.putSecCmdStat(SecCmdStat.SEC_FAIL);
        this.abort = true;
        if (application != null) application.abort();
        if (UDFParmPassMem.CPlatform != 2) {
            jserver.delIPC(SemID);
        }
    }

    /**
     * The static LOB helpers act on the calling thread's instance and do nothing when there is
     * none or no watch is active.
     */
    public static void closeReadLobs() {
        ServerThread serverThread = getMyServerThread();
        if (serverThread != null) {
            serverThread.closeLobs(true);
        }
    }

    public static void closeWriteLobs() {
        ServerThread serverThread = getMyServerThread();
        if (serverThread != null) {
            serverThread.closeLobs(false);
        }
    }

    public static void addLob(Object obj, String mode) {
        ServerThread serverThread = getMyServerThread();
        if (serverThread != null) {
            serverThread.addLobOrClob(obj, mode);
        }
    }

    public static void startLobWatch() {
        ServerThread serverThread = getMyServerThread();
        if (serverThread != null) {
            serverThread.startBlobOrClobWatch();
        }
    }

    public static void stopLobWatch() {
        ServerThread serverThread = getMyServerThread();
        if (serverThread != null) {
            serverThread.stopBlobOrClobWatch();
        }
    }

    /**
     * Frees the remaining input LOBs, then the output ones, and drops the map, so later addLob
     * calls are ignored until a new watch starts.
     */
    private void stopBlobOrClobWatch() {
        if (lobsMap == null) {
            return;
        }

        if (!lobsMap.isEmpty()) {
            closeLobs(true);
            closeLobs(false);
            lobsMap.clear();
        }
        lobsMap = null;
    }

    /**
     * Ends any earlier watch, freeing its LOBs, before starting an empty registry.
     */
    private void startBlobOrClobWatch() {
        stopBlobOrClobWatch();
        lobsMap = new HashMap<Object, String>();
    }

    /**
     * Frees and removes only the entries whose mode equals "input" or "output" as requested;
     * removal goes through the iterator so the map can change during the loop.
     */
    private void closeLobs(boolean forInput) {
        if (lobsMap == null) {
            return;
        }

        String forWhat;
        if (forInput) {
            forWhat = "input";
        } else {
            forWhat = "output";
        }
        Iterator<Map.Entry<Object, String>> iter = lobsMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, String> entry = iter.next();
            String eForWhat = entry.getValue();
            if (eForWhat.equals(forWhat)) {
                Object obj = entry.getKey();
                if (obj instanceof Blob) {
                    ((Blob) obj).free();
                } else if (obj instanceof Clob) {
                    ((Clob) obj).free();
                }
                iter.remove();
            }
        }
    }

    /**
     * Registering the same object again with the same mode is a no-op; a different mode throws
     * UnsupportedOperationException. Lookup uses the object's equals and hashCode.
     */
    private void addLobOrClob(Object obj, String mode) {
        if (lobsMap == null) {
            return;
        }

        if (lobsMap.containsKey(obj)) {
            String eForWhat = lobsMap.get(obj);
            if (!eForWhat.equals(mode)) {
                throw new UnsupportedOperationException();
            }
        } else {
            lobsMap.put(obj, mode);
        }
    }

}
