package iaik.security.cipher;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

//------------------------------------------------------------------------------
public class OCBParameters extends AlgorithmParametersSpi {

/**
 * Whether to include a definite tagLength in ocb encoding.
 */
private boolean includeTagLength;

/**
 * The Parameter specification.
 */
private OCBParameterSpec paramSpec;

/**
 * Whether key and nonce reuse is checked.
 */
static private boolean keyAndNonceReuseCheck = true;

public OCBParameters () {

  // The static default is copied once here. Later calls to setIncludeDefaultTagLengthInEncding do
  // not change objects already created.
  includeTagLength = includeDefaultTagLength;

}

static private boolean includeDefaultTagLength = false;

/**
 * Sets whether newly created parameters include the default tag length in their encoding.
 */

public static void setIncludeDefaultTagLengthInEncding (boolean include) {

  includeDefaultTagLength = include;

}

//------------------------------------------------------------------------------

/**
 * Creates Parameters for the specified Cipher Parameters.
 *
 * @param paramSpec the parameter specification
 */
public OCBParameters (OCBParameterSpec paramSpec) {

  this();
  this.paramSpec = paramSpec;

}

/**
 * This is process-wide and affects every instance, not just this one.
 */
public static void checkKeyAndNonceReuse(boolean b){
  keyAndNonceReuseCheck = b;
}

static boolean getKeyAndNonceReuseCheck(){
   return keyAndNonceReuseCheck;
}

//------------------------------------------------------------------------------

/**
 * Returns the parameters encoded in ASN.1 DER format.
 *
 * @return the parameters encoded in ASN.1 DER format.
 * @exception IOException on encoding errors.
 */
protected byte[] engineGetEncoded ()
  throws IOException {

  // paramSpec must have been set by engineInit or the spec constructor. After the no-arg
  // constructor it is null.
  SEQUENCE sequence = new SEQUENCE();
  sequence.addComponent(new OCTET_STRING(paramSpec.getNonce()));
  int tagLength = paramSpec.getTagLength();
  // A tag length of 16 is the default and is left out of the SEQUENCE unless includeTagLength is
  // set. Any other length is always written as an INTEGER, so the decoder can restore it.
  if (tagLength != 16 || includeTagLength) {
    sequence.addComponent(new INTEGER(tagLength));
  }

  return DerCoder.encode(sequence);

}

/**
 * Returns the parameters encoded in ASN.1 DER format.
 *
 * @param format the name of the decoding scheme.
 * @return The parameters encoded in ASN.1 DER format.
 * @exception IOException on encoding errors.
 */
protected byte[] engineGetEncoded (String format)
  throws IOException
{
  // The format name is ignored, so only DER is produced.
  return engineGetEncoded();
}

//------------------------------------------------------------------------------

/**
 * Returns the parameter spec for this algorithm parameters object.
 *
 * @param paramSpecClass the parameter spec class.
 * @return the parameter specification.
 * @exception InvalidParameterSpecException if this object cannot be converted to the specified class.
 */
protected AlgorithmParameterSpec engineGetParameterSpec (Class paramSpecClass)
  throws InvalidParameterSpecException
{
  if ( !OCBParameterSpec.class.isAssignableFrom(paramSpecClass)
      && !IvParameterSpec.class.isAssignableFrom(paramSpecClass)
      ) {
    throw new InvalidParameterSpecException("Can not convert to class " +
                                            paramSpecClass.getName());
  }

  // The stored spec is returned unchanged, whichever of the two accepted classes was requested.
  return paramSpec;
}

//------------------------------------------------------------------------------

/**
 * Initializes this parameters object using the parameters specified in <code>paramSpec</code>.
 *
 * @param paramSpec the parameter specification.
 * @exception InvalidParameterSpecException if the given parameters are inappropriate for this parameters object.
 */
protected void engineInit (AlgorithmParameterSpec paramSpec)
  throws InvalidParameterSpecException
{
  if (paramSpec instanceof OCBParameterSpec) {
    this.paramSpec = (OCBParameterSpec) paramSpec;
  } else if (paramSpec instanceof IvParameterSpec) {
    IvParameterSpec ivPS = (IvParameterSpec) paramSpec;
    byte[] iv = ivPS.getIV();
    try {
      // IvParameterSpec carries no AAD or tag length, so AAD is passed as null and the spec
      // constructor's default applies.
      this.paramSpec = new OCBParameterSpec(null, iv);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new InvalidParameterSpecException(ex.getMessage());
    }
  } else {
    throw new InvalidParameterSpecException("Can not initialize from class " +
                                            paramSpec.getClass().getName());
  }

}

/**
 * Imports the specified parameters and decodes them according to the ASN.1 DER specification.
 *
 * @param params the encoded parameters.
 * @exception IOException on decoding errors.
 */
protected void engineInit (byte[] params)
  throws IOException
{
  // Reset first so that a flag left by construction or an earlier decode does not survive
  // re-initialization.
  includeTagLength = false;
  try {
    ASN1Object s = DerCoder.decode(params);
    if (!s.isA(ASN.SEQUENCE)) {
      throw new IOException("Cannot decode OCB params. Invalid ASN.1 type!");
    }
    byte[] iv = (byte[]) s.getComponentAt(0).getValue();

    int n = s.countComponents();
    // A SEQUENCE holding only the nonce means the default 16, matching what engineGetEncoded
    // omits.
    int tagLength = 16;
    if (n == 2) {
      tagLength = ( (BigInteger) s.getComponentAt(1).getValue()).intValue();
      if (tagLength == 16) {
        // an explicitly encoded default of 16 stays explicit when encoded again
        includeTagLength = true;
      }
    } else if (n != 1) {
      throw new IOException("Invalid number (" + n +
                            ") of OCB parameter components. Must be 1 or 2!");
    }

    try {
      // The AAD is never part of the encoding, so a decoded spec always has a null AAD. Lengths
      // rejected by the spec constructor surface as IOException.
      this.paramSpec = new OCBParameterSpec(null, iv, tagLength);
    } catch (InvalidAlgorithmParameterException ex) {
      throw new IOException(ex.getMessage());
    }

  } catch (CodingException ex) {
    // CodingException is rewrapped so callers only see the IOException the engine contract
    // declares.
    throw new IOException("DER decoding error. " + ex.toString());
  }
}

/**
 * Imports the parameters from <code>params</code> and decodes them according to the specified decoding scheme.
 * @param params the encoded parameters.
 * @param format the name of the decoding scheme.
 * @exception IOException on decoding errors.
 */
protected void engineInit (byte[] params, String format)
  throws IOException
{
  // this call ignores the format!
  engineInit(params);
}

/**
 *  Returns a string containing a concise, human-readable description of this engine's parameters.
 *
 *  @return a string containing information about the  parameters encapsulated in this object.
 */
protected String engineToString ()
{
  StringBuffer b = new StringBuffer();
  byte[] aad = paramSpec.getAAD();
  b.append("AAD: " +
           (aad != null ? Util.toString(aad) : "null") +
           "\n");
  byte[] nonce = paramSpec.getNonce();
  b.append("nonce: " +
           (nonce != null ? Util.toString(nonce) : "null") +
           "\n");
  int tagLength = paramSpec.getTagLength();
  b.append("tagLength: " +
           tagLength +
           "\n");
  return b.toString();
}

}
