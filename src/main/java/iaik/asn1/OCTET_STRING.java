/*
 * Holds an octet string and copies it both on construction and in getValue, so later changes to
 * either array leave the stored octets as they were.
 */
package iaik.asn1;

/** ASN.1 OCTET STRING; getValue() returns a copy of the octets as byte[]. */
public class OCTET_STRING extends ASN1Object {
  private final byte[] value;

  public OCTET_STRING(byte[] value) { super(ASN.OCTET_STRING); this.value = value.clone(); }

  public Object getValue() { return value.clone(); }

  byte[] contents() { return value; }
}
