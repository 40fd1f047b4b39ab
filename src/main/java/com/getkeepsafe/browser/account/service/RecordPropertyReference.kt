/*
 * Exposes the record property of RecordChange as a KProperty1 through one shared instance, so
 * callers expecting a property reference can name and read it.
 */
package com.getkeepsafe.browser.account.service

import kotlin.jvm.internal.PropertyReference1
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KProperty1
import unnamed.RecordChange

class RecordPropertyReference internal constructor() : PropertyReference1() {
    /**
     * A receiver that is not a RecordChange, null included, makes the cast throw.
     */
    override fun get(receiver: Any?): Any? = (receiver as RecordChange).record

    override fun getSignature(): String = "getRecord()Lunnamed/Record;"

    override val name: String get() = "record"

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(RecordChange::class.java)

    companion object {
        @JvmField
        val instance: KProperty1<*, *> = RecordPropertyReference()
    }
}
