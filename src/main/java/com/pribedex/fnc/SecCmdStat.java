/*
 * Command states written by ordinal into STAT; SEC_RESP, ordinal 1, marks an answered request.
 */
package com.pribedex.fnc;

public enum SecCmdStat { SEC_REQ, SEC_RESP, SEC_FAIL }
