/*
 * Declares the backend calls for Retrofit. Each method returns a Call that the caller runs with
 * execute or enqueue, and the path constants are resolved against the Retrofit base URL, which
 * Retrofit requires to end in a slash. The two message-list calls share one parameter set and
 * differ only in path.
 */
package com.jalvibex.library.serverapi;

import com.jalvibex.library.serverapi.data.CreateIssueRequest;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageRequest;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;
import com.jalvibex.library.serverapi.data.feedback.MarkMessageAsReadRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The backend's API, relative to the `endpoint` option. Sessions and issues carry their tokens in
 * the JSON body; feedback calls carry them as query parameters. A created issue names the URL its
 * bundle.zip is PUT to (CreateIssueResponse.result.endpoint).
 */
public interface JalvibexService {
    /**
     * Paths have no leading slash, so they stay relative to the base URL's path.
     */
    String SESSION_PATH = "v1/session";
    String ISSUE_PATH = "v1/issue";
    String MESSAGES_PATH = "v1/feedback/messages";
    String NEW_MESSAGES_PATH = "v1/feedback/messages/new";
    String ADD_MESSAGE_PATH = "v1/feedback/message";
    String MARK_READ_PATH = "v1/feedback/read";

    @POST(SESSION_PATH)
    Call<CreateSessionResponse> createSession(@Body CreateSessionRequest request);

    @POST(ISSUE_PATH)
    Call<CreateIssueResponse> createIssue(@Body CreateIssueRequest request);

    /**
     * after and count page the list, and empty is sent as the text true or false; Retrofit leaves
     * a null after out of the query.
     */
    @GET(MESSAGES_PATH)
    Call<GetMessagesResponse> getFeedbackMessages(@Query("app_token") String appToken, @Query("access_token") String accessToken,
                                                  @Query("after") String after, @Query("count") int count, @Query("empty") boolean empty);

    @GET(NEW_MESSAGES_PATH)
    Call<GetMessagesResponse> getFeedbackMessagesSinceNow(@Query("app_token") String appToken, @Query("access_token") String accessToken,
                                                          @Query("after") String after, @Query("count") int count, @Query("empty") boolean empty);

    /**
     * Tokens go in the query, while the message itself is the JSON body.
     */
    @POST(ADD_MESSAGE_PATH)
    Call<AddMessageResponse> addFeedbackMessage(@Query("app_token") String appToken, @Query("access_token") String accessToken,
                                                @Body AddMessageRequest request);

    @POST(MARK_READ_PATH)
    Call<EmptyResponse> markFeedbackMessageAsRead(@Query("app_token") String appToken, @Query("access_token") String accessToken,
                                                  @Body MarkMessageAsReadRequest request);
}
