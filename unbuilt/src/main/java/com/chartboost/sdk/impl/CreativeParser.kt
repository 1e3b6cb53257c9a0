package com.chartboost.sdk.impl

import org.w3c.dom.Element

/**
 * Parser responsible for creative data extraction.
 */
internal object CreativeParser {
    /**
     * Parse creative data from an element.
     *
     * @param element The element to parse creative data from.
     * @return The creative data, or null when the element's trimmed text is empty.
     */
    fun parseCreative(element: Element): CreativeData? {
        val creativeType = XmlUtils.getAttributeValue(element, "creativeType")

        // Trimming removes the whitespace and newlines around the URL in the XML. Whitespace-only
        // text yields null rather than an empty URL.
        return element.textContent?.trim()?.takeIf { it.isNotEmpty() }?.let { url ->
            CreativeData(creativeType, url)
        }
    }
}
