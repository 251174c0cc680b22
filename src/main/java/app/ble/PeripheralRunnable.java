/*
 * When run, switches the controller to peripheral Bluetooth mode, setting the mode and then
 * entering it, but only while the controller's run state is idle.
 */
package app.ble;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;

public final class PeripheralRunnable implements Runnable {

    public final BleController2 controller;

    public PeripheralRunnable(BleController2 controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (BleController2.getRunState(controller).isIdle()) {
            controller.setMode(BluetoothMode.PERIPHERAL);
            controller.enterMode(BluetoothMode.PERIPHERAL, false);
        }
    }
}
