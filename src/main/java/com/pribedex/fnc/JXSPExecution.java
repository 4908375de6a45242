/*
 * Loads the routine's class through JarManager, finds a public method by name and argument count,
 * calls it statically and packs the answer with Parcel into the bytes processit returns.
 * Aggregates get the phase and a context read from the command buffer ahead of their own
 * arguments, and the context is written back afterwards. Stored procedures answer with their out
 * arrays, and a table function's null result becomes the end-of-data SQLSTATE.
 */
package com.pribedex.fnc;

import com.pribedex.fnc.runtime.TblOpMetaData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// Runs one routine call of a request and packs its result.
class JXSPExecution {
    /**
     * Equals the 64 bytes from CONTEXT (88) up to META (152).
     */
    static final int sizeofContxt = 64;
    private final Request request;
    private final JarManager loader;
    private final UDFParmPassMem cmd;

    JXSPExecution(Request request, JarManager loader, Cache cache, UDFParmPassMem cmd, TblOpMetaData metaData,
                  Server server, byte[] semId, FNCSecInt fnc) {
        this.request = request;
        this.loader = loader;
        this.cmd = cmd;
    }

    byte[] processit() throws IOException {
        Object[] args = request.args;
        byte[] context = null;
        if (request.udftype == UdfType.MgcTTUDFAggr) {
            context = new byte[sizeofContxt];
            cmd.buf.get(UDFParmPassMem.CONTEXT, context);
            // With args [5] in phase 1, this gives [1, context, 5].
            args = new Object[args.length + 2];
            args[0] = request.tablePhase;
            args[1] = context;
            System.arraycopy(request.args, 0, args, 2, request.args.length);
        }
        Object result;
        try {
            Class<?> cls = loader.load(request.jar, request.className);
            Method method = null;
            for (Method m : cls.getMethods()) {
                // Overloads are told apart only by parameter count, not by parameter types.
                if (m.getName().equals(request.method) && m.getParameterCount() == args.length) {
                    method = m;
                }
            }
            if (method == null) {
                throw new NoSuchMethodException(request.className + "." + request.method);
            }
            result = method.invoke(null, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // A routine's unchecked exception or Error reaches the caller unwrapped, so its own
            // message shows in the error text; a checked cause arrives wrapped in IOException.
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new IOException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        ServerThread.closeReadLobs();
        if (context != null) {
            // Writing the array back carries the routine's changes to the next phase, as when a
            // running sum of 3, 4 and 5 reaches 12.
            cmd.buf.put(UDFParmPassMem.CONTEXT, context);
        }
        if (request.udftype == UdfType.MgcTTExtSP) {
            List<Object> outs = new ArrayList<Object>();
            for (Object arg : args) {
                // A procedure's answer is made only of its out arrays, in argument order; the
                // method's return value is replaced.
                if (arg instanceof int[] || arg instanceof String[]) {
                    outs.add(arg);
                }
            }
            result = outs.toArray();
        }
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        Parcel parcel = new Parcel(os);
        if (result == null && (request.udftype == UdfType.MgcTTUDFTblFnc || request.udftype == UdfType.MgcTTUDFTblFncVaryColumn)) {
            // End of data: the SQLSTATE at its offset.
            parcel.padding(request.sqlstateoffset);
            parcel.putStr("02000", 1, 5);
        } else {
            if (result instanceof Blob || result instanceof Clob) {
                ServerThread.addLob(result, "output");
            }
            parcel.put(result);
        }
        ServerThread.closeWriteLobs();
        ServerThread.stopLobWatch();
        return os.toByteArray();
    }
}
