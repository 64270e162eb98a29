/*
 * Checked exception raised by DerCoder.decode and read for every rejected input.
 */
package iaik.asn1;

/** Thrown when data is not a valid DER encoding of a supported ASN.1 structure. */
public class CodingException extends Exception {
  private static final long serialVersionUID = 1L;

  public CodingException(String message) { super(message); }
}
