/*
 * Routes commands to applets registered by AID and keeps the session's selection and response
 * state. An applet is registered in two steps: registerAid stores a Registration and marks its AID
 * pending, then bindApplet attaches the applet to that entry. selectApplet and selectByAid
 * deselect the current applet, select the new one and hand a command to processCommand. While the
 * applet runs, it fills dataBuffer through appendData. processCommand copies that output, appends
 * a status word and clears the buffer. Every path that selects or processes shares dataBuffer,
 * selectedAid and activeApplet, and processCommand is the only synchronized method.
 */
package app.ble;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Session state for a card-level dispatcher.
 * Manages AID registration and the applet registry.
 */
public class CardSession {

    /**
     * Four-byte header that encodeSelect puts in front of every AID it encodes.
     */
    private static final byte[] commandHeader = {0x0, -92, 4, 0};
    private Aid selectedAid;
    private Aid pendingAid;
    private Map<Aid, Registration> registry = new HashMap<>();
    /**
     * Output buffer of 256 bytes filled by appendData; dataLength is the next write offset and the
     * current output size.
     */
    private byte[] dataBuffer;
    private short dataLength;
    private BaseEngine activeApplet;
    private Aid previousAid;
    /**
     * Holds the command as last built by processCommand, not the reply; copyResponse reads it
     * back.
     */
    private byte[] responseBuffer;
    private byte[] statusWord;

    public CardSession() {
        dataBuffer = CryptoHub.newByteArray((short) 0x100, (byte) 1);
        dataLength = 0;
        statusWord = CryptoHub.newByteArray((short) 2, (byte) 1);
    }

