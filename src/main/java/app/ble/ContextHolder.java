/*
 * Declares a getter and setter for one CipherBase callback.
 */
package app.ble;

public interface ContextHolder {

	void setCallback(CipherBase callback);

	CipherBase getCallback();

}
