/*
 * Wires up a BleReaderSession when run: it stores the context, turns off reconnect, builds a
 * SessionProfile whose channels are the configured lock service code keys, and installs an
 * advertiser as the session's driver. It then creates, starts and stores the BLE server. The steps
 * depend on order, since the server event is built from the session helper set just before it.
 */
package app.ble

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi

class ReaderInitTask(private val session: BleReaderSession, private val context: Context) : Runnable {

    override fun run() {
        BleReaderSession.getLog(session)
        BleReaderSession.setContext(session, context)
        BleReaderSession.setReconnectEnabled(session, false)
        val lockServiceCodeUuids =
            MobileKeysApi.getInstance().readerConnectionController.scanConfiguration.lockServiceCodeUuids()
        val readerServiceCodeUuids = lockServiceCodeUuids.keys.toList()
        BleReaderSession.setSessionHelper(session, SessionProfile(channels = readerServiceCodeUuids))

        BleReaderSession.setBleDriver(
            session,
            AdvertiserFactory.create(
                context, BleReaderSession.getCallbackDispatcher(session) as TaskQueue,
                BleReaderSession.getReaderSettings(session) as ReaderSettings,
                session as StateListener
            )
        )

        // This is non-null because setSessionHelper ran above; moving that call below this line
        // would make it throw here.
        val sessionHelper = BleReaderSession.getSessionHelper(session)!!
        BleReaderSession.setServerEvent(session, ServerEvent(sessionHelper.eventListener))
        val bleServer = BleReaderSession.getServerFactory(session).createServer(
            BleReaderSession.getCallbackDispatcher(session) as TaskQueue, context, session as SessionListener2,
            BleReaderSession.getReaderSettings(session) as ReaderSettings
        )
        bleServer.start()
        BleReaderSession.setBleServer(session, bleServer)
    }
}
