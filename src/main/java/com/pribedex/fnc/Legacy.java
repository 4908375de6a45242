/*
 * Static switch, true only when fnc.legacy is "true"; it can be reassigned at run time.
 */
package com.pribedex.fnc;

class Legacy {
    static boolean keep = Boolean.getBoolean("fnc.legacy");
}
