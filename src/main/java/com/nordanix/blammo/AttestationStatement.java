/*
 * Extends the standard JWS payload with an "error" member, which the JSON parser fills through
 * @Key and leaves null when the payload lacks it.
 */
package com.nordanix.blammo;

import com.google.api.client.json.webtoken.JsonWebSignature;
import com.google.api.client.util.Key;

/**
 * The payload of a SafetyNet attestation JWS. The service sets "error" when it could not attest.
 */
public class AttestationStatement extends JsonWebSignature.Payload {
    @Key
    private String error;

    public String getError() {
        return error;
    }
}
