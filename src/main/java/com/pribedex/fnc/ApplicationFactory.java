/*
 * Builds an Application from the server, the command buffer, the routine's FNCSecInt view and the
 * semaphore id it works under.
 */
package com.pribedex.fnc;

import java.io.IOException;

public interface ApplicationFactory {
    Application create(Server server, UDFParmPassMem cmd, FNCSecInt fnc, byte[] semId) throws IOException;
}
