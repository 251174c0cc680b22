package com.selbevia.origo.api.util;

public class OrigoAndroidComponentUtil {
}
