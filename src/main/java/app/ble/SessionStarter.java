/*
 * SessionFactory whose createChannel first runs ReadbackProcessor.processAll over the stack and
 * then returns a new CallbackChannelControl wrapping the callback. Each call creates new objects.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

public class SessionStarter implements SessionFactory {
    private final MobileKeysCallback callback;
    private final SecureElementManager bleStack;

    public SessionStarter(SecureElementManager bleStack, MobileKeysCallback callback) {
        this.bleStack = bleStack;
        this.callback = callback;
    }

    @Override
    public ChannelControl createChannel() {
        new ReadbackProcessor(bleStack).processAll();
        return new CallbackChannelControl(callback);
    }
}
