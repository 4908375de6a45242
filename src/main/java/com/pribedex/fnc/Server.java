/*
 * Host services a server thread uses: naming and mapping exec files, creating, deleting, waiting
 * on and answering events, and setting thread priority. JServer's int methods return 0 on success
 * and -1 on failure.
 */
package com.pribedex.fnc;

public interface Server {
    String execFileName(int vproc, int n);

    UDFParmPassMem.Pointer mapSharedBuffer(String filename, long offset, long size);

    void removeSharedBuffer(long addr, long size);

    byte[] openIPC(byte[] event, String filename);

    void delIPC(byte[] semId);

    int eventWait(byte[] semId);

    int eventReqSet(byte[] semId);

    int setServerThreadPriority(int group);
}
