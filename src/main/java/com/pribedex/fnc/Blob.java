/*
 * Mutable holder for LOB bytes, which Parcel writes as a length-prefixed run; free sets the array
 * to null.
 */
package com.pribedex.fnc;

public class Blob {
    public byte[] value;

    public Blob(byte[] value) {
        this.value = value;
    }

    public void free() {
        value = null;
    }
}
