/*
 * Runs one vproc's control loop. It maps the vproc's ctl exec file, opens its event and gives each
 * UNUSED slot a new ServerThread on its own thread. It then answers control requests until
 * eventWait returns nonzero. Status and Servers are indexed by slot; startServers holds the Status
 * lock while it claims slots, and setStatus writes without it.
 */
package com.pribedex.fnc;

import java.util.Arrays;

class ControlThread implements Runnable {
    enum ThreadStatus { UNUSED, USED }

    final ThreadStatus[] Status;
    final ServerThread[] Servers;
    private final Server server;
    private final int vproc;
    private final JarManager loader;

    ControlThread(Server server, int vproc, int threads, JarManager loader) {
        this.server = server;
        this.vproc = vproc;
        this.loader = loader;
        Status = new ThreadStatus[threads];
        Arrays.fill(Status, ThreadStatus.UNUSED);
        Servers = new ServerThread[threads];
    }

    int getVprocID() {
        return vproc;
    }

    void setStatus(int n, ThreadStatus status) {
        Status[n] = status;
    }

    private void startServers() {
        synchronized (Status) {
            for (int n = 0; n < Status.length; n++) {
                // Only UNUSED slots get a thread, so an INIT after an abort refills just the freed
                // slots and leaves running ones alone.
                if (Status[n] == ThreadStatus.UNUSED) {
                    Servers[n] = new ServerThread(this, vproc, n, n, server, loader);
                    Status[n] = ThreadStatus.USED;
                    new Thread(Servers[n], "Exec_" + vproc + "-" + n + "_" + n).start();
                }
            }
        }
    }

    @Override
    public void run() {
        String filename = server.execFileName(vproc, -1);
        UDFParmPassMem cmd = new ParmPassMemFactory(server).create(filename, 0);
        byte[] semId = server.openIPC(cmd.getSecSrvEvnt(), filename);
        startServers();
        while (server.eventWait(semId) == 0) {
            OperationCode op = cmd.getOperationCode();
            if (op == OperationCode.UDF_OP_INIT) {
                startServers();
            } else if (op == OperationCode.UDF_OP_ABORT) {
                // SLOT must hold the index of a started slot; an index outside 0..threads-1, or an
                // empty slot, throws and ends run.
                Servers[cmd.buf.getInt(UDFParmPassMem.SLOT)].abort();
            }
            // Every control request is answered OK: the result first, then the status, and RESP
            // last.
            cmd.putErrorReturn(ErrorCode.Return.OK);
            cmd.putSecCmdStat(SecCmdStat.SEC_RESP);
            server.eventReqSet(semId);
        }
    }
}
