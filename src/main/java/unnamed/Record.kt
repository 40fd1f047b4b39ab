/*
 * Base for records whose properties are delegated to keyed fields. Each field registers itself
 * here while it is being constructed. applyValues routes an incoming map to fields by key, and
 * getValues turns the fields back into a map. Field writes and sync() bracket their work with the
 * synchronizer's beginUpdate/endUpdate under its lock. Key 1 holds the id, key -32 the syncable
 * flag, and key 4 the tag.
 */
package unnamed

import java.util.Random

abstract class Record(
  private val tag: Int,
  isSyncable: Boolean
) {
  /**
   * Must be declared above the field properties, because their constructors call addField during
   * Record construction.
   */
  private val fieldsById = HashMap<Long, RecordField<*, *>>()
  /**
   * Values whose keys have no registered field; getValues returns them unless it is skipping
   * values.
   */
  private val extraValues = HashMap<Long, Any?>()

  private val idField = ObjectDelegate(
    args = FieldArgs(
      record = this,
      key = 1L,
      syncable = false,
      syncWhenNull = false,
      triggerSyncOnChange = false,
    ),
    cast = DefaultTemplates.stringConverter
  )

  private val syncableField = BooleanProperty(
    args = FieldArgs(
      record = this,
      key = -32L,
      syncable = false,
      syncWhenNull = false,
      triggerSyncOnChange = true,
    ),
    defaultValue = isSyncable
  )

  val isSyncable by syncableField

  var id by idField

  var synchronizer: RecordManifest = NoOpRecordManifest
    set(value) {
      field = value
      onSynchronizerChanged()
    }

  protected open fun onSynchronizerChanged() { }

  fun addField(field: RecordField<*, *>) {
    // A duplicate key throws IllegalArgumentException.
    require(!fieldsById.containsKey(key = field.key)) {
      "Fields declared with duplicate keys: ${field.key}"
    }

    this.fieldsById[field.key] = field
  }

  fun applyValues(values: Map<Long, Any?>) {
    values.forEach {
      (key, value) ->

      // key 4 holds the record's tag and is never applied
      if (key == 4L) {
        return@forEach
      }

      val field = this.fieldsById[key]

      if (field != null) {
        field.applyValue(this, value)
      }
      else {
        this.extraValues[key] = value
      }
    }
  }

  fun getValues(skipUnnecessarySyncValues: Boolean, skipSyncOnlyFields: Boolean = false):
      Map<Long, Any?> {
    val values = HashMap<Long, Any?>(fieldsById.size)

    if (!skipUnnecessarySyncValues) {
      values.putAll(from = this.extraValues)
    }

    // When skipping, a field is dropped if it is not syncable, or is null without syncWhenNull,
    // unless triggerSyncOnChange and skipSyncOnlyFields are both true; so the syncable flag
    // (syncable false, trigger true) appears only with both flags set.
    this.fieldsById.forEach { (key, field) ->
      if (skipUnnecessarySyncValues &&
          !(field.triggerSyncOnChange && skipSyncOnlyFields) &&
          (!field.syncable || (field.getValue() == null && !field.syncWhenNull))
      ) {
        return@forEach
      }

      values[key] = field.getValue()
    }

    // Written last, so the tag replaces any extra value held under key 4.
    values[4L] = this.tag

    return values
  }

  fun sync() {
    with (this.synchronizer) {
      // initId's id update re-enters this same lock and nests its own begin/end pair, which works
      // because JVM monitors are reentrant.
      synchronized(this.lock) {
        // 10002: request code for a forced sync
        beginUpdate(
          markDirty = true,
          reason = 10002
        )
        try {
          initId()
        }
        finally {
          endUpdate()
        }
      }
    }
  }

  protected open fun initId() {
    this.id = generateId()
  }

  fun resetSynchronizer() {
    this.synchronizer = NoOpRecordManifest
  }

  open fun generateId() = buildString {
    // Six characters, each drawn independently from a 62-character alphabet.
    repeat(6) {
      random.nextInt("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890".length).let {
        append("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890"[it])
      }
    }
  }

  override fun toString(): String = buildString {
    with (this) {
      append("<")
      append(this@Record.javaClass.simpleName)
      append(" id=")

      // Read by key so that an unset id prints as null instead of throwing the way the id property
      // does.
      val idField = this@Record.fieldsById[1L]

      append(idField?.getValue())
      
      //SYNCABLE
      append(", syncable=")
      append(this@Record.isSyncable)

      this@Record.fieldsById.values
        .sortedWith(FieldKeyComparator())
        .filter {
          it.key != 1L && it.key != -32L
        }
        .forEach {
          field ->

          append(", ")
          append(field.key)
          append("=")

          field.getValue().let {
            if (it is CharSequence) {
              append('"')
              // "a\r\nb" prints as "a⏎b", keeping the output on one line.
              append(it.replace(Regex("\r?\n"), "⏎"))
              append('"')
            }
            else {
              append(it)
            }
          }
        }

      //EXTRA VALUES
      if (this@Record.extraValues.isNotEmpty()) {
        append(", extraValues=")
        append(this@Record.extraValues)
      }

      //FINALIZE
      append(">")
    }
  }

  /**
   * Orders by ascending key, so -32 sorts before 1; non-RecordField elements throw
   * ClassCastException.
   */
  class FieldKeyComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
      compareValues((a as RecordField<*, *>).key, (b as RecordField<*, *>).key)
  }

  companion object {
    private val random = Random()
  }
}
