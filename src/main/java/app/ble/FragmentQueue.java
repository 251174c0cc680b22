package app.ble;

import java.util.ArrayList;
import java.util.List;

public class FragmentQueue {

  private List<Frame2> fragments = new ArrayList<>();
  private int position;

  /**
   * @param data byte array to load frames from
   * @param chunker to use for transformations between message and  frames
   */
  public void load(byte[] data, ApduChunker chunker) {
    fragments = chunker.toFrames(data);
    position = 0;
  }

  /**
   * @return position in fragment list
   */
  public int getPosition () {
    return position;
  }


  /**
   * @return next fragment in line, progresses pointer to the next
   */
  public Frame2 next() {
    return fragments.get(position++);
  }

  /**
   * Sets the position to the given value
   *
   * @param position new position pointer to be set
   */
  public void seek(int position) {
    if (position < fragments.size()) {
      this.position = position;
    } else {
      throw new IllegalArgumentException(StringCodec.decode("", 'J', ']', '\u0002'));
    }
  }

  /**
   * Builds a set of frames from an APDU message using specific APDU chunker
   *
   * @param message from which the frames will be built
   * @param chunker helper class to build frames from a message.
   */
  public void loadFromMessage(Message2 message, ApduChunker chunker) {
    fragments = chunker.wrapMessage(message);
    position = 0;
  }

  /**
   * @return whether we are at the end of our processing
   */
  public boolean isFinished() {
    return position == fragments.size();
  }

  public boolean isAtStart() {
    return position == 0 && !fragments.isEmpty();
  }

  public void clear() {
    fragments = new ArrayList<>();
    position = 0;
  }
}
