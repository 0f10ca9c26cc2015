package MelreNix;

// A simple integer object to replace int[] array in 
// function calls where return by reference required.
//
public class JidInt {

 public int value;

 public JidInt(int i) {
  value = i;
 }
 // -----------------------------------------------------------
 public void setBit(int ibit) {
  int imask = 1;
  // Java uses only the low five bits of the shift count, so ibit 32 acts on bit 0 and ibit 31 is
  // the sign bit.
  imask = imask << ibit;
  value = value | imask;  // bitwise OR sets that bit
 }
 // -----------------------------------------------------------
 public void clearBit(int ibit) {
  int imask = 1;
  imask = imask << ibit;
  // XOR with all ones inverts the mask, leaving every bit but ibit set.
  imask = imask ^ 0xFFFFFFFF;
  value = value & imask;  // bitwise AND clears that bit
 }
 // -----------------------------------------------------------
 public boolean testBit(int ibit) {
  int imask = 1;
  imask = imask << ibit;
  if ((value & imask) != 0) return true;
  return false;
 
 }
 // -----------------------------------------------------------
 
}
