/*
 * Immutable bundle handed to Application.execute. It holds the routine's FNCSecInt, whose cmd is
 * used to read input and write output, the table metadata, and untyped input, output and context
 * objects.
 */
package com.pribedex.fnc.operator;

import com.pribedex.fnc.FNCSecInt;
import com.pribedex.fnc.runtime.TblOpMetaData;

public class ServerSession {
    public final FNCSecInt fnc;
    public final TblOpMetaData metaData;
    public final Object input;
    public final Object output;
    public final Object context;

    public ServerSession(FNCSecInt fnc, TblOpMetaData metaData, Object input, Object output, Object context) {
        this.fnc = fnc;
        this.metaData = metaData;
        this.input = input;
        this.output = output;
        this.context = context;
    }
}
