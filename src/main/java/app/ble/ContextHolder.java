package app.ble;

public interface ContextHolder {

	void setCallback(FrameCodec callback);

	FrameCodec getCallback();

}
