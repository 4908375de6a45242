/*
 * Routine kinds read from UDFTYPE by ordinal, so declaration order is the numeric code, with
 * MgcTTUDFScalar as 0.
 */
package com.pribedex.fnc;

public enum UdfType {
    MgcTTUDFScalar, MgcTTUDFAggr, MgcTTUDFTblFnc, MgcTTUDFTblFncVaryColumn, MgcTTUDFTblOp, MgcTTUDFTblContract, MgcTTExtSP
}
