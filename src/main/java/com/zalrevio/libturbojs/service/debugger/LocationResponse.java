package com.zalrevio.libturbojs.service.debugger;

import com.facebook.stetho.json.annotation.JsonProperty;

/**
 * A script position in the DevTools Debugger protocol.
 */
public class LocationResponse {
    @JsonProperty(required = true)
    public String scriptId;

    @JsonProperty(required = true)
    public int lineNumber;

    @JsonProperty
    public Integer columnNumber;
}
