/*
 * JSON-RPC result carrying a breakpoint id and its resolved location, serialized through Stetho's
 * annotated public fields.
 */
package com.zalrevio.libturbojs.service.debugger

import com.facebook.stetho.inspector.jsonrpc.JsonRpcResult
import com.facebook.stetho.json.annotation.JsonProperty

class BreakpointResolvedEvent : JsonRpcResult {
    @JvmField
    @JsonProperty
    var breakpointId: String? = null

    @JvmField
    @JsonProperty
    var location: LocationResponse? = null
}
