package app.ble;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

public class OtpReader {
    private final SecureElementManager sessionOpener;
    private final MobileKey mobileKey;

    public OtpReader(SecureElementManager sessionOpener, MobileKey mobileKey) {
        this.sessionOpener = sessionOpener;
        this.mobileKey = mobileKey;
    }

    public long readOtpCounter() throws SessionException {
        Session session = null;

        try {
            final SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));

            session = sessionOpener.openSession(builder.build());

            final CommandResult result = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));

            CommandResultUtil.checkResult(result, StringCodec.decodeShort("", '\u0093', '\u0002'));

            if (!result.hasResponseData()) {
                throw new SecureElementException(StringCodec.decodeShort("", '\u00ee', '\u0001') + mobileKey);
            }

            return ((OtpCounter) result.responseData()).counter();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public String readOtpValue() throws SessionException {
        Session session = null;

        try {
            final SessionParameters.Builder builder = new SessionParameters.Builder()
                    .setSelection(Select.extendedSelectAdf(mobileKey.getIdentifier().oid()))
                    .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0));

            session = sessionOpener.openSession(builder.build());

            final CommandResult result = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));

            CommandResultUtil.checkResult(result, StringCodec.decodeShort("", 'f', '\u0004'));

            if (!result.hasResponseData()) {
                throw new SecureElementException(StringCodec.decode("", '6', 'Q', '\u0003') + mobileKey);
            }

            return ((OtpValue) result.responseData()).formatted();
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}
