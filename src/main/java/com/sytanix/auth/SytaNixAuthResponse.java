/*
 * Declares only a static Jackson ObjectMapper field marked for injection.
 */
package com.sytanix.auth;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;

public class SytaNixAuthResponse {

    @Inject
    static ObjectMapper mapper;

}
