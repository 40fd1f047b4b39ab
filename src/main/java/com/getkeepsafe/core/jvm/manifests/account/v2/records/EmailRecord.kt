/*
 * Holds one email address of an account as a record of stored integer and string fields, with a
 * primary flag, a verification status and an error. Each property delegate converts between the
 * stored value and the typed property, and the two derived flags read the converted status and
 * error.
 */
package com.getkeepsafe.core.jvm.manifests.account.v2.records

import unnamed.IntProperty
import unnamed.MappedStringField
import unnamed.FieldArgs
import unnamed.SyncRecord
import java.util.Locale

class EmailRecord : SyncRecord(
    tag = 5,
    syncable = true) {

  enum class Status(val value: Int) {
    NEW(0),
    PENDING(1),
    VERIFIED(2);

    companion object {
      fun fromValue(value: Int): Status {
        return Status.values().firstOrNull { it.value == value } ?: NEW
      }
    }
  }

  enum class Error(val value: Int) {
    NO_ERROR(0),
    REGISTERED(1),
    BAD_EMAIL(2),
    DELIVERY(3);

    companion object {
      fun fromValue(value: Int): Error {
        return values().firstOrNull { it.value == value } ?: NO_ERROR
      }
    }
  }

  // ----------------------Properties---------------------- //

  // Stored trimmed and lower-cased
  var email by MappedStringField(FieldArgs(this, 10L, true, true, false),
      toProperty = { it },
      fromProperty = { it.trim().toString().toLowerCase(Locale.ROOT) },
      default = "")

  /**
   * Writes 1 for true and 0 otherwise; reading compares with 1, so any other stored value reads as
   * false.
   */
  var isPrimary by IntProperty(FieldArgs(this, 11L, true, true, false),
      propGetter = { it == 1 },
      propSetter = { if (it == true) 1 else 0 },
      defaultValue = 0)

  /**
   * A stored code outside 0 to 2, for example 7, reads back as NEW.
   */
  var status: Status by IntProperty(FieldArgs(this, 12L, true, true, false),
      propGetter = { Status.fromValue(it) },
      propSetter = { it.value },
      defaultValue = Status.NEW.value)

  /**
   * Unknown stored codes read as NO_ERROR, so hasError is then false.
   */
  var error: Error by IntProperty(FieldArgs(this, 13L, false, true, false),
      propGetter = { Error.fromValue(it) },
      propSetter = { it.value },
      defaultValue = Error.NO_ERROR.value)

  // ----------------------Custom properties---------------------- //

  val isVerified: Boolean get() = status == Status.VERIFIED

  val hasError: Boolean get() = error != Error.NO_ERROR

  companion object

}
