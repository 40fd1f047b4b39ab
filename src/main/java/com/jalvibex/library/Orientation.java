/*
 * Three orientation values; VideoConfig stores one as the recording orientation.
 */
package com.jalvibex.library;

public enum Orientation {
    Mixed,
    Portrait,
    Landscape
}
