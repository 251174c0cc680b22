/*
 * Task queue that runs on the Handler the caller passes in, stored in the inherited field.
 */
package app.ble;

import android.os.Handler;

public class MainHandlerTaskQueue extends HandlerTaskQueue {

  public MainHandlerTaskQueue(Handler handler) {
    this.handler = handler;
  }

}
