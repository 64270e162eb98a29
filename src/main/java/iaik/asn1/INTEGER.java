/*
 * Wraps a BigInteger as an ASN.1 INTEGER whose contents are BigInteger.toByteArray; for example,
 * 128 encodes as 00 80 and -1 as FF.
 */
package iaik.asn1;

import java.math.BigInteger;

/** ASN.1 INTEGER; getValue() returns a BigInteger. */
public class INTEGER extends ASN1Object {
  private final BigInteger value;

  public INTEGER(int value) { this(BigInteger.valueOf(value)); }

  INTEGER(BigInteger value) { super(ASN.INTEGER); this.value = value; }

  public Object getValue() { return value; }

  /** Minimal two's complement octets, as DER requires. */
  byte[] contents() { return value.toByteArray(); }
}
