/*
 * Lists the three ASN.1 types the DER coder handles, each with the identifier octet written before
 * its length.
 */
package iaik.asn1;

/** The ASN.1 types supported by this package, each with its DER identifier octet (tag). */
public enum ASN {
  INTEGER(0x02), OCTET_STRING(0x04), SEQUENCE(0x30);

  final int tag;

  ASN(int tag) { this.tag = tag; }

  /** Returns the DER identifier octet of this type. */
  public int getTag() { return tag; }
}
