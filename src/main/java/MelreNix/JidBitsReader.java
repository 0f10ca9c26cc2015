package MelreNix;

import java.io.BufferedInputStream;
import java.io.IOException;

// This class reads bit-fields from a BufferedInputStream
//
public class JidBitsReader {


 // -----------------------------------------------------------------
 
 private BufferedInputStream bis;  // where the data comes from
 /**
  * Indexed by field width minus one: masks[k] keeps the low k+1 bits.
  */
 final int masks[] = {1,3,7,0xF,0x1F,0x3F,0x7F,0xFF}; // masks for bit-fields up to 8 bits 
 private int nbits_saved; // number of unread bits saved from previous byte read
 /**
  * Last byte read. Its top nbits_saved bits are still unread, so each byte is consumed from its
  * least significant end first.
  */
 private int bits;
 
 // -----------------------------------------------------------------

 // CONSTRUCTOR

 public JidBitsReader(BufferedInputStream bis) {
  this.bis = bis; // save reference to input stream
  bits = 0;
  nbits_saved = 0;
 }

 // -----------------------------------------------------------------

 // Read a field of (possibly) arbitrary size from the stream, treating it as a signed integer

 public int readInt(int nbits) throws IOException {
  int ival = 0;
  int nskip = 0;
  int nleft = nbits; // number of bits still to be examined
  int kbits = nbits;
  // Only the first 32 bits of a wider field are kept. The rest are skipped after sign extension.
  if (nleft > 32) {
   nskip = nleft-32;
   nleft = 32;
   kbits = 32;
  }
  while (nleft > 0) {
   if (nleft <= nbits_saved) {
    int kval = bits>>(8-nbits_saved);
    // Earlier bits land in lower positions. Reading 12 bits from bytes 0xAB, 0xCD gives 0xDAB,
    // which sign-extends to -597; the top 4 bits of 0xCD stay unread.
    ival |= (kval & masks[nleft-1]) << (kbits-nleft);
    nbits_saved -= nleft;
    nleft = 0;
   } else if (nbits_saved > 0) {
    int kval = bits>>(8-nbits_saved);
    ival |= (kval & masks[nbits_saved-1]) << (kbits-nleft);
    nleft -= nbits_saved;
    nbits_saved = 0;
   } else {
    bits = bis.read();
    // read() gives -1 at end of stream, so a field cut short fails instead of returning partial
    // bits.
    if (bits == -1) throw new IOException("Premature end of file");
    nbits_saved = 8;
   }
  }
  // sign extend
  if (kbits < 32) {
   int mask = 1 << (kbits-1);
   // -mask has every bit from the sign bit upward set, so this fills or clears all bits above the
   // field.
   if ((ival & mask) != 0) ival |= -mask;
   else ival &= ~-mask;
  }
  // skip bits if more than 32 were requested
  if (nskip > 0) skipBits(nskip);
  return ival;
 }

 // -----------------------------------------------------------------

 // Read a field of arbitrary size from the stream, treating it as an unsigned integer

 public int readUnsignedField(int nbits) throws IOException {
  if (nbits < 0) return 0;
  // Wider fields are skipped and read as 0. The 31-bit limit keeps the result non-negative.
  if (nbits > 31) {
   skipBits(nbits);
   return 0;
  }
  int ival = 0;
  int nleft = nbits; // number of bits still to be examined
  while (nleft > 0) {
   if (nleft <= nbits_saved) {
    int kval = bits>>(8-nbits_saved);
    ival |= (kval & masks[nleft-1]) << (nbits-nleft);
    nbits_saved -= nleft;
    nleft = 0;
   } else if (nbits_saved > 0) {
    int kval = bits>>(8-nbits_saved);
    ival |= (kval & masks[nbits_saved-1]) << (nbits-nleft);
    nleft -= nbits_saved;
    nbits_saved = 0;
   } else {
    bits = bis.read();
    if (bits == -1) throw new IOException("Premature end of file");
    nbits_saved = 8;
   }
  }
  return ival;
 }

 // -----------------------------------------------------------------

 // Skip past a specified number of bits without reading them

 public void skipBits(int nbits) throws IOException {
  // Negative counts are ignored and leave the position unchanged.
  if (nbits < 0) return;
  int nleft = nbits; // number of bits still to be skipped
  while (nleft > 0) {
   if (nleft <= nbits_saved) {
    nbits_saved -= nleft;
    nleft = 0;
   } else if (nbits_saved > 0) {
    nleft -= nbits_saved;
    nbits_saved = 0;
   } else {
    bits = bis.read();
    if (bits == -1) throw new IOException("Premature end of file");
    nbits_saved = 8;
   }
  }
 }

 // -----------------------------------------------------------------
}
