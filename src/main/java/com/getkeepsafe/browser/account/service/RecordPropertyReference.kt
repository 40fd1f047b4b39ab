package com.getkeepsafe.browser.account.service

import kotlin.jvm.internal.PropertyReference1
import kotlin.reflect.KDeclarationContainer
import kotlin.reflect.KProperty1
import unnamed.ClassRefs
import unnamed.RecordChange

class RecordPropertyReference internal constructor() : PropertyReference1() {
    /**
     * Any receiver other than a RecordChange fails the cast with ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as RecordChange<*>).record

    /**
     * JVM getter descriptor; it must match the real return type of record.
     */
    override fun getSignature(): String = "getRecord()Lcom/getkeepsafe/core/jvm/manifests/core/records/ManifestRecord;"

    override fun getName(): String = "record"

    override fun getOwner(): KDeclarationContainer = ClassRefs.getOrCreateKotlinClass(RecordChange::class.java)

    companion object {
        @JvmField
        val instance: KProperty1<*, *> = RecordPropertyReference()
    }
}
