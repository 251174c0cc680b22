package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.SeosTag;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the readbacks the key server has asked for. Its scripts leave them in the vault as one data object:
 * a sequence of (application id, credential id, readback URL) sequences.
 */
public class ReadbackProcessor {

    public static final SeosTag PENDING_READBACKS = new SeosTag(0xFF03);

    private final SecureElementManager manager;

    public ReadbackProcessor(SecureElementManager manager) {
        this.manager = manager;
    }

    public void processAll() {
        for (String[] readback : pendingReadbacks()) {
            try {
                new ReadbackSession(manager, readback[0], readback[1]).runReadback(readback[2]);
            } catch (NetworkException e) {
                throw new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e);
            }
        }
    }

    private List<String[]> pendingReadbacks() {
        List<String[]> readbacks = new ArrayList<>();
        try {
            Session session = manager.openSession(MobileKeys.ADMIN_SESSION_PARAMS);
            try {
                CommandResult<DataObject> result = session.execute(Commands.getSeosObject(SeosObjects.dataObject(PENDING_READBACKS)));
                if (result.status() == CommandResult.Status.SUCCESS && result.hasResponseData()) {
                    for (ASN1Encodable entry : (ASN1Sequence) ASN1Primitive.fromByteArray(result.responseData().seosData())) {
                        ASN1Sequence fields = (ASN1Sequence) entry;
                        readbacks.add(new String[] {text(fields, 0), text(fields, 1), text(fields, 2)});
                    }
                }
            } finally {
                session.close();
            }
        } catch (SessionException | IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e);
        }
        return readbacks;
    }

    private static String text(ASN1Sequence fields, int index) {
        return ((ASN1String) fields.getObjectAt(index)).getString();
    }
}
