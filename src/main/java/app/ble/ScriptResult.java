package app.ble;

import com.assaabloy.seos.access.apdu.ApduResult;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers of the secure element to an offline APDU script, one per command.
 */
public class ScriptResult {

    private final List<ApduResult> results;

    public ScriptResult(List<ApduResult> results) {
        this.results = results;
    }

    public List<ApduResult> getResults() {
        return results;
    }

    public List<String> getResponseApdus() {
        List<String> responses = new ArrayList<>();
        for (ApduResult result : results) {
            responses.add(result.toHexString());
        }
        return responses;
    }
}
