package com.assaabloy.seos.access.domain;

/** The endpoint's parameters object as the applet keeps it. */
public class EndpointParameters extends DataObject {

    public EndpointParameters(byte[] data) {
        super(new SeosTag(0xFF02), data);
    }
}
