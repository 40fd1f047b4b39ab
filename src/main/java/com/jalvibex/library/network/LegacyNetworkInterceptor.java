/*
 * Records each call on a com.squareup.okhttp chain with NetworkEventRecorder. A fresh random UUID
 * links the request record to its later response or failure record, and any exception from
 * proceeding is recorded and then rethrown unchanged.
 */
package com.jalvibex.library.network;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

public class LegacyNetworkInterceptor implements Interceptor {
  private static final String TAG = "m";

  @Override
  public Response intercept(Chain chain) throws IOException {
    String requestId = UUID.randomUUID().toString();
    NetworkEventRecorder.getInstance().recordRequest(chain, requestId);

    // Stays null when proceed throws, so the failure record gets the exception in place of a
    // response.
    Response response = null;

    try {
      response = chain.proceed(chain.request());
    } catch (Exception failure) {
      NetworkEventRecorder.getInstance().recordResponse(chain, response, requestId, failure);
      throw failure;
    }

    NetworkEventRecorder.getInstance().recordResponse(chain, response, requestId, null);

    return response;
  }

}
