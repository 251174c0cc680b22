/*
 * Declares one secure messaging session: wrapping a command into a TagList, MAC computation for
 * commands and responses, data encryption and decryption, KEK protection, status handling, key
 * pair setup, reset, and access to the establishment result.
 */
package app.ble;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SecureMessagingChannel {

	TagList buildCommand(ApduCommand command, byte[] commandBytes, Byte le);

	void applyKekProtection(KekProtected kekProtected);

	byte[] computeCommandMac(byte[] header, byte[] data);

	byte[] decrypt(byte[] data);

	void onStatus(TagList list, StatusWord status);

	void reset();

	SessionEstablishmentResult getEstablishmentResult();

	byte[] computeResponseMac(final byte[] data);

	void setKeyPair(SymmetricKeyPair keyPair);

	byte[] encrypt(final byte[] data);

}
