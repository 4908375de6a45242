/*
 * Codes read from OP by ordinal, so declaration order is the numeric code; UDF_OP_ABORT is 5.
 */
package com.pribedex.fnc;

public enum OperationCode { UDF_OP_NULL, UDF_OP_INIT, UDF_OP_META, UDF_OP_EXECUTE, UDF_OP_RELEASE_JAR, UDF_OP_ABORT }