    /** Build a SELECT APDU for the given AID. */
    private byte[] encodeSelect(Aid aid) throws IOException {
        // The AID is written into a 64-byte scratch array first, because its length is only known
        // from the byte count writeAid returns. Output is header, length byte, AID bytes and a
        // trailing zero: a 7-byte AID gives 4+1+7+1 = 13 bytes.
        byte[] tmp = new byte[0x40];
        byte len = aid.writeAid(tmp, (short) 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(commandHeader);
        out.write(len);
        out.write(tmp, 0, len);
        out.write(0);
        return out.toByteArray();
    }

    public Aid getPreviousAid() {
        return previousAid;
    }

    public void bindApplet(Aid aid, BaseEngine applet) {
        Registration entry = null;
        // A null aid means "bind to the AID that registerAid just stored", so registerAid must
        // come first. With no pending AID, or no entry for either AID, status 0x0004 is thrown.
        if (aid == null && pendingAid != null) {
            entry = findEntry(pendingAid);
        } else if (aid != null) {
            entry = findEntry(aid);
        }
        if (entry == null) {
            throw new StatusException((short) 0x0004);
        }
        Registration.setState(entry, (byte) 3);
        Registration.setApplet(entry, applet);
        // Clearing pendingAid means a second bindApplet(null, ...) fails instead of rebinding the
        // same entry.
        pendingAid = null;
    }

    public Aid getSelectedAid() {
        return selectedAid;
    }

    public void appendData(byte[] src, short off, short len) {
        // Writes at the current end of the output and keeps the offset that copyBytes returns as
        // the new length.
        dataLength = ArrayOps.copyBytes(src, off, dataBuffer, dataLength, len);
    }

    public void setPendingAid(Aid aid) {
        pendingAid = aid;
    }

    public void registerAid(Aid aid, CommandSender data) {
        // A duplicate AID is rejected before the map is touched, so an existing registration is
        // never replaced.
        if (findEntry(aid) != null) {
            throw new StatusException((short) 0x0004);
        }
        registry.put(aid, new Registration(data));
        pendingAid = aid;
    }

    public CommandSender getEntryData(Aid aid) {
        if (aid == null) {
            return null;
        }
        Registration entry = findEntry(aid);
        return (entry != null) ? entry.getData() : null;
    }

    public synchronized ByteSource2 processCommand(SessionParams params) throws StatusException {
        BaseEngine applet = getAppletFor(getSelectedAid());
        ArrayOps.fillBytes(statusWord, (short) 0, (short) 2, (byte) 0);

        BytesWrapper response;
        if (applet == null) {
            response = new BytesWrapper(new byte[]{105, -123}); // SW 6985
        } else {
            try {
                // Builds a five-byte header plus payload; byte 4 keeps only the low byte of the
                // payload length. For example, 7 payload bytes give a 12-byte command.
                responseBuffer = CryptoHub.newByteArray((short) (params.getParamInt() + 5), (byte) 1);
                responseBuffer[0] = params.getParamByte2();
                responseBuffer[1] = params.getParamByte3();
                responseBuffer[2] = params.getParam1();
                responseBuffer[3] = params.getParamByte4();
                responseBuffer[4] = (byte) params.getParamInt();

                if (params.getParamInt() > 0) {
                    ArrayOps.copyBytes(params.getParamBytes(), (short) 0, responseBuffer, (short) 5, (short) params.getParamInt());
                }

                applet.process(new Apdu(responseBuffer));

                // A positive expected length smaller than the produced output raises 0x6700. The
                // catch below turns it into the status word, and the output bytes are still
                // returned ahead of it.
                if (params.getParamShort() > 0 && params.getParamShort() < dataLength) {
                    ResponseException.throwError((short) 0x6700);
                }

                byte[] data = CryptoHub.newByteArray((short) (dataLength + 2), (byte) 1);
                ArrayOps.copyBytes(dataBuffer, (short) 0, data, (short) 0, dataLength);
                ArrayOps.putShort(data, dataLength, (short) 0x9000); // SW_NO_ERROR
                response = new BytesWrapper(data);
            } catch (Throwable exc) {
                // 0x6F00 is the fallback status; only the two known exception types overwrite it
                // with their own code.
                ArrayOps.putShort(statusWord, (short) 0, (short) 0x6F00);
                if (exc instanceof StatusWordException) {
                    ArrayOps.putShort(statusWord, (short) 0, ((StatusWordException) exc).getStatus());
                } else if (exc instanceof ResponseException) {
                    ArrayOps.putShort(statusWord, (short) 0, ((ResponseException) exc).getCode());
                }
                byte[] data = CryptoHub.newByteArray((short) (dataLength + 2), (byte) 1);
                ArrayOps.copyBytes(dataBuffer, (short) 0, data, (short) 0, dataLength);
                ArrayOps.putShort(data, dataLength, ArrayOps.getShort(statusWord, (short) 0));
                response = new BytesWrapper(data);
            }
            // The output buffer is wiped on success and on failure, so the next command starts
            // empty. The path with no applet skips this.
            ArrayOps.fillBytes(dataBuffer, (short) 0, (short) dataBuffer.length, (byte) 0);
            dataLength = 0;
        }
        return response;
    }

    public CardSession.Registration findEntry(Aid aid) {
        Aid found = null;
        // Linear scan that returns the entry of the first key equal to aid, or null when none
        // matches.
        for (Aid key : registry.keySet()) {
            if (key.equals(aid)) {
                found = key;
                break;
            }
        }
        return (found != null) ? registry.get(found) : null;
    }

    public ByteSource2 selectApplet(SessionParams params) {
        // The whole parameter byte array is taken as the AID, and the same params are later passed
        // on as the command.
        Aid aid = new Aid(params.getParamBytes(), (short) 0, (byte) params.getParamBytes().length);
        BaseEngine applet = getAppletFor(aid);

        if (selectedAid != null) {
            // Deselect the currently selected applet before switching.
            try {
                // Any exception while deselecting is swallowed. That includes a selected AID with
                // no applet, since the call is then made on null.
                getAppletFor(selectedAid).deselect();
                CryptoHub.setMode((byte) 2);
            } catch (Exception e) {
                // ignore
            } finally {
                // Any transaction left open by deselect is reset before the new selection
                // proceeds.
                if (CryptoHub.getTransactionDepth() != 0) {
                    CryptoHub.reset();
                }
            }
        }

        if (applet == null) {
            // Selecting an unknown AID still drops the previous selection.
            selectedAid = null;
            return null;
        }

        try {
            if (applet.select()) {
                // activeApplet is set only while processCommand runs, so isActive is true only
                // during that call. The finally block clears it again.
                activeApplet = applet;
                previousAid = selectedAid;
                selectedAid = aid;
                return processCommand(params);
            }
            return null;
        } catch (Exception e2) {
            // A failed select or processCommand yields null rather than an error response. The
            // finally block still resets any open transaction.
            return null;
        } finally {
            if (CryptoHub.getTransactionDepth() != 0) {
                CryptoHub.reset();
            }
            activeApplet = null;
        }
    }

    public boolean canSelect(Aid aid) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public byte readStatus() {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    public void reset() {
        releaseResources();
        registry.clear();
    }

    public short copyResponse(byte[] dest, short off) {
        short count = 0;
        // Copies only when the stored command had a nonzero length byte. The source and
        // destination both start at off: with a 12-byte command and off 5, 7 bytes are copied and
        // 7 is returned. This needs a prior processCommand that reached an applet, otherwise
        // responseBuffer is null.
        if (responseBuffer[4] != 0) {
            ArrayOps.copyBytes(responseBuffer, off, dest, off, (short) (responseBuffer.length - off));
            count = (short) (responseBuffer.length - off);
        }
        return count;
    }

    public ByteSource2 selectByAid(Aid aid) {
        BaseEngine applet = getAppletFor(aid);

        if (selectedAid != null) {
            // Deselect the currently selected applet before switching.
            try {
                getAppletFor(selectedAid).deselect();
                CryptoHub.setMode((byte) 2);
            } catch (Exception e) {
                // ignore
            } finally {
                if (CryptoHub.getTransactionDepth() != 0) {
                    CryptoHub.reset();
                }
            }
        }

        if (applet == null) {
            selectedAid = null;
            return null;
        }

        try {
            // Unlike selectApplet, this switches to mode 1 before select and sends a SELECT
            // command built by encodeSelect rather than caller parameters.
            CryptoHub.setMode((byte) 1);
            if (applet.select()) {
                activeApplet = applet;
                previousAid = selectedAid;
                selectedAid = aid;
                return processCommand(new CommandApdu(encodeSelect(aid)));
            }
            return null;
        } catch (Exception e2) {
            return null;
        } finally {
            if (CryptoHub.getTransactionDepth() != 0) {
                CryptoHub.reset();
            }
            activeApplet = null;
        }
    }

    public boolean isActive(BaseEngine applet) {
        // Identity comparison, true only for the applet currently inside a select-triggered
        // processCommand.
        return applet == activeApplet;
    }

    public BaseEngine getAppletFor(Aid aid) {
        if (aid == null) {
            return null;
        }
        Registration entry = findEntry(aid);
        return (entry != null) ? entry.getApplet() : null;
    }

    public void setSelectedAid(Aid aid) {
        selectedAid = aid;
    }

    public Aid findAidMatching(byte[] src, short off, byte len) {
        Aid found = null;
        // Returns the first key whose prefix matches. HashMap iteration order is unspecified, so
        // when several keys match, which one is returned is not fixed.
        for (Aid key : registry.keySet()) {
            if (key.matchesPrefix(src, off, len)) {
                found = key;
                break;
            }
        }
        return found;
    }

    public void releaseResources() {
        // Switch modes before clearing the session state; failures are ignored.
        try {
            // Each mode switch is attempted on its own, so a failure in the first does not skip
            // the second or the wipe below.
            CryptoHub.setMode((byte) 2);
        } catch (Exception e) {
            // ignore
        }
        try {
            CryptoHub.setMode((byte) 1);
        } catch (Exception e) {
            // ignore
        }
        // Registrations, responseBuffer and activeApplet are left untouched; reset also clears the
        // registry.
        ArrayOps.fillBytes(dataBuffer, (short) 0, (short) dataBuffer.length, (byte) 0);
        dataLength = 0;
        selectedAid = null;
        previousAid = null;
        pendingAid = null;
    }

    public ChannelHandle openChannel(Aid aid, byte flags) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Entry in the registry that pairs an applet or a CommandSender with a state byte. The
     * constructor taking a CommandSender starts at STATE_READY, and bindApplet moves it to
     * STATE_DONE.
     */
    public static class Registration {
        public static final byte STATE_ACTIVE    = 2;
        public static final byte STATE_NONE      = 0;
        public static final byte STATE_READY     = 1;
        public static final byte STATE_DONE      = 3;

        private BaseEngine applet;
        private byte state;
        private CommandSender data;

        public Registration(BaseEngine applet, byte state) {
            this.applet = applet;
            this.state = state;
        }

        public Registration(CommandSender data) {
            this.data = data;
            this.state = 1;
        }

        /**
         * Static setters that return the value just assigned.
         */
        public static byte setState(Registration r, byte state) {
            r.state = state;
            return state;
        }

        public static BaseEngine setApplet(Registration r, BaseEngine applet) {
            r.applet = applet;
            return applet;
        }

        public BaseEngine getApplet() { return applet; }
        public byte getState() { return state; }
        public CommandSender getData() { return data; }
    }
}
