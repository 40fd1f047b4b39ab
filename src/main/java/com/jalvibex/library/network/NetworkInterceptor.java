/*
 * Records each okhttp3 call with NetworkEventRecorder. One random UUID per call ties the request
 * record to the later response or failure record, and exceptions are rethrown after they are
 * recorded.
 */
package com.jalvibex.library.network;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

public class NetworkInterceptor implements Interceptor {
  private static final String TAG = "l";

  @Override
  public Response intercept(Chain chain) throws IOException {
    String requestId = UUID.randomUUID().toString();
    NetworkEventRecorder.getInstance().recordRequest(chain, requestId);

    Response response = null;

    try {
      response = chain.proceed(chain.request());
    } catch (Exception failure) {
      NetworkEventRecorder.getInstance().recordResponse(chain, response, requestId, failure);
      throw failure;
    }

    // Reached only when proceed returned, so the null failure marks a normal response.
    NetworkEventRecorder.getInstance().recordResponse(chain, response, requestId, null);

    return response;
  }
}
