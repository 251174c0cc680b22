/*
 * Collects ApduCommand objects in insertion order, either one at a time through add or by
 * fromHexStrings parsing a list of hex strings in list order; getCommands hands out a read-only
 * view of the same list.
 */
package app.ble;

import com.assaabloy.seos.access.apdu.ApduCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ApduBatch {

  private final List<ApduCommand> commands = new ArrayList<>();

  public ApduBatch() {
  }

  public static ApduBatch fromHexStrings(List<String> hexCommands) {

    ApduBatch apduBatch = new ApduBatch();
    for (String hexCommand : hexCommands) {
      ApduCommand apduCommand = ApduCommand.parseHexString(hexCommand);
      apduBatch.add(apduCommand);
    }
    return apduBatch;
  }

  public List<ApduCommand> getCommands() {
    // Callers cannot modify the list through this view, but later add or clear calls on the batch
    // show through it.
    return Collections.unmodifiableList(commands);
  }

  public void clear() {
    commands.clear();
  }

  public void add(ApduCommand apduCommand) {
    commands.add(apduCommand);
  }

  public boolean isEmpty() {
    return commands.isEmpty();
  }
}
