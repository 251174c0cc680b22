package app.ble;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.math.ec.ECCurve;

public abstract class AbstractEcKeyParams extends AbstractKey implements EcKey {
   /**
    * Curve cofactor, stored by setOffset and returned by getStatus.
    */
   public short cofactor;
   public KeyBuffer coefA;
   public KeyBuffer coefB;
   public KeyBuffer generator;
   public KeyBuffer order;
   public KeyBuffer prime;
   /**
    * Becomes true once setOffset has stored a cofactor; getStatus and isComplete depend on it.
    */
   public boolean valueSet;
   /**
    * Exponents of the binary-field reduction polynomial, written by configure; they stay zero when
    * a prime-field curve is loaded.
    */
   public short k1;
   public short k2;
   public short k3;

   /**
    * Loads the named curve for this mode and bit size, so a mode that does not match the size
    * class gets code 1 from buildDomainParameters.
    */
   public AbstractEcKeyParams(byte modeId, short lengthLimit) {
      this.coefA = new KeyBuffer();
      this.coefB = new KeyBuffer();
      this.generator = new KeyBuffer();
      this.order = new KeyBuffer();
      this.prime = new KeyBuffer();
      this.lengthLimit = lengthLimit;
      this.modeId = modeId;
      ECDomainParameters domainParam = buildDomainParameters(this.modeId, lengthLimit);
      this.loadDomainParameters(domainParam);
   }

   public AbstractEcKeyParams(ECKeyParameters ecKey) {
      this.coefA = new KeyBuffer();
      this.coefB = new KeyBuffer();
      this.generator = new KeyBuffer();
      this.order = new KeyBuffer();
      this.prime = new KeyBuffer();
      boolean isPrivate = ecKey.isPrivate();
      boolean isBinary = ecKey.getParameters().getCurve() instanceof ECCurve.F2m;
      // Private binary gives mode 10, private prime 12, public binary 9 and public prime 11,
      // matching the pairs that buildDomainParameters accepts for each field type.
      if (isPrivate) {
         this.modeId = (byte)(isBinary ? 10 : 12);
      } else {
         this.modeId = (byte)(isBinary ? 9 : 11);
      }

      this.lengthLimit = (short)ecKey.getParameters().getCurve().getFieldSize();
      this.loadDomainParameters(ecKey.getParameters());
   }

   /**
    * Maps a bit size to a SEC curve name, e.g. 192 gives secp192r1 and 163 gives sect163r1, after
    * checking that the mode belongs to that field type; a mismatched mode or an unlisted size
    * calls throwException with code 1.
    */
   public static ECDomainParameters buildDomainParameters(byte mode, short bitSize) {
      String curveId;
      switch (bitSize) {
         case 112:
         case 128:
         case 160:
         case 192:
         case 256:
            if (mode != 12 & mode != 11) {
               ApduException.throwException((short)1);
            }

            curveId = "secp" + bitSize + "r1";
            break;
         case 113:
         case 131:
         case 163:
         case 193:
            if (mode != 10 & mode != 9) {
               ApduException.throwException((short)1);
            }

            curveId = "sect" + bitSize + "r1";
            break;
         default:
            ApduException.throwException((short)1);
            curveId = "";
      }

      X9ECParameters curve = SECNamedCurves.getByName(curveId);
      return new ECDomainParameters(curve.getCurve(), curve.getG(), curve.getN(), curve.getH(), curve.getSeed());
   }

   /**
    * Id 5 maps to the prime-field mode 11 and every other id to the binary mode 9, so id 5 needs a
    * size such as 256 and any other id a size such as 163.
    */
   public static KeyGenerationParameters createKeyGenParams(byte id, short bitSize, SecureRandom rng) {
      byte mode = (byte)(id == 5 ? 11 : 9);
      ECDomainParameters domainParameters = buildDomainParameters(mode, bitSize);
      return new ECKeyGenerationParameters(domainParameters, rng);
   }

   @Override
   public void setLimit(short length) throws ApduException {
      this.configure(length, (short)0, (short)0);
   }

   @Override
   public short readShort(byte[] target, short cursor) throws ApduException {
      short size = this.prime.copyTo(target, cursor);
      return size;
   }

   public boolean isComplete() {
      return this.coefA.isReady() && this.coefB.isReady() && this.generator.isReady() && this.order.isReady() && this.valueSet && (this.prime.isReady() || this.cofactor != 0);
   }

   @Override
   public void setOffset(short expo) {
      this.cofactor = expo;
      this.valueSet = true;
   }

