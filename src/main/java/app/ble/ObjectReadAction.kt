package app.ble

import com.assaabloy.seos.access.domain.SeosInputStream
import com.assaabloy.seos.access.domain.SeosObject

class ObjectReadAction(val securityApdu: SeosInputStream) : () -> SeosObject? {
    override fun invoke(): SeosObject? {
        return securityApdu.readObject()
    }
}
