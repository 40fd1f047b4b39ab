/*
 * Callback for the result of bundle generation: success delivers GenerationInfo; failure also
 * passes the SendBundleInfo and the error.
 */
package com.jalvibex.library.send;

import com.jalvibex.library.data.GenerationInfo;
import com.jalvibex.library.data.SendBundleInfo;

public interface SendBundleCallback
{
    void onGenerationComplete(GenerationInfo generationInfo);
    void onGenerationError(GenerationInfo generationInfo, SendBundleInfo sendBundleInfo, Throwable getGenerationError);
}
