package com.assaabloy.mobilekeys.api.internal.statistics

/**
 * The names of the events the statistics server accepts.
 */
class ValidEventFilter(val events: Set<String>)
