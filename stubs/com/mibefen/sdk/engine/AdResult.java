// Stand-in for the MibeFen SDK's result of one ad's check.
package com.mibefen.sdk.engine;

public class AdResult {
    private final AdStateResult adStateResult;

    public AdResult(AdStateResult adStateResult) { this.adStateResult = adStateResult; }
    public AdStateResult getAdStateResult() { return adStateResult; }
}
