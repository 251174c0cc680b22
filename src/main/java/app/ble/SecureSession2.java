package app.ble;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

public interface SecureSession2 {

	TagList buildCommand(ApduCommand command, byte[] commandBytes, Byte le);

	void applyKekProtection(KekProtected channel);

	byte[] computeMac(byte[] macInput, byte[] key);

	byte[] encryptKey(byte[] pinBytes);

	void onStatus(TagList list, StatusWord status);

	void reset();

	SessionEstablishmentResult getEstablishmentResult();

	byte[] wrapData(final byte[] block);

	void setKeyPair(SymmetricKeyPair keyPair);

	byte[] unwrapData(final byte[] block);

}
