/*
 * Holds one parsed number and the index where parsing stopped.
 */
package com.jalvibex.library.logs;

public class ParseState {

    public Integer value;
    public int position;
}
