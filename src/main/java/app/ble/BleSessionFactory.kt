package app.ble

/**
 * Makes the framed APDU session for a reader that connected to the phone's GATT server.
 */
open class BleSessionFactory {

    open fun create(
        options: ConnectionOptions,
        listener: SessionCallbacks,
        taskQueue: TaskQueue,
        channelFactory: ChannelFactory
    ): SessionHandler? = GattServerSession(
        listener, ApduChunker(), channelFactory, taskQueue, options,
        MessageAssembler(), FragmentQueue(), TimeoutController()
    )
}
