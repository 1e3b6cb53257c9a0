package com.lanbezo.fadscontroler.tcfconsent.api;

import androidx.annotation.NonNull;

import com.lanbezo.fadscontroler.tcfconsent.data.FAdsTCFConsentData;

/**
 * Hears the consent screens being shown and the outcome of a consent flow, each with the current
 * consent data.
 */
public interface FAdsTCFConsentDelegate {
    void FAdsTCFShowConsentScreen(@NonNull FAdsTCFConsentData fAdsTCFConsentData);

    void FAdsTCFShowPreferenceCenter(@NonNull FAdsTCFConsentData fAdsTCFConsentData);

    void FAdsTCFConsentNotApplied(@NonNull FAdsTCFConsentData fAdsTCFConsentData);

    void FAdsTCFConsentOnSuccess(@NonNull FAdsTCFConsentData fAdsTCFConsentData);

    void FAdsTCFConsentOnFailure(@NonNull FAdsTCFConsentData fAdsTCFConsentData);

    void FAdsTCFConsentOnDismissed(@NonNull FAdsTCFConsentData fAdsTCFConsentData);

    void FAdsTCFConsentOnTimeOut(@NonNull FAdsTCFConsentData fAdsTCFConsentData);
}
