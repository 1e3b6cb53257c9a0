// Stand-in for the Prebid SDK's external user id: its source and identifier.
package com.almedex.prebidsdk;

import java.util.Map;

public class ExternalUserId {
    private final String source;
    private final String identifier;
    private final Integer atype;
    private final Map<String, Object> ext;

    public ExternalUserId(String source, String identifier, Integer atype, Map<String, Object> ext) {
        this.source = source;
        this.identifier = identifier;
        this.atype = atype;
        this.ext = ext;
    }
}
