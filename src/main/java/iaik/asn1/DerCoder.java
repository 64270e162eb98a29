/*
 * Turns ASN1Object trees into DER bytes and back. Encoding writes tag, length and contents, and
 * SEQUENCE builds its contents by calling write for each component. Decoding walks the input with
 * a cursor shared across recursive calls. It rejects indefinite and non-minimal lengths,
 * non-minimal integers, unknown tags, overruns and trailing bytes.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.util.Arrays;

/** Encodes and decodes ASN.1 objects with the Distinguished Encoding Rules (X.690). */
public final class DerCoder {
  /**
   * Bounds SEQUENCE recursion in read, so deeply nested input ends in a CodingException rather
   * than running out of stack.
   */
  private static final int MAX_DEPTH = 32;

  private DerCoder() { }

  /** Returns the DER encoding of the given object. */
  public static byte[] encode(ASN1Object obj) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    write(out, obj);
    return out.toByteArray();
  }

  /** Writes identifier, definite length (short or minimal long form) and contents. */
  static void write(ByteArrayOutputStream out, ASN1Object obj) {
    byte[] c = obj.contents();
    int n = c.length;
    out.write(obj.type.tag);
    if (n < 128) {
      out.write(n);
    } else {
      // The number of length octets. For n = 300 (0x12C), k is 2, which gives the length octets
      // 0x82 0x01 0x2C.
      int k = n > 0xFFFFFF ? 4 : n > 0xFFFF ? 3 : n > 0xFF ? 2 : 1;
      out.write(0x80 | k);
      // Writes the length big-endian; ByteArrayOutputStream.write keeps only the low 8 bits of
      // each shifted value.
      for (int i = k - 1; i >= 0; i--) out.write(n >>> (8 * i));
    }
    out.write(c, 0, n);
  }

  /**
   * Decodes exactly one DER element that must fill the whole input.
   * @throws CodingException if the input is not valid DER of a supported type
   */
  public static ASN1Object decode(byte[] der) throws CodingException {
    if (der == null || der.length == 0) throw new CodingException("No DER input");
    // A one-element array, so recursive read calls advance the same cursor.
    int[] pos = {0};
    ASN1Object o = read(der, pos, der.length, 0);
    if (pos[0] != der.length) {
      throw new CodingException((der.length - pos[0]) + " trailing byte(s) after DER element");
    }
    return o;
  }

  /** Reads one element starting at pos[0] that must end by end; advances pos[0] past it. */
  private static ASN1Object read(byte[] b, int[] pos, int end, int depth) throws CodingException {
    int p = pos[0];
    if (depth > MAX_DEPTH) throw new CodingException("Nesting too deep");
    if (end - p < 2) throw new CodingException("Truncated element at offset " + p);
    int tag = b[p++] & 0xFF;
    int len = b[p++] & 0xFF;
    if (len == 0x80) throw new CodingException("Indefinite length not allowed in DER");
    if (len > 0x80) {
      int k = len - 0x80;
      // At most 4 octets fit in an int, and all of them must lie before end.
      if (k > 4 || k > end - p) throw new CodingException("Bad length octets at offset " + p);
      // A leading zero octet means a shorter length form was possible.
      boolean zero = b[p] == 0;
      len = 0;
      for (int i = 0; i < k; i++) len = (len << 8) | (b[p++] & 0xFF);
      // A 4-octet length with its top bit set wraps to a negative int.
      if (len < 0) throw new CodingException("Length too large");
      // Long form is allowed only for lengths of 128 and up. For example, 0x81 0x05 is rejected
      // because 0x05 alone suffices.
      if (zero || len < 128) throw new CodingException("Non-minimal length encoding");
    }
    if (len > end - p) throw new CodingException("Length " + len + " runs past end of data");
    int cEnd = p + len;
    ASN1Object o;
    if (tag == ASN.INTEGER.tag) {
      if (len == 0) throw new CodingException("Empty INTEGER");
      // A leading 0x00 before a byte with its top bit clear, or 0xFF before one with its top bit
      // set, is a redundant sign octet.
      if (len > 1 && (b[p] == 0 && b[p + 1] >= 0 || b[p] == -1 && b[p + 1] < 0)) {
        throw new CodingException("Non-minimal INTEGER encoding");
      }
      o = new INTEGER(new BigInteger(Arrays.copyOfRange(b, p, cEnd)));
    } else if (tag == ASN.OCTET_STRING.tag) {
      o = new OCTET_STRING(Arrays.copyOfRange(b, p, cEnd));
    } else if (tag == ASN.SEQUENCE.tag) {
      SEQUENCE s = new SEQUENCE();
      // Components are read from the start of the contents, each bounded by cEnd, so a child can
      // never run past its parent.
      pos[0] = p;
      while (pos[0] < cEnd) s.addComponent(read(b, pos, cEnd, depth + 1));
      o = s;
    } else {
      throw new CodingException("Unsupported tag 0x" + Integer.toHexString(tag));
    }
    // Moves the cursor past this element; for a SEQUENCE the loop has already left it at cEnd.
    pos[0] = cEnd;
    return o;
  }
}
