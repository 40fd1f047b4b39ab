package com.jalvibex.library.serverapi.data;

/**
 * Session settings sent by the server with a created session.
 */
public class Config {
    public boolean allow_anonymous;
}
