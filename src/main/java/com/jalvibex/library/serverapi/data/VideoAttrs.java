/*
 * Carries a video's format and codec strings plus integer size, padding and frame-rate values, and
 * converts them to and from org.json objects. Writing skips null strings but emits the five int
 * keys even when they are 0. Reading copies only the keys present in the input.
 */
package com.jalvibex.library.serverapi.data;

import com.jalvibex.library.serialization.JsonConvertible;
import com.jalvibex.library.util.Logger;

import org.json.JSONObject;

public class VideoAttrs implements JsonConvertible {

  private static final String sLogTag = VideoAttrs.class.getSimpleName();

  public String format;

  public String codec;

  public int width;
  public int height;
  public int vpadding;
  public int hpadding;
  public int frame_rate;

  @Override
  public JSONObject toJsonObject() {
    final JSONObject jsonObject = new JSONObject();
    try {
      // putOpt leaves the key out entirely when the value is null, so a missing format or codec
      // reads back as null.
      jsonObject.putOpt("format", format);
      jsonObject.putOpt("codec", codec);
      jsonObject.put("width", width);
      jsonObject.put("height", height);
      jsonObject.put("vpadding", vpadding);
      jsonObject.put("hpadding", hpadding);
      jsonObject.put("frame_rate", frame_rate);
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }

    return jsonObject;
  }

  /**
   * Any present key of the wrong type, such as a non-numeric width, aborts the whole parse. The
   * error is logged and null is returned rather than a partly filled object.
   */
  public static VideoAttrs fromJsonObject(final JSONObject obj) {
    if (obj == null) {
      return null;
    }
    try {
      final VideoAttrs videoAttrs = new VideoAttrs();

      if (obj.has("format")) {
        videoAttrs.format = obj.getString("format");
      }

      if (obj.has("codec")) {
        videoAttrs.codec = obj.getString("codec");
      }

      if (obj.has("width")) {
        videoAttrs.width = obj.getInt("width");
      }

      if (obj.has("height")) {
        videoAttrs.height = obj.getInt("height");
      }

      if (obj.has("vpadding")) {
        videoAttrs.vpadding = obj.getInt("vpadding");
      }

      if (obj.has("hpadding")) {
        videoAttrs.hpadding = obj.getInt("hpadding");
      }

      if (obj.has("frame_rate")) {
        videoAttrs.frame_rate = obj.getInt("frame_rate");
      }

      return videoAttrs;
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
    }

    return null;
  }
}
