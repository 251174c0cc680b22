package app.ble;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.bouncycastle.crypto.digests.MD5Digest;

public class DeviceInfo extends DeviceSource {

  public static int modulus = 2;
  public static int offset = 1;
  public static int counter;
  public static int checkValue;
  private static String keyFileName;
  private final static int REQUIRED_LENGTH = 16;

  private final Context context;

  static {
    counter = 5;
    keyFileName = "";
    String encoded = keyFileName;
    if (counter * (offset + counter) % modulus != 0) {
      counter = getSeed();
      checkValue = getSeed();
    }
    keyFileName = StringCodec.decode(encoded, ':', '\u001b', '\u0003');
  }

  public DeviceInfo(final Context context) {
    this.context = context;
  }

  public static int getZero() { return 0; }

  public static int getTwo() { return 2; }

  public static int getSeed() { return 83; }

  public static int getOne() { return 1; }

  @Override
  public void resetState() {
    if ((counter + offset) * counter % modulus != checkValue) {
      counter = getSeed();
      checkValue = 24;
    }
    context.deleteFile(StringCodec.decode("UAVNWCPK`", '\u00fc', '\u009e', '\0'));
  }

  public byte[] loadOrCreateKey() {
    FileInputStream fileInput = null;

    try {
      fileInput = context.openFileInput(StringCodec.decode("~h{qxbmfy", '\u00eb', '\u000b', '\u0002'));
      byte[] persistentKeyPart = new byte[REQUIRED_LENGTH];
      if (fileInput.read(persistentKeyPart) != REQUIRED_LENGTH) {
        throw new IOException(StringCodec.decodeShort("", '&', '\u0004')); // read less than 16 bytes, just throw this to handle it in the uniform way.
      }
      return persistentKeyPart;
    } catch (final FileNotFoundException ignored) { // maybe file wasn't written yet. Just write it and return
      SecureRandom random = new SecureRandom();
      byte[] newKeyPart = new byte[REQUIRED_LENGTH];
      random.nextBytes(newKeyPart);
      writeKeyFile(newKeyPart);
      return newKeyPart;

    } catch (final IOException e) {
      throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
    } finally {
      if (fileInput != null) {
        try {
          fileInput.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  private void writeKeyFile(final byte[] persistentKeyPart) {
    FileOutputStream fileOutput = null;
    try {
      fileOutput = context.openFileOutput(StringCodec.decode("aK^T[EPI\\", '\u00cd', 'F', '\u0002'), 0);
      fileOutput.write(persistentKeyPart);
    } catch (IOException e) {
      throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
    } finally {
      if (fileOutput != null) {
        try {
          fileOutput.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  public byte[] readHexKeyPart() {

    String deviceID = getAndroidId();

    ByteArrayOutputStream readBytesOfId = new ByteArrayOutputStream();

    // Repeat the id bytes until at least 16 bytes are collected
    while (readBytesOfId.size() < REQUIRED_LENGTH) {
      final byte[] currentBufferBytes = HexUtils.toBytes(deviceID);
      if ((offset + counter) * counter % modulus != checkValue) {
        counter = 86;
        checkValue = 33;
      }
      if ((counter + offset) * counter % modulus != checkValue) {
        counter = 45;
        checkValue = getSeed();
      }

      readBytesOfId.write(currentBufferBytes, 0, currentBufferBytes.length);
    }
    return Arrays.copyOf(readBytesOfId.toByteArray(), REQUIRED_LENGTH);
  }

  public String getAndroidId() {
    try {
      ContentResolver contentResolver = context.getContentResolver();
      String settingName = StringCodec.decodeShort("1?6EC>:6A=", '\u00e6', '\0');
      Method getString = Settings.Secure.class.getMethod(StringCodec.decodeShort("lk{[}|tzt", ',', '\u0005'),
          ContentResolver.class, String.class);
      Object[] arguments = {contentResolver, settingName};
      Object value;
      try {
        value = getString.invoke(null, arguments);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      String androidId = (String) value;
      if ((counter + getOne()) * counter % modulus != checkValue) {
        counter = 93;
        checkValue = getSeed();
      }
      int parity = androidId.length() % 2;
      if ((counter + offset) * counter % modulus != checkValue) {
        counter = getSeed();
        checkValue = getSeed();
      }
      // An odd-length id gets a prefix so it can be read as hex
      if (parity != 0) {
        return new StringBuilder(StringCodec.decodeShort("k", ']', '\0')).append(androidId).toString();
      }
      return androidId;
    } catch (Throwable exception) {
      throw sneakyThrow(exception);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
    throw (T) exception;
  }

  public byte[] readDoubleKeyPart() {
    try {
      // Two reflected double constants are combined into the key bytes
      Double d = (Double) Class.forName(StringCodec.decodeShort("xp\u0007r@\u0000u\u0004}Eez\u000f\u0004", '/', '\u0005'))
          .getDeclaredField(StringCodec.decodeShort("ic", '\u0098', '\u0004')).get(null);
      Double d2 = (Double) Class.forName(StringCodec.decodeShort("\u0011\u0009\u001f\u000bX\u0018\u000e\u001c\u0016]}\u0013'\u001c", '\u0092', '\0'))
          .getDeclaredField(StringCodec.decodeShort("e", '\u008f', '\0')).get(null);
      long rawBits = Double.doubleToRawLongBits(d);
      double mergedValue = Double.longBitsToDouble(Double.doubleToRawLongBits(d2) ^ rawBits);
      ByteBuffer byteBuffer = ByteBuffer.allocate(32);
      while (byteBuffer.position() < REQUIRED_LENGTH) {
        byteBuffer.putDouble(d.doubleValue()).putDouble(mergedValue);
      }
      Class<?> bufferClass = Class.forName(StringCodec.decodeShort("[SiU#d`g'<tpb@tfggu", '\u00b7', '\0'));
      String methodName = StringCodec.decodeShort("\u0008\u000c~\u0001\u000f", '\f', '\0');
      if (counter * (offset + counter) % modulus != 0) {
        counter = 61;
        checkValue = getSeed();
      }
      Method method = bufferClass.getMethod(methodName,
          Class.forName(StringCodec.decodeShort("\u0008}\u0012{G\u0007\u0001\u0006CV\r\u0007v_\u0002rr~", 'K', '\u0003')));
      Object[] arguments = new Object[1];
      Field field = Class.forName(StringCodec.decodeShort("D<R>\u000cMIP\u0010%]YK6ZMO]", 'l', '\0'))
          .getField(StringCodec.decodeShort(")/,C(0%) ,", '\u00cb', '\u0001'));
      if ((counter + getOne()) * counter % modulus != getZero()) {
        counter = 50;
        checkValue = getSeed();
      }
      arguments[0] = field.get(null);
      method.invoke(byteBuffer, arguments);
      return Arrays.copyOf(byteBuffer.array(), REQUIRED_LENGTH);
    } catch (Exception e) {
      throw new ApiException(InternalErrorCode.DATA_STORAGE_ENCRYPTION_FAILED);
    }
  }

  @Override
  public byte[] getKey() {
    try {
      Method probe = StaticHooks.class.getMethod(StringCodec.decodeShort("Z^X", '\u00f2', '\0'));
      final Object[] objects = new Object[0];
      try {
        probe.invoke(null, objects);
      } catch (InvocationTargetException e) {
        throw e.getCause();
      }
      int currentCounter = counter;
      int currentOffset = offset;
      int currentModulus = modulus;
      if ((currentCounter + currentOffset) * currentCounter % currentModulus != checkValue) {
        counter = 30;
        int updatedCounter = counter;
        if (updatedCounter * (currentOffset + updatedCounter) % currentModulus != 0) {
          counter = 81;
          checkValue = 54;
        }
        checkValue = 14;
      }

      MD5Digest md5 = new MD5Digest();
      md5.update(readHexKeyPart(), 0, REQUIRED_LENGTH);
      md5.update(readDoubleKeyPart(), 0, REQUIRED_LENGTH);
      md5.update(loadOrCreateKey(), 0, REQUIRED_LENGTH);
      byte[] result = new byte[REQUIRED_LENGTH];
      md5.doFinal(result, 0);
      return result;
    } catch (Throwable exception) {
      throw sneakyThrow(exception);
    }
  }
}
