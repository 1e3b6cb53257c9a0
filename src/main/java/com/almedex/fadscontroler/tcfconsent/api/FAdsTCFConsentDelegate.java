/*
 * Callback contract through which consent flows report back, each method receiving an
 * FAdsTCFConsentData snapshot: two ask the implementer to present the consent screen or the
 * preference center, and five report not applied, success, failure, dismissal or timeout.
 */
package com.almedex.fadscontroler.tcfconsent.api;

import androidx.annotation.NonNull;

import com.almedex.fadscontroler.tcfconsent.data.FAdsTCFConsentData;

import org.jetbrains.annotations.NotNull;

public interface FAdsTCFConsentDelegate {
     void FAdsTCFShowConsentScreen(@NonNull FAdsTCFConsentData fAdsTCFconsentStatus);
     void FAdsTCFShowPreferenceCenter(@NonNull FAdsTCFConsentData fAdsTCFConsentStatus);

     //Callback events
     void FAdsTCFConsentNotApplied(@NotNull FAdsTCFConsentData fAdsTCFconsentStatus);
      void FAdsTCFConsentOnSuccess(@NotNull FAdsTCFConsentData fAdsTCFconsentStatus);
      void FAdsTCFConsentOnFailure(@NotNull FAdsTCFConsentData fAdsTCFconsentStatus);
      void FAdsTCFConsentOnDismissed(@NotNull FAdsTCFConsentData fAdsTCFconsentStatus);
      void FAdsTCFConsentOnTimeOut(@NotNull FAdsTCFConsentData fAdsTCFconsentStatus);

}
