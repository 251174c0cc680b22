package com.selbevia.origo.api.util;

public class OrigoInputValidator {
}
