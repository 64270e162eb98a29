/*
 * Makes the OCB parameters usable from CMS code: each constructor forwards unchanged to the
 * parent.
 */
package iaik.security.cipher;

import java.security.InvalidAlgorithmParameterException;

public class OCBCMSParameterSpec extends OCBParameterSpec
{
    public OCBCMSParameterSpec (byte[] aad, byte[] nonce, int tagLength)
    throws InvalidAlgorithmParameterException
    {
        super(aad, nonce, tagLength);
    }

    /**
     * Public, unlike the parent's package-private tag constructor; the tag length is taken from
     * the tag.
     */
    public OCBCMSParameterSpec (byte[] aad, byte[] nonce, byte[] tag)
    throws InvalidAlgorithmParameterException
    {
        super(aad, nonce, tag);
    }

    public OCBCMSParameterSpec (byte[] aad, byte[] nonce)
    throws InvalidAlgorithmParameterException
    {
        super(aad, nonce);
    }

    public OCBCMSParameterSpec ()
    throws InvalidAlgorithmParameterException
    {
        super();
    }

    /**
     * Widens the parent's package-private setTag to public.
     */
    public void setTag (byte[] tag)
    {
        super.setTag(tag);
    }
}
