/*
 * Abstract base for the ASN.1 values. It keeps the type whose tag DerCoder writes and leaves the
 * value and contents octets to INTEGER, OCTET_STRING and SEQUENCE. Only SEQUENCE overrides the
 * component accessors.
 */
package iaik.asn1;

/** Base class of all ASN.1 objects; knows its type and how to produce its DER contents octets. */
public abstract class ASN1Object {
  /**
   * DerCoder.write and read use this field's tag directly as the identifier octet.
   */
  final ASN type;

  ASN1Object(ASN type) { this.type = type; }

  /** Returns true if this object is of the given ASN.1 type. */
  public boolean isA(ASN t) { return type == t; }

  /** Returns the number of components; 0 for a non-constructed object. */
  public int countComponents() { return 0; }

  /** Returns the component at the given index; a non-constructed object has none. */
  public ASN1Object getComponentAt(int index) {
    throw new IndexOutOfBoundsException(type + " has no components");
  }

  /** Returns the value of this object (see the subclasses for its Java type). */
  public abstract Object getValue();

  /** Returns the DER contents octets, without identifier and length octets. */
  abstract byte[] contents();
}
