/*
 * An ordered, growing list of ASN1Object components. Its contents are the DER encodings of the
 * components joined in insertion order, each written by DerCoder.write; this is how nesting is
 * encoded.
 */
package iaik.asn1;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** ASN.1 SEQUENCE of ordered components; getValue() returns them as an ASN1Object[]. */
public class SEQUENCE extends ASN1Object {
  private final List<ASN1Object> components = new ArrayList<ASN1Object>();

  public SEQUENCE() { super(ASN.SEQUENCE); }

  /** Appends a component. */
  public void addComponent(ASN1Object c) {
    // Rejects null, and rejects the sequence itself because its encoding would recurse without
    // end.
    if (c == null || c == this) throw new IllegalArgumentException("invalid component");
    components.add(c);
  }

  public int countComponents() { return components.size(); }

  public ASN1Object getComponentAt(int index) { return components.get(index); }

  public Object getValue() { return components.toArray(new ASN1Object[0]); }

  byte[] contents() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (ASN1Object c : components) DerCoder.write(out, c);
    return out.toByteArray();
  }
}
