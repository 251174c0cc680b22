package app.ble;

import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class SelectAidHelper {
    private static final int FCI_DF_NAME_TAG = 132;
    private static final int FCI_TEMPLATE_TAG = 111;
    private static final byte[] AID_PREFIX = HexUtils.toBytes(StringCodec.decodeShort("YIJKLMNSTQRST[VXXYZ\\", '\u0097', '\u0004'));

    private SelectAidHelper() {
    }

    public static boolean isSelectableAid(byte[] aid) {
        return Arrays.equals(SeosConstants.getSeosAppletAid(), aid) || startsWithAidPrefix(aid);
    }

    public static boolean startsWithAidPrefix(byte[] aid) {
        return aid.length > AID_PREFIX.length && Arrays.equals(AID_PREFIX, Arrays.copyOf(aid, AID_PREFIX.length));
    }

    public static ApduResult buildFciResponse(byte[] aid) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(FCI_TEMPLATE_TAG);
        out.write(aid.length + 2);
        out.write(FCI_DF_NAME_TAG);
        out.write(aid.length);
        out.write(aid, 0, aid.length);
        out.write(StatusWord.NO_ERROR.toBytes(), 0, 2);
        return new ApduResult(out.toByteArray());
    }
}
