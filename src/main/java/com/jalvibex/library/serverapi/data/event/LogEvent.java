package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.logs.JalvibexLog;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.Logger;

import java.util.logging.LogRecord;

import org.json.JSONObject;

/**
 * A log line with a message and a numeric level. It also exposes the JalvibexLog interface over the
 * same two fields.
 */
public class LogEvent extends Event implements JalvibexLog {
  private static final String sLogTag = LogEvent.class.getSimpleName();

  public String message;
  public int level;

  //region Construction

  public LogEvent() {
    super();
  }

  protected LogEvent(LogEvent src) {
    super(src);
    this.message = src.message;
    this.level = src.level;
  }

  public LogEvent(long timestamp) {
    super(timestamp);
  }

  /**
   * The timestamp comes from the record, not the current time. The record level is mapped to the
   * JalvibexLogLevel int.
   */
  public LogEvent(LogRecord logRecord) {
    super(logRecord.getMillis());
    this.message = logRecord.getMessage();
    this.level = JalvibexLogLevel.fromLogRecordLevel(logRecord.getLevel()).getIntValue();
  }

  //endregion

  //region with methods

  public LogEvent withMessage(String message) {
    this.message = message;
    return this;
  }

  public LogEvent withLevel(int level) {
    this.level = level;
    return this;
  }

  //endregion

  //region  JSON Conversion

  @Override
  public void fillJsonObject(final JSONObject jsonObject) {
    super.fillJsonObject(jsonObject);
    try {
      jsonObject.putOpt("message", message);
      // level is always written, as 0 when never set. A null message is left out.
      jsonObject.put("level", level);
    } catch (Exception ex) {
      Logger.logError(sLogTag, "Failed to convert to json.", ex);
    }
  }

  /**
   * Never returns null for non-null input. fillFromJson logs its own errors, so a bad field yields
   * an event holding whatever was read before it.
   */
  public static LogEvent fromJsonObject( final JSONObject obj) {
    if (obj == null) {
      return null;
    }

    LogEvent logEvent = new LogEvent();
    fillFromJson(obj, logEvent);

    return logEvent;
  }

  public static void fillFromJson( final JSONObject obj, LogEvent logEvent) {
    if (obj == null) {
      return;
    }
    try {
      // This call has its own try, so a bad timestamp is logged there and message and level are
      // still read.
      Event.fillFromJson(obj, logEvent);

      if (obj.has("message")) {
        logEvent.message = obj.getString("message");
      }

      if (obj.has("level")) {
        logEvent.level = obj.getInt("level");
      }
    } catch (Exception e) {
      Logger.logError(sLogTag, "Failed to parse json for: " + obj.toString(), e);
    }
  }

  //endregion

  //region equals, hashCode, toString

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // This uses getClass, so an InternalLogEvent never equals a plain LogEvent.
    if (o == null || getClass() != o.getClass()) return false;

    if (!super.equals(o)) return false;

    final LogEvent logEvent = (LogEvent) o;

    if (level != logEvent.level) return false;
    return message != null ? message.equals(logEvent.message) : logEvent.message == null;
  }

  @Override
  public int hashCode() {
    return ObjectUtils.hash(super.hashCode(), message, level);
  }

  //endregion

  //region Implementation of JalvibexLog

  @Override
  public String getMessage() {
    return message;
  }

  @Override
  public void setMessage(String message) {
    this.message = message;
  }

  @Override
  public JalvibexLogLevel getLevel() {
    // The stored int is converted back to a JalvibexLogLevel on every call.
    return JalvibexLogLevel.fromIntValue(level);
  }

  @Override
  public void setLevel(JalvibexLogLevel level) {
    // A null level is stored as Info.
    if (level == null) {
      level = JalvibexLogLevel.Info;
    }
    this.level = level.getIntValue();
  }
  
  //endregion
}
