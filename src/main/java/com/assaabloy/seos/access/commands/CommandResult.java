package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.StatusWord;

/** The outcome of a command: status, status word and the response read from its data. */
public class CommandResult<T> {

    public enum Status {
        SUCCESS,
        FAILED
    }

    private final Status status;
    private final StatusWord statusWord;
    private final T responseData;

    public CommandResult(Status status, StatusWord statusWord, T responseData) {
        this.status = status;
        this.statusWord = statusWord;
        this.responseData = responseData;
    }

    public Status status() {
        return status;
    }

    public StatusWord statusWord() {
        return statusWord;
    }

    public boolean hasResponseData() {
        return responseData != null;
    }

    public T responseData() {
        return responseData;
    }
}
