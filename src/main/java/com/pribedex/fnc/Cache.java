/*
 * Groups three named timers for input, semaphore and total time; clear swaps in fresh zeroed
 * timers, and report prints one line for each, input first and total last.
 */
package com.pribedex.fnc;

import java.io.PrintStream;

public class Cache {
    Timer input, semaphore, total;

    Cache() {
        clear();
    }

    void clear() {
        input = new Timer("input");
        semaphore = new Timer("semaphore");
        total = new Timer("total");
    }

    void report(PrintStream ps) {
        ps.println(input);
        ps.println(semaphore);
        ps.println(total);
    }
}
