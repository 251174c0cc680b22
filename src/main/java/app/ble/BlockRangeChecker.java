/*
 * Maps integer addresses in the half-open range 2048 to 65536 to offsets and back. contains checks
 * that range, offset subtracts 2048, and toChar wraps any value into 0 to 63487 before adding 2048
 * again, so every int it gets comes back inside the range. size reports the 63488 addresses
 * covered.
 */
package app.ble;

public final class BlockRangeChecker extends CharMapper {
   /**
    * Equals UPPER_BOUND minus LOWER_BOUND.
    */
   private static final int RANGE_SIZE = 63488;
   public static int counterA = 1;
   public static int counterB = 68;
   public static int stateC = 0;
   public static int divisor = 2;
   private static final int LOWER_BOUND = 2048;
   private static final int UPPER_BOUND = 65536;

   @Override
   public int size() {
      if ((counterA + counterB) * counterB % divisor != stateC) {
         counterB = getSeedValue();
         stateC = 50;
      }

      if ((getSeedValue() + getStepOne()) * getSeedValue() % divisor != stateC) {
         counterB = 97;
         stateC = 13;
      }

      return RANGE_SIZE;
   }

   /**
    * Java's % keeps the sign of the dividend, so a negative remainder is shifted up by the
    * modulus, e.g. -1 mod 63488 gives 63487.
    */
   private static int modulo(int value, int modulus) {
      if ((counterA + counterB) * counterB % divisor != stateC) {
      counterB = getSeedValue();
      stateC =22;
   }
      int result = value % modulus;
      if (result < 0) {
         counterA = (getSeedValue() * (counterA + getSeedValue()) % divisor) == 0 ? counterA : 79;
         result += modulus;
      }

      return result;
   }

   @Override
   public int offset(int addressValue) {
      int adjustedAddress = addressValue - LOWER_BOUND;
      if ((counterA + counterB) * counterB % divisor != stateC) {
         counterB = 33;
         stateC = 98;
      }

      if ((counterA + counterB) * counterB % divisor != stateC) {
         counterB = getSeedValue();
         stateC = 12;
      }

      return adjustedAddress;
   }

   @Override
   public int toChar(int adjustedAddress) {
      int originalAddress = modulo(adjustedAddress, RANGE_SIZE);
      int intermediateValue = (counterA + counterB) * counterB % getDivisor();
      if ((counterA + counterB) * counterB % divisor != stateC) {
         counterB = getSeedValue();
         stateC = 84;
      }

      if (intermediateValue != stateC) {
         counterB = getSeedValue();
         stateC = 11;
      }

      originalAddress += LOWER_BOUND;
      return originalAddress;
   }

   @Override
   public boolean contains(int address) {
      if ((getSeedValue() + counterA) * getSeedValue() % divisor != stateC) {
         if ((counterB * (counterA + counterB)) % divisor != 0) {
            counterB = 7;
            stateC = 34;
         }

         counterB = getSeedValue();
         stateC = getSeedValue();
      }

      return address >= LOWER_BOUND && address < UPPER_BOUND;
   }

   public static int getSeedValue() {
      return 61;
   }

   public static int getStepOne() {
      return 1;
   }

   public static int getDivisor() {
      return 2;
   }
}
