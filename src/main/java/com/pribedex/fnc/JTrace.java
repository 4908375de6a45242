/*
 * Static tracing helpers. add logs a message only when its level is at most fnc.trace (default 1),
 * add_stat sums call statistics over all threads under the class lock, and byteToLong_LEndian
 * decodes little-endian ids.
 */
package com.pribedex.fnc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class JTrace {
    private static final Logger log = LoggerFactory.getLogger(JTrace.class);
    private static final int level = Integer.getInteger("fnc.trace", 1);
    private static long calls, elapsed, user, system;

    static void add(int lvl, String msg) {
        if (lvl <= level) {
            log.info(msg);
        }
    }

    static synchronized void add_stat(int elapsedMs, int userMs, int systemMs) {
        calls++;
        elapsed += elapsedMs;
        user += userMs;
        system += systemMs;
        add(4, "stat calls:" + calls + " et:u:s=" + elapsed + ":" + user + ":" + system);
    }

    static long byteToLong_LEndian(byte[] b, int length) {
        long value = 0;
        // b[0] ends up lowest, so {0x01, 0x02} gives 0x0201 = 513; with more than eight bytes the
        // highest-index bytes shift out.
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (b[i] & 0xff);
        }
        return value;
    }
}
