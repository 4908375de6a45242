/*
 * One decoded call, filled by UDFParmPassMem.packJavaStack and reshaped by TblOpMetaData and
 * JXSPExecution.
 */
package com.pribedex.fnc;

public class Request {
    public UdfType udftype;
    public String jar;
    public String className;
    public String method;
    public Object[] args;
    public int tablePhase;
    public int sqlstateoffset;
}
