/*
 * Carries optional request settings (logging, an A/B group and a language) that are built only
 * through the nested Builder. The private constructor forces use of Builder, and the Builder's
 * internal constructor limits who can create one to this module.
 */
package com.dalmelio.xcmp.data

import unnamed.AbTestInfo
import unnamed.Logger

public class ConsentRequestParameters private constructor(
    val isLogEnabled: Boolean,
    val abTestInfo: AbTestInfo?,
    val language: String?
) {

    class Builder internal constructor() {

        private var abTestInfo: AbTestInfo? = null
        private var language: String? = null
        private var isLogEnabled: Boolean = false

        fun setAbTestInfo(groupName: String?, groupId: String?): Builder {
            // Both values must be non-null. A call such as ("A", null) clears any earlier group
            // instead of keeping it.
            abTestInfo = if (groupName == null || groupId == null) {
                null
            } else {
                AbTestInfo(groupName, groupId)
            }
            return this
        }

        fun setLanguage(language: String?): Builder {
            this.language = language
            return this
        }

        fun setLogEnabled(isLogEnabled: Boolean): Builder {
            // This switches Logger on or off right away, before build, and the setting is not
            // limited to the parameters being built.
            Logger.enabled.set(isLogEnabled)
            this.isLogEnabled = isLogEnabled
            return this
        }

        /**
         * An unset field keeps its default: null, null and false.
         */
        fun build(): ConsentRequestParameters {
            return ConsentRequestParameters(
                isLogEnabled,
                abTestInfo,
                language
            )
        }
    }
}
