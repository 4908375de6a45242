/*
 * Interface for applications run against a ServerSession: execute does the work and may throw
 * IOException, and abort is the hook for stopping it from outside.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.operator.ServerSession;

import java.io.IOException;

public interface Application {
    void execute(ServerSession session) throws IOException;

    void abort();
}
