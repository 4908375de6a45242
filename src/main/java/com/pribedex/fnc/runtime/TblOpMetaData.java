/*
 * Holds the input column types read from META and reshapes a decoded call with them. A contract
 * gets the type string as its sole argument, and any other call gets its flat arguments cut into
 * rows. readTblOpMetadata must run before setupRequest.
 */
package com.pribedex.fnc.runtime;

import com.pribedex.fnc.Cache;
import com.pribedex.fnc.OperationCode;
import com.pribedex.fnc.Request;
import com.pribedex.fnc.UDFParmPassMem;
import com.pribedex.fnc.UdfType;

import java.util.Arrays;

public class TblOpMetaData {
    // The input column types, one letter a column.
    public String inTypes;
    public int lastType;

    public void readTblOpMetadata(UDFParmPassMem cmd, OperationCode eventType) {
        inTypes = UDFParmPassMem.getStr(cmd.at(UDFParmPassMem.META));
    }

    public Request setupRequest(Request request, UDFParmPassMem cmd, Cache cache) {
        cmd.packJavaStack(request, cache);
        if (request.udftype == UdfType.MgcTTUDFTblContract) {
            request.args = new Object[] {inTypes};
            return request;
        }
        int n = inTypes.length();
        // With inTypes "IS" and args [1, a, 2, b], this gives rows [1, a] and [2, b]; arguments
        // past the last full row are dropped, and an empty inTypes divides by zero.
        Object[][] rows = new Object[request.args.length / n][];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = Arrays.copyOfRange(request.args, i * n, i * n + n);
        }
        request.args = new Object[] {rows};
        return request;
    }
}
