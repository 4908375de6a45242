/*
 * phase is a copy of the PHASE field taken at reset, so getPhase returns the value from the last
 * reset, not a live read.
 */
package com.pribedex.fnc;

public class TblJava {
    private final FNCSecInt fnc;
    private int phase;

    TblJava(FNCSecInt fnc) {
        this.fnc = fnc;
    }

    void reset() {
        phase = fnc.cmd.buf.getInt(UDFParmPassMem.PHASE);
    }

    public int getPhase() {
        return phase;
    }
}
