/*
 * Mutable holder for character LOB text, which Parcel writes as length-prefixed UTF-8; free sets
 * it to null.
 */
package com.pribedex.fnc;

public class Clob {
    public String value;

    public Clob(String value) {
        this.value = value;
    }

    public void free() {
        value = null;
    }
}
