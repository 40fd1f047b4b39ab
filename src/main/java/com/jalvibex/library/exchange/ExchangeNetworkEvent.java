/*
 * Mutable holder of one network event supplied from outside the library, as public fields with no
 * logic or validation.
 */
package com.jalvibex.library.exchange;

import java.util.Map;

/**
 * A network event handed in by a companion module (JalvibexInternalAdapter.addNetworkEvent).
 */
public class ExchangeNetworkEvent {
    public long timestamp;
    public long size;
    public String id;
    public String type;
    public String url;
    public String method;
    public String error;
    public String no_body_reason;
    public String body;
    public String webSocketEventType;
    public int status;
    public boolean isSupplement;
    public boolean isFiltered;
    /**
     * Boxed, so it can be null as well as true or false.
     */
    public Boolean is_from_cache;
    public Object customError;
    public Map<String, String> headers;
}
