/*
 * Captures a failed WebView resource load as plain serializable fields: the request's gesture,
 * main-frame and redirect flags, and the error code with a readable constant name. Each nested
 * type can be built empty or from the platform object. The toString methods nest to give a
 * one-line summary for logging.
 */
package com.jalvibex.library.network.data;

import static android.webkit.WebViewClient.ERROR_AUTHENTICATION;
import static android.webkit.WebViewClient.ERROR_BAD_URL;
import static android.webkit.WebViewClient.ERROR_CONNECT;
import static android.webkit.WebViewClient.ERROR_FAILED_SSL_HANDSHAKE;
import static android.webkit.WebViewClient.ERROR_FILE;
import static android.webkit.WebViewClient.ERROR_FILE_NOT_FOUND;
import static android.webkit.WebViewClient.ERROR_HOST_LOOKUP;
import static android.webkit.WebViewClient.ERROR_IO;
import static android.webkit.WebViewClient.ERROR_PROXY_AUTHENTICATION;
import static android.webkit.WebViewClient.ERROR_REDIRECT_LOOP;
import static android.webkit.WebViewClient.ERROR_TIMEOUT;
import static android.webkit.WebViewClient.ERROR_TOO_MANY_REQUESTS;
import static android.webkit.WebViewClient.ERROR_UNKNOWN;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME;
import static android.webkit.WebViewClient.ERROR_UNSUPPORTED_SCHEME;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;

import java.io.Serializable;

public class WebViewErrorInfo implements Serializable {
    public Request Request;
    public Error Error;

    @Override
    public String toString() {
        // Nested parts print through their own toString, or as "null" when unset.
        return "WebViewErrorInfo{" +
                "Request=" + Request +
                ", Error=" + Error +
                '}';
    }

    public static class Error implements Serializable {
        public int ErrorCode;
        public String ErrorCodeName;

        public Error() {}

        /**
         * A null error leaves ErrorCode at 0 and ErrorCodeName null.
         */
        public Error(WebResourceError error) {
            if (error == null) {
                return;
            }

            ErrorCode = error.getErrorCode();

            // For example ERROR_TIMEOUT gives "WebViewClient.ERROR_TIMEOUT"; a code the switch
            // does not list keeps its number but leaves ErrorCodeName null.
            String codeNameBase = getCodeNameBase(ErrorCode);
            if (codeNameBase != null) {
                ErrorCodeName = "WebViewClient." + codeNameBase;
            }
        }

        @Override
        public String toString() {
            return "Error{" +
                    "ErrorCode=" + ErrorCode +
                    ", ErrorCodeName='" + ErrorCodeName + '\'' +
                    '}';
        }

        /**
         * Maps each listed WebViewClient error constant to its own identifier text; any other code
         * returns null.
         */
        private static String getCodeNameBase(int errorCode) {
            switch (errorCode) {
                case ERROR_UNKNOWN:
                    return "ERROR_UNKNOWN";
                case ERROR_HOST_LOOKUP:
                    return "ERROR_HOST_LOOKUP";
                case ERROR_UNSUPPORTED_AUTH_SCHEME:
                    return "ERROR_UNSUPPORTED_AUTH_SCHEME";
                case ERROR_AUTHENTICATION:
                    return "ERROR_AUTHENTICATION";
                case ERROR_PROXY_AUTHENTICATION:
                    return "ERROR_PROXY_AUTHENTICATION";
                case ERROR_CONNECT:
                    return "ERROR_CONNECT";
                case ERROR_IO:
                    return "ERROR_IO";
                case ERROR_TIMEOUT:
                    return "ERROR_TIMEOUT";
                case ERROR_REDIRECT_LOOP:
                    return "ERROR_REDIRECT_LOOP";
                case ERROR_UNSUPPORTED_SCHEME:
                    return "ERROR_UNSUPPORTED_SCHEME";
                case ERROR_FAILED_SSL_HANDSHAKE:
                    return "ERROR_FAILED_SSL_HANDSHAKE";
                case ERROR_BAD_URL:
                    return "ERROR_BAD_URL";
                case ERROR_FILE:
                    return "ERROR_FILE";
                case ERROR_FILE_NOT_FOUND:
                    return "ERROR_FILE_NOT_FOUND";
                case ERROR_TOO_MANY_REQUESTS:
                    return "ERROR_TOO_MANY_REQUESTS";
            }

            return null;
        }
    }

    public static class Request implements Serializable {
        public boolean HasGesture;
        public boolean IsForMainFrame;

        /**
         * Boxed so null can mean "not reported", which is what null input and devices below API
         * level N leave here.
         */
        public Boolean IsRedirect;

        public Request() {}

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public Request(WebResourceRequest request) {
            if (request == null) {
                return;
            }

            HasGesture = request.hasGesture();
            IsForMainFrame = request.isForMainFrame();

            // isRedirect exists only from API level N, so the call is guarded by the SDK check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                IsRedirect = request.isRedirect();
            }
        }

        @Override
        public String toString() {
            return "Request{" +
                    "HasGesture=" + HasGesture +
                    ", IsForMainFrame=" + IsForMainFrame +
                    ", IsRedirect=" + IsRedirect +
                    '}';
        }
    }

}