   @Override
   public short parseShort(byte[] source, short cursor) throws ApduException {
      return this.coefB.copyTo(source, cursor);
   }

   @Override
   public void writeBytes(byte[] source, short cursor, short length) throws ApduException {
      this.coefB.storeBytes(source, cursor, length);
   }

   @Override
   public KeyGenerationParameters createKeyGenerationParameters(SecureRandom rng) {
      if (this.isComplete()) {
         ECDomainParameters params = this.toDomainParameters();
         return new ECKeyGenerationParameters(params, rng);
      } else {
         ECDomainParameters domainParam = buildDomainParameters(this.modeId, this.lengthLimit);
         return new ECKeyGenerationParameters(domainParam, rng);
      }
   }

   @Override
   public short getStatus() throws ApduException {
      if (!this.valueSet) {
         ApduException.throwException((short)2);
      }

      return this.cofactor;
   }

   @Override
   public void writeChunk(byte[] source, short cursor, short length) throws ApduException {
      this.prime.storeBytes(source, cursor, length);
   }

   /**
    * Final because both constructors call it. The generator is stored in uncompressed encoding and
    * the cofactor cut to a short; a prime curve puts its field prime q into prime, while a binary
    * curve passes its polynomial exponents to configure and leaves prime untouched.
    */
   public final void loadDomainParameters(ECDomainParameters domainParameters) {
      this.coefA.setBigInteger(domainParameters.getCurve().getA().toBigInteger());
      this.coefB.setBigInteger(domainParameters.getCurve().getB().toBigInteger());
      this.generator.setBytes(domainParameters.getG().getEncoded(false));
      this.order.setBigInteger(domainParameters.getN());
      this.setOffset(domainParameters.getH().shortValue());
      if (domainParameters.getCurve() instanceof ECCurve.Fp) {
         this.prime.setBigInteger(((ECCurve.Fp)domainParameters.getCurve()).getQ());
      } else {
         ECCurve.F2m curve2m = (ECCurve.F2m)domainParameters.getCurve();
         this.configure((short)curve2m.getK1(), (short)curve2m.getK2(), (short)curve2m.getK3());
      }

   }

   /**
    * Code 2 unless complete. A ready prime selects a prime-field curve from p, A and B; otherwise
    * a binary curve of degree lengthLimit with exponents k1 to k3, also given order and cofactor.
    * The stored generator bytes are then decoded as a point on the rebuilt curve.
    */
   public ECDomainParameters toDomainParameters() {
      if (!this.isComplete()) {
         ApduException.throwException((short)2);
      }

      ECCurve curve;
      if (this.prime.isReady()) {
         curve = new ECCurve.Fp(this.prime.toBigInteger(), this.coefA.toBigInteger(), this.coefB.toBigInteger());
      } else {
         curve = new ECCurve.F2m(this.lengthLimit, this.k1, this.k2, this.k3, this.coefA.toBigInteger(), this.coefB.toBigInteger(), this.order.toBigInteger(), BigInteger.valueOf((long)this.cofactor));
      }

      return new ECDomainParameters(curve, curve.decodePoint(this.generator.toBytes((byte)1)), this.order.toBigInteger(), BigInteger.valueOf((long)this.cofactor));
   }

   @Override
   public short readLength(byte[] target, short cursor) throws ApduException {
      return this.order.copyTo(target, cursor);
   }

   @Override
   public void reset() {
      this.coefA.clearValue();
      this.coefB.clearValue();
      this.generator.clearValue();
      this.order.clearValue();
      this.prime.clearValue();
      this.cofactor = 0;
      this.k1 = 0;
      this.k2 = 0;
      this.k3 = 0;
   }

   @Override
   public void writeBuffer(byte[] source, short cursor, short length) throws ApduException {
      this.generator.storeBytes(source, cursor, length);
   }

   @Override
   public short readWord(byte[] target, short cursor) throws ApduException {
      return this.coefA.copyTo(target, cursor);
   }

   @Override
   public void writeRecord(byte[] source, short cursor, short length) throws ApduException {
      this.coefA.storeBytes(source, cursor, length);
   }

   @Override
   public void writeFrame(byte[] source, short cursor, short length) throws ApduException {
      this.order.storeBytes(source, cursor, length);
   }

   @Override
   public short readFrame(byte[] target, short cursor) throws ApduException {
      return this.generator.copyTo(target, cursor);
   }

   @Override
   public void configure(short k1, short k2, short k3) throws ApduException {
      this.k1 = k1;
      this.k2 = k2;
      this.k3 = k3;
   }
}
