/*
 * Accumulates nanoTime intervals: start records the begin, and stop adds the interval to total and
 * counts it. stopAndgetdiff_ms returns the last interval truncated to milliseconds, so 2,500,000
 * ns gives 2.
 */
package com.pribedex.fnc;

class Timer {
    static Boolean enable = Boolean.getBoolean("fnc.timer");
    private final String name;
    private long begin, last, total, count;

    Timer(String name) {
        this.name = name;
    }

    void start() {
        begin = System.nanoTime();
    }

    void stop() {
        last = System.nanoTime() - begin;
        total += last;
        count++;
    }

    void start_ms() {
        start();
    }

    long stopAndgetdiff_ms() {
        stop();
        return last / 1000000;
    }

    @Override
    public String toString() {
        return name + " count:" + count + " total_ms:" + total / 1000000;
    }
}
