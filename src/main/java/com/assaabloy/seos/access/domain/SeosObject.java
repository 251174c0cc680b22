package com.assaabloy.seos.access.domain;

/** A Seos TLV object: its tag and its value. */
public interface SeosObject {

    SeosTag seosTag();

    byte[] seosData();
}
