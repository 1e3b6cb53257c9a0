// Stand-in for Verizon's ErrorInfo (the Verizon Ads SDK can't be had here).
package com.verizon.ads;

public class ErrorInfo {
    private final String description;

    public ErrorInfo(String description) { this.description = description; }

    public String getDescription() { return description; }
}
