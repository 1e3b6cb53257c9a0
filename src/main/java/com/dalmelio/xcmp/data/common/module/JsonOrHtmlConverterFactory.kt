/*
 * Lets one Retrofit instance parse both JSON and HTML by passing each converter lookup to one of
 * two wrapped factories. Response converters are picked by the method's annotations. Request
 * converters are picked by the method annotations, not the parameter ones. Whatever the chosen
 * factory returns, null included, is passed back unchanged.
 */
package com.dalmelio.xcmp.data.common.module

import java.lang.reflect.Type
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit

/**
 * Converts the bodies of a call marked @Html with the html factory, all others with the json one.
 */
class JsonOrHtmlConverterFactory(
    private val json: Converter.Factory,
    private val html: Converter.Factory
) : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? = pick(annotations).responseBodyConverter(type, annotations, retrofit)

    override fun requestBodyConverter(
        type: Type,
        parameterAnnotations: Array<out Annotation>,
        methodAnnotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<*, RequestBody>? =
        pick(methodAnnotations).requestBodyConverter(type, parameterAnnotations, methodAnnotations, retrofit)

    /**
     * With no annotations, or none of type Html, json is chosen.
     */
    private fun pick(annotations: Array<out Annotation>) = if (annotations.any { it is Html }) html else json
}
