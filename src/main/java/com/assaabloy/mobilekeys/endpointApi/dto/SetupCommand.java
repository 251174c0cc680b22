package com.assaabloy.mobilekeys.endpointApi.dto;

/**
 * A step of the endpoint's setup with the key server, as the setup reporter counts and reports it.
 */
public class SetupCommand {

    public enum CommandType {
        POLL,
        PERSONALIZE,
        CDM,
        AKE
    }

    private CommandType commandType;

    public CommandType getCommandType() {
        return commandType;
    }
}
