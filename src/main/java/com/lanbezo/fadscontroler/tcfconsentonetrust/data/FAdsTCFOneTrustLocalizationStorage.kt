/*
 * Holds one lazily built phrase per language and gathers them into a list, so any caller can match
 * or look up a phrase whatever language the text is in.
 */
package com.lanbezo.fadscontroler.tcfconsentonetrust.data

val english by lazy {
    "partners"
}

val japanese by lazy {
    "「詳細を確認」"
}

val korean by lazy {
    "자세히 보기"
}

val chineseTraditional by lazy {
    "「瞭解更多」".trim()
}

val chineseSimplified by lazy {
    "了解更多"
}

val french by lazy {
    "partenaires"
}

val german by lazy {
    "Partner"
}

val indonesian by lazy {
    "mitra"
}

val italian by lazy {
    "partner"
}

val polish by lazy {
    "partnerzy"
}

val portuguese by lazy {
    "parceiros"
}

val russian by lazy {
    "партнеры"
}

val spanish by lazy {
    "socios"
}

val swedish by lazy {
    "partner"
}

val turkish by lazy {
    "ortaklarımıza"
}

val vietnamese by lazy {
    "đối tác"
}

val arrayOfLocalization by lazy {
    // Reading this list forces all sixteen lazies in a fixed order; italian and swedish hold the
    // same word, so the list has duplicates and index positions, not distinct values, identify the
    // language.
    arrayListOf(english, japanese, korean, chineseTraditional, chineseSimplified, french, german, indonesian, italian, polish, portuguese, russian, spanish, swedish, turkish, vietnamese)
}
