/*
 * Holds a byte array together with the IsExceeded flag fixed at construction.
 */
package com.jalvibex.library.network.data;

public class BufferInfo {

    public final byte[] Buffer;
    public final boolean IsExceeded;

    public BufferInfo(byte[] buffer, boolean isExceeded) {
        Buffer = buffer;
        IsExceeded = isExceeded;
    }

}
