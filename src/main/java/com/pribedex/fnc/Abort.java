/*
 * Unchecked exception type with no members of its own beyond what RuntimeException holds.
 */
package com.pribedex.fnc;

public class Abort extends RuntimeException {
}
