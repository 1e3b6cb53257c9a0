/*
 * Models an external user ID as a source string plus zero or more unique IDs, and serialises it to
 * JSON. builder() is typed as SourceStep, so a caller going through it must call addSource before
 * it can reach addUniqueId or build(). addUniqueId can then be chained any number of times, and
 * build() copies the builder's state into a new instance.
 */
package com.amazon.aps.ads.common

import com.amazon.aps.ads.ApsAdUtils
import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * APS (Amazon Publisher Services) Data Model for External UserId Object
 */
class ApsExternalUserId private constructor(builder: Builder) {
    /**
     * Construction throws IllegalArgumentException if build() is called before addSource.
     */
    val source: String = builder.source ?: throw IllegalArgumentException("Source must not be null")
    /**
     * This is a snapshot of the builder's list, so later addUniqueId calls on the same builder do
     * not change an already-built instance.
     */
    private val uids: List<UniqueId> = builder.uids.toList()

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val json = JSONObject()
        json.put("source", source)
        // When no IDs were added, the uids key is left out entirely rather than written as an
        // empty array.
        if (uids.isNotEmpty()) {
            val uidList = JSONArray()
            for (uid in uids) {
                uidList.put(uid.toJson())
            }
            json.put("uids", uidList)
        }
        return json
    }

    class Builder : SourceStep {
        internal var source: String? = null
        internal val uids: MutableList<UniqueId> = ArrayList()

        override fun addSource(source: String): Builder {
            ApsAdUtils.checkNullAndLogInvalidArg(source)
            this.source = source
            return this
        }

        @JvmOverloads
        fun addUniqueId(id: String, atype: Int? = null, ext: Map<String, String>? = null): Builder {
            ApsAdUtils.checkNullAndLogInvalidArg(id)
            uids.add(UniqueId(id, atype, ext))
            return this
        }

        fun build(): ApsExternalUserId {
            return ApsExternalUserId(this)
        }
    }

    class UniqueId(val id: String, val atype: Int?, val ext: Map<String, String>?) {

        @Throws(JSONException::class)
        fun toJson(): JSONObject {
            val json = JSONObject()
            json.put("id", id)
            // The atype and ext keys are written only when they are non-null.
            atype?.let{it -> json.put("atype", it)}
            ext?.let{it -> json.put("ext", JSONObject(it))}
            return json
        }
    }

    interface SourceStep {
        fun addSource(source: String): Builder
    }

    companion object {
        @JvmStatic
        fun builder(): SourceStep {
            return Builder()
        }
    }
}
