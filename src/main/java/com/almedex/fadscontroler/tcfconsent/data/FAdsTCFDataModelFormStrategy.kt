/*
 * Enum naming two form strategies: a web view form and a native banner form.
 */
package com.almedex.fadscontroler.tcfconsent.data

enum class FAdsTCFDataModelFormStrategy {
    FAdsTCFDataModelWebViewForm,
    FAdsTCFDataModelNativeBannerForm
}
