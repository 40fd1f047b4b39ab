/*
 * Turns a value into a Retrofit request body. Objects implementing JsonConvertible become their
 * JSON text, encoded as UTF-8 into an okio buffer and sent as application/json. Any other value
 * gives null. convert only casts the value and delegates to toRequestBody.
 */
package com.jalvibex.library.converter;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.serialization.JsonUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import retrofit2.Converter;

class RequestBodyConverter<T> implements Converter {

    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public RequestBody convert(final Object value) throws IOException {
        return toRequestBody((T) value);
    }

    public RequestBody toRequestBody(T value) throws IOException {
        if (value instanceof JsonConvertible) {
            String json = JsonUtils.toJsonString(((JsonConvertible) value).toJsonObject());
            Buffer buffer = new Buffer();
            Writer writer = new OutputStreamWriter(buffer.outputStream(), UTF8);
            writer.write(json);
            // Closing flushes the encoded characters into the buffer; reading the buffer before
            // this could miss bytes still held by the writer.
            writer.close();
            return RequestBody.create(JSON_MEDIA_TYPE, buffer.readByteString());
        } else {
            // A null value also lands here, because instanceof is false for null.
            return null;
        }
    }
}
