package com.pribedex.fnc;

// What a routine reaches of its server thread.
public class FNCSecInt {
    public final UDFParmPassMem cmd;
    public final byte[] semId;
    public final Server server;

    FNCSecInt(UDFParmPassMem cmd, byte[] semId, Server server) {
        this.cmd = cmd;
        this.semId = semId;
        this.server = server;
    }
}
