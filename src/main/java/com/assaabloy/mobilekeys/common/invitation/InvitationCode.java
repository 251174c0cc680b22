package com.assaabloy.mobilekeys.common.invitation;

/**
 * An invitation code names its key server environment in its first character, a hexadecimal digit.
 */
public final class InvitationCode {

    private InvitationCode() {
    }

    public static int environmentFromCode(String invitationCode) {
        if (invitationCode == null || invitationCode.isEmpty()) {
            throw new IllegalArgumentException("Empty invitation code");
        }
        int code = Character.digit(invitationCode.charAt(0), 16);
        if (code < 0) {
            throw new IllegalArgumentException("Invitation code names no environment");
        }
        return code;
    }
}
