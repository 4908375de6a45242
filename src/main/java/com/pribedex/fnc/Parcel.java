/*
 * Nothing is buffered or counted here: each put writes straight through to the stream. A reader
 * must know the order and types of the values to split them again.
 */
package com.pribedex.fnc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Little-endian output parcel: ints, and strings and LOBs as an int length and the bytes.
public class Parcel {
    private final OutputStream out;

    public Parcel(OutputStream out) {
        this.out = out;
    }

    // Writes length chars of charSize bytes, zero padded; returns the bytes written.
    public int putStr(String s, int charSize, int length) throws IOException {
        // copyOf cuts or zero-pads the encoded bytes to charSize*length. ("ab", 2, 3) writes 61 00
        // 62 00 00 00, and ("02000", 1, 5) writes exactly five bytes.
        byte[] b = Arrays.copyOf(s.getBytes(charSize == 2 ? StandardCharsets.UTF_16LE : StandardCharsets.UTF_8), charSize * length);
        out.write(b);
        return b.length;
    }

    public void padding(int n) throws IOException {
        out.write(new byte[n]);
    }

    public void putErrStr(String s) throws IOException {
        putBytes(s.getBytes(StandardCharsets.UTF_8));
    }

    private void putBytes(byte[] b) throws IOException {
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).array());
        out.write(b);
    }

    public void put(Object value) throws IOException {
        // Object arrays, String[] included, are flattened in order; a null value or element writes
        // nothing, and an int[] gives only its first element.
        if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                put(o);
            }
        } else if (value instanceof int[]) {
            put(((int[]) value)[0]);
        } else if (value instanceof Integer) {
            // put(5) writes 05 00 00 00; put("ab") falls through to toString and writes 02 00 00
            // 00 61 62.
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((Integer) value).array());
        } else if (value instanceof Blob) {
            putBytes(((Blob) value).value);
        } else if (value instanceof Clob) {
            putErrStr(((Clob) value).value);
        } else if (value != null) {
            putErrStr(value.toString());
        }
    }
}
