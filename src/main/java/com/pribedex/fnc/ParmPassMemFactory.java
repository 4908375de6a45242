/*
 * Maps SIZE (65536) bytes of the named exec file from offset and wraps them as one command area.
 */
package com.pribedex.fnc;

class ParmPassMemFactory {
    private final Server server;

    ParmPassMemFactory(Server server) {
        this.server = server;
    }

    UDFParmPassMem create(String filename, long offset) {
        return new UDFParmPassMem(server.mapSharedBuffer(filename, offset, UDFParmPassMem.SIZE));
    }
}
