package app.ble;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackSession {

  private final SecureElementManager sessionFactory;
  private HttpClient reader = new ConfigBase();
  private final String appId;
  private final String credentialId;

  public ReadbackSession(SecureElementManager sessionFactory, String appId, String credentialId) {
    this.sessionFactory = sessionFactory;
    this.appId = appId;
    this.credentialId = credentialId;
  }

  private List<String> sendCommands(ReaderSession session, List<String> commands) {
    // Stops at the first command whose final response has no valid status.
    List<String> responses = new ArrayList<>(commands.size());
    for (String hexCommand : commands) {
      ApduCommand command = ApduCommand.parseHexString(hexCommand);
      ApduResult result;
      while (true) {
        result = session.process(command);
        responses.add(result.toHexString());
        if (!result.isMoreDataStatus()) break;
        command = SeosApduFactory.getResponseCommand(result.status());
      }
      if (!result.isValidStatus()) {
        return responses;
      }
    }
    return responses;
  }

  public void setReader(HttpClient reader) {
    this.reader = reader;
  }

  public void runReadback(String readbackUrl) throws NetworkException {
    ReaderSession readbackSession = null;
    try {
      String openRequest = new Gson().toJson(new Open(appId, credentialId));
      ApiResponse response = reader.send(readbackUrl, openRequest, HttpClient.Method.OPEN);

      if (!response.isSuccess()) throw new ProtocolException2(new StringBuilder(StringCodec.decodeShort("", 'o', '\u0001')).append(response.getStatusCode()).toString());

      Apdus apduCommands = new Gson().fromJson(response.getBody(), Apdus.class);
      if (!apduCommands.getReadbackApdus().isEmpty()) {
        readbackSession = sessionFactory.createReaderSession(SeosConstants.getSeosAppletAid(), false);
        do {
          List<String> responseApdus = sendCommands(readbackSession, apduCommands.getReadbackApdus());
          String sendRequest = new Gson().toJson(new Apdus(apduCommands.getSessionId(), responseApdus));
          response = reader.send(readbackUrl, sendRequest, HttpClient.Method.SEND);
          if (!response.isSuccess()) throw new ProtocolException2(new StringBuilder(StringCodec.decode("", 'j', '\u00e8', '\u0000')).append(response.getStatusCode()).toString());
          apduCommands = new Gson().fromJson(response.getBody(), Apdus.class);
        } while (!apduCommands.getReadbackApdus().isEmpty());
      }
    } finally {
      if (readbackSession != null) readbackSession.close();
    }
  }
}
