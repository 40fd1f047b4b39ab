/*
 * Turns an HTTP response body into a typed response object for Retrofit, with the parser chosen by
 * the Type given at construction. convert casts the raw value to ResponseBody and delegates to
 * deserialize. deserialize compares that Type against five response classes and reads the body as
 * a string once, only for the class that matches.
 */
package com.jalvibex.library.converter;

import com.jalvibex.library.serialization.JsonUtils;
import com.jalvibex.library.serverapi.data.CreateIssueResponse;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.EmptyResponse;
import com.jalvibex.library.serverapi.data.feedback.AddMessageResponse;
import com.jalvibex.library.serverapi.data.feedback.GetMessagesResponse;

import java.io.IOException;
import java.lang.reflect.Type;

import okhttp3.ResponseBody;

import retrofit2.Converter;

class ResponseBodyConverter<T> implements Converter {

    /**
     * The target type this converter was built for; it decides every parse below.
     */
    private Type type;

    public ResponseBodyConverter(final Type type) {
        this.type = type;
    }

    @Override
    public T convert(final Object value) throws IOException {
        return deserialize((ResponseBody) value);
    }

    public T deserialize(ResponseBody value) throws IOException {
        T result = null;
        // The comparison is by reference, so a parameterized or other non-Class Type never matches
        // any branch.
        if (type == CreateSessionResponse.class) {
            result = (T) CreateSessionResponse.fromJsonString(value.string());
        } else if (type == CreateIssueResponse.class) {
            result = (T) CreateIssueResponse.fromJsonString(value.string());
        } else if (type == EmptyResponse.class) {
            result = (T) JsonUtils.fromJsonString(value.string(), EmptyResponse.FROM_JSON_CREATOR);
        } else if (type == AddMessageResponse.class) {
            result = (T) JsonUtils.fromJsonString(value.string(), AddMessageResponse.FROM_JSON_CREATOR);
        } else if (type == GetMessagesResponse.class) {
            result = (T) JsonUtils.fromJsonString(value.string(), GetMessagesResponse.FROM_JSON_CREATOR);
        }
        // Stays null when the type matched none of the classes, and in that case the body is never
        // read.
        return result;
    }
}
