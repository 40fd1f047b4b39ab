/*
 * Two storage locations; EventLogger passes one to the resource store to get file paths.
 */
package com.jalvibex.library.data;

public enum StorageType {
    External,
    Internal
}
