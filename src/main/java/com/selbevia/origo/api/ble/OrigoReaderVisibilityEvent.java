package com.selbevia.origo.api.ble;

public class OrigoReaderVisibilityEvent {
}
