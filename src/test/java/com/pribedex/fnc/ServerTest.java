/*
 * Starts one JServer with one vproc and three slots in a temporary directory, builds the demo
 * routines from a test resource into a jar, and sends each test's commands through Vproc.run. All
 * tests share the running server and its static switches (on_hybrid, ebdm, Legacy.keep,
 * Timer.enable, Dump.save), so a test that flips one restores it in finally. Slot 0 takes the
 * ordinary calls.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.operator.ServerSession;
import db.Vproc;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import javax.tools.ToolProvider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

// Drives a JServer in this JVM through the database stand-in. Slot 1 is for aborts, slot 2 for priorities.
class ServerTest {
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static Path tmp;
    private static String udf;

    @BeforeAll
    static void start() throws Exception {
        tmp = Files.createTempDirectory("fnc");
        JServer.main(new String[] {tmp.toString(), "1", "3"});
        udf = jar("Udf", new String(ServerTest.class.getResourceAsStream("/demo/Udf.java").readAllBytes(), StandardCharsets.UTF_8));
        // The first startServers sets Servers[2] last, so once it is non-null all three slots
        // exist.
        while (JServer.ControlThreadArray[0].Servers[2] == null) {
            Thread.sleep(10);
        }
    }

    private static String jar(String name, String source) throws Exception {
        Path classes = Files.createTempDirectory(tmp, name);
        Path file = Files.writeString(classes.resolve(name + ".java"), source);
        // The routines compile against the server's own classes, located through where
        // ServerThread was loaded from.
        String serverClasses = Paths.get(ServerThread.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.toString(), "-cp", serverClasses, file.toString()));
        String jar = tmp.resolve(name + ".jar").toString();
        // Only the demo directory goes into the jar, so sources must declare package demo;
        // building the same name again overwrites the jar.
        java.util.spi.ToolProvider.findFirst("jar").get().run(System.out, System.err, "cf", jar, "-C", classes.toString(), "demo");
        return jar;
    }

    // "exec_0_0 [name=value ...] COMMAND ...": words split at single spaces, so two spaces give an empty word.
    private static String call(String line) throws Exception {
        // The tmp prefix turns exec_0_0 into the path JServer.execFileName(0, 0) gives, and
        // exec_0_ctl into the control file.
        return Vproc.run((tmp + "/" + line).split(" "));
    }

    private static String scalar(String slot, String method, String types, String args) throws Exception {
        return call(slot + " call MgcTTUDFScalar " + udf + " demo.Udf " + method + " " + types + " " + args);
    }

    private static String abortAndRestart(Future<String> busy) throws Exception {
        // The half-second wait lets the busy call start before the abort arrives. The slot must
        // then be seen UNUSED before start, or INIT would skip it.
        Thread.sleep(500);
        assertEquals("OK", call("exec_0_ctl slot=1 abort"));
        String answer = busy.get();
        while (JServer.ControlThreadArray[0].Status[1] != ControlThread.ThreadStatus.UNUSED) {
            Thread.sleep(10);
        }
        assertEquals("OK", call("exec_0_ctl start"));
        return answer;
    }

    /**
     * create returns this, so abort reaches the same instance execute runs on, and the volatile
     * flag lets the spinning thread see it.
     */
    public static class Echo implements ApplicationFactory, Application {
        private volatile boolean aborted;

        public Application create(Server server, UDFParmPassMem cmd, FNCSecInt fnc, byte[] semId) {
            return this;
        }

        public void execute(ServerSession session) throws java.io.IOException {
            // Reads the text after the application name: "wait" spins until aborted, and anything
            // else is echoed at once as a length-prefixed string.
            String text = UDFParmPassMem.getStr(session.fnc.cmd.getInput());
            while (text.equals("wait") && !aborted) {
                Thread.onSpinWait();
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            new Parcel(os).put("echo " + text);
            session.fnc.cmd.putJavaStackForOutput(os.toByteArray());
        }

        public void abort() {
            aborted = true;
        }
    }

    @Test
    void answersNullAndInit() throws Exception {
        assertEquals("OK", call("exec_0_0 null"));
        assertEquals("OK", call("exec_0_0 init"));
    }

    @Test
    void callsScalarRoutines() throws Exception {
        assertEquals("5", scalar("exec_0_0", "add", "II I", "2 3"));
        assertEquals("hello db", scalar("exec_0_0", "hello", "S S", "db"));
        // The doubled space gives an empty word before I, and the answer 7 is the value put in the
        // SESSION field.
        assertEquals("7", scalar("exec_0_0 session=7", "session", " I", ""));
    }

    @Test
    void reportsErrorsAndGoesOn() throws Exception {
        // After a routine throws, the same slot must still serve the next call.
        assertEquals("SQLSTATE 39001 NCR:9:Error=9: EXCEPTION java.lang.IllegalStateException: boom 1", scalar("exec_0_0", "fail", "I I", "1"));
        assertEquals("5", scalar("exec_0_0", "add", "II I", "2 3"));
        JServer.on_hybrid = false;
        try {
            assertEquals("SQLSTATE 39001 NCR:9:Error=9: EXCEPTION java.lang.UnsupportedOperationException", scalar("exec_0_0", "add", "II I", "2 3"));
        } finally {
            JServer.on_hybrid = true;
        }
    }

    @Test
    void keepsTheAggregateContext() throws Exception {
        String sum = " call MgcTTUDFAggr " + udf + " demo.Udf sum I I ";
        // Phase 0 answers 0, phase 1 adds 3, 4 and 5 in turn, and phase 2 answers 3+4+5 = 12 from
        // the kept context; phase 9 fails.
        assertEquals("0", call("exec_0_0 phase=0" + sum + "0"));
        for (int value = 3; value <= 5; value++) {
            call("exec_0_0 phase=1" + sum + value);
        }
        assertEquals("12", call("exec_0_0 phase=2" + sum + "0"));
        assertEquals("SQLSTATE 39001 NCR:9:Error=9: EXCEPTION java.lang.IllegalStateException: phase 9", call("exec_0_0 phase=9" + sum + "0"));
    }

    @Test
    void servesTableFunctionsPhaseByPhase() throws Exception {
        for (String type : new String[] {"MgcTTUDFTblFnc", "MgcTTUDFTblFncVaryColumn"}) {
            String rows = " call " + type + " " + udf + " demo.Udf rows S IS a";
            assertEquals("1 a1", call("exec_0_0 phase=1" + rows));
            // Phase 3 has no row, so both table kinds answer the end-of-data SQLSTATE.
            assertEquals("SQLSTATE 02000", call("exec_0_0 phase=3" + rows));
        }
        // Called as a scalar, the table routine fails unless Legacy.keep is on.
        assertTrue(scalar("exec_0_0 phase=1", "rows", "S IS", "a").startsWith("SQLSTATE 39001 NCR:9:Error=9: EXCEPTION java.lang.IllegalStateException"));
        Legacy.keep = true;
        try {
            assertEquals("1 a1", scalar("exec_0_0 phase=1", "rows", "S IS", "a"));
        } finally {
            Legacy.keep = false;
        }
    }

    @Test
    void runsTableOperatorsAndContracts() throws Exception {
        // meta must come first: it stores the input types IS that split the four arguments into
        // two rows.
        assertEquals("OK", call("exec_0_0 meta IS"));
        assertEquals("10 a 20 b", call("exec_0_0 call MgcTTUDFTblOp " + udf + " demo.Udf op ISIS IS 1 a 2 b"));
        // The empty word after contract passes no argument types, so the routine's only argument
        // is the stored type string.
        assertEquals("ISI", call("exec_0_0 call MgcTTUDFTblContract " + udf + " demo.Udf contract  S"));
    }

    @Test
    void returnsOutParameters() throws Exception {
        // Types Iis give one int input, then an int out array and a string out array; the answer
        // packs the two outs, 42 and x21.
        assertEquals("42 x21", call("exec_0_0 call MgcTTExtSP " + udf + " demo.Udf proc Iis IS 21"));
    }

    @Test
    void freesLobsAfterTheCall() throws Exception {
        assertEquals("xy", scalar("exec_0_0", "lob", "CB C", "x y"));
        // The nulls in the second answer depend on the first call's LOBs having been freed, so
        // these calls must run in this order.
        assertEquals("pqnull,null,null", scalar("exec_0_0", "lob", "CB C", "p q"));
    }

    @Test
    void runsAndAbortsEbdmApplications() throws Exception {
        JServer.ebdm = true;
        try {
            assertEquals("echo hi", call("exec_0_0 app " + Echo.class.getName() + " hi"));
            // The waiting application runs on slot 1, so the abort hits it and slot 0 stays free.
            Future<String> waiting = pool.submit(() -> call("exec_0_1 app " + Echo.class.getName() + " wait"));
            assertEquals("FAIL ERRDISHOSTABORT", abortAndRestart(waiting));
        } finally {
            JServer.ebdm = false;
        }
    }

    @Test
    void loadsAReleasedJarAnew() throws Exception {
        String ver = jar("Ver", "package demo; public class Ver { public static int v() { return 1; } }");
        String v = "exec_0_0 call MgcTTUDFScalar " + ver + " demo.Ver v  I";
        assertEquals("1", call(v));
        // The rebuilt jar keeps answering 1 while its loader is cached; only after release does
        // the new class load.
        jar("Ver", "package demo; public class Ver { public static int v() { return 2; } }");
        assertEquals("1", call(v));
        assertEquals("OK", call("exec_0_0 release " + ver));
        assertEquals("2", call(v));
    }

    @Test
    void abortsAndRestartsAServerThread() throws Exception {
        Future<String> spinning = pool.submit(() -> scalar("exec_0_1", "spin", " I", ""));
        assertEquals("FAIL ERRDISHOSTABORT", abortAndRestart(spinning));
        assertEquals("5", scalar("exec_0_1", "add", "II I", "2 3"));
    }

    @Test
    void writesAbortDiagnostics() throws Exception {
        Path fifo = Paths.get(ServerThread.PIPE_NAME);
        Files.deleteIfExists(fifo);
        // Subclass 7 writes nothing, while subclass 255 with host 3 and session 9 writes one line
        // to the pipe file.
        scalar("exec_0_0 abtdiag=1 subclass=7", "add", "II I", "2 3");
        assertFalse(Files.exists(fifo));
        scalar("exec_0_0 abtdiag=1 subclass=255 host=3 session=9", "add", "II I", "2 3");
        assertEquals("abort session 3:9\n", Files.readString(fifo));
    }

    @Test
    void appendsTheCacheReportInPhase24() throws Exception {
        Path log = Paths.get("/tmp/fnc-time.log");
        Files.deleteIfExists(log);
        Timer.enable = true;
        try {
            // Phase 1 writes no report; phase 24 appends the three timer lines, with total last.
            scalar("exec_0_0 phase=1", "add", "II I", "2 3");
            assertFalse(Files.exists(log));
            scalar("exec_0_0 phase=24", "add", "II I", "2 3");
        } finally {
            Timer.enable = false;
        }
        List<String> lines = Files.readAllLines(log);
        assertEquals(3, lines.size());
        assertTrue(lines.get(2).startsWith("total count:"));
    }

    @Test
    void dumpsEachExecute() throws Exception {
        Path log = Paths.get("/tmp/fnc-dump.log");
        Files.deleteIfExists(log);
        Dump.save = true;
        try {
            scalar("exec_0_0 phase=4", "add", "II I", "2 3");
        } finally {
            Dump.save = false;
        }
        String line = Files.readString(log);
        assertTrue(line.startsWith("MgcTTUDFScalar phase:4 in:"), line);
        // 05000000 is the int 5 in little-endian hex.
        assertTrue(line.endsWith(" out:05000000\n"), line);
    }

    @Test
    void logsAFailedPriorityChangeInDebugMode() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            // Priorities set here stay on slot 2's thread, and without flags=1 the failed change
            // to group 9 is not logged.
            scalar("exec_0_2 prfgrp=9", "add", "II I", "2 3");
            assertFalse(log.toString().contains("Trying to change task priority"));
            scalar("exec_0_2 flags=1 prfgrp=9", "add", "II I", "2 3");
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString().contains("Trying to change task priority from -9999 to 9 failed with error code -1"));
        // 7 matches 5 - 1 + 3 from JServer.setPriority for group 3.
        assertEquals("7", scalar("exec_0_2 prfgrp=3", "prio", " I", ""));
    }
}
