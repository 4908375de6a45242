/*
 * toHexString writes two lowercase hex digits for each of the first length bytes, so {5,0,0,0}
 * gives 05000000 and the byte -1 gives ff.
 */
package com.pribedex.fnc;

class Log {
    static String toHexString(byte[] b, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(String.format("%02x", b[i]));
        }
        return sb.toString();
    }

    static void updatedebug(boolean on) {
        Loader.setDebug(on);
    }
}
