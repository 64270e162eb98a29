/*
 * Holds the parameters for an OCB cipher: additional authenticated data, a nonce that also serves
 * as the IV, a tag length and an optional tag. Every constructor funnels into one private
 * constructor. It fills in a random 12-byte nonce when none is given, settles the tag length
 * against the tag, and then validates both lengths with checkLengths. setTagLength and setTag can
 * change the tag state later.
 */
package iaik.security.cipher;

import iaik.security.random.SecRandom;
import iaik.utils.Util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;

import javax.crypto.spec.IvParameterSpec;

public class OCBParameterSpec extends IvParameterSpec
{
    private byte[] aad;
    private byte[] nonce;
    private int tagLength;
    private byte[] tag;

    /**
     * Runs before super, so a null nonce becomes 12 bytes from the default SecureRandom; a
     * supplied nonce, even an empty one, passes through unchanged and is left to checkLengths.
     */
    private static final byte[] defaultNonce(byte[] nonce)
    {
        if (nonce == null)
        {
            SecureRandom r = SecRandom.getDefault();
            nonce = new byte[12]; // default nonce length
            r.nextBytes(nonce);
        }
        return nonce;
    }

    /**
     * Checks lengths of tag and nonce. Valid tag lengths are 1-16 bytes,
     * valid nonce lengths are 1-15 bytes. Pass -1 as nonce length if the
     * nonce shall not be checked.
     *
     * @param tagLength Tag length to check.
     * @param nonceLength Nonce length to check.
     * @throws InvalidAlgorithmParameterException when length is invalid.
     */
    static final void checkLengths (int tagLength, int nonceLength)
    throws InvalidAlgorithmParameterException
    {
        // check tag length
        if (tagLength > 16 || tagLength < 1)
        {
            throw new InvalidAlgorithmParameterException(
                "Invalid TAG length ("+tagLength+"). Must be 1 <= "+
                "16 bytes!"
            );
        }

        // check nonce length
        if (nonceLength != -1 && (nonceLength > 15 || nonceLength < 1))
        {
            throw new InvalidAlgorithmParameterException(
                "Invalid nonce length ("+nonceLength+"). Must be 1 <= "+
                "15 bytes!"
            );
        }
    }

    public OCBParameterSpec (byte[] aad, byte[] nonce, int tagLength)
    throws InvalidAlgorithmParameterException
    {
        this(aad, nonce, null, tagLength);
    }

    OCBParameterSpec (byte[] aad, byte[] nonce, byte[] tag)
    throws InvalidAlgorithmParameterException
    {
        this(aad, nonce, tag, -1);
    }

    public OCBParameterSpec (byte[] aad, byte[] nonce)
    throws InvalidAlgorithmParameterException
    {
        this(aad, nonce, null, -1);
    }

    public OCBParameterSpec ()
    throws InvalidAlgorithmParameterException
    {
        this(null, null, null, -1);
    }

    private OCBParameterSpec (byte[] aad, byte[] nonce, byte[] tag, int tagLength)
    throws InvalidAlgorithmParameterException
    {
        super(defaultNonce(nonce));
        this.aad = aad;
        // Reads the nonce back through getIV, so it is the value the IV spec holds.
        this.nonce = this.getIV();

        this.tag = tag;
        this.tagLength = tagLength;

        // No tag with -1 gives 16, and other values are kept for checkLengths. With a tag, any
        // negative length takes the tag's length, so an 8-byte tag gives 8. An explicit length
        // that differs raises IllegalArgumentException.
        if(this.tag == null)
        {
            if (this.tagLength == -1)
                this.tagLength = 16;
        }
        else
        {
            if(this.tagLength < 0)
                this.tagLength = this.tag.length;
            else
                if(this.tagLength != this.tag.length)
                    throw new IllegalArgumentException("tagLength must be equal to length of tagBlock!");
        }

        // check length (octets)
        checkLengths(this.tagLength, this.nonce.length);
    }

    /**
     * Only the tag length is checked; the nonce is skipped with -1, and any stored tag is not
     * compared with the new length.
     */
    public void setTagLength (int tagLength)
    throws InvalidAlgorithmParameterException
    {
        checkLengths(tagLength, -1);
        this.tagLength = tagLength;
    }

    /**
     * A tag length of -1 is replaced here, by 16 for a null or empty tag or by the tag's own
     * length after range checking. A tag length already set is kept, and the tag is stored without
     * comparing lengths. The checked exception from checkLengths is rethrown as unchecked
     * InvalidParameterException because this method declares none.
     */
    void setTag (byte[] tag)
    {
        if(tag == null || tag.length==0)
        {
            if(tagLength == -1)
                tagLength = 16;
        }
        else
        {
            if(tagLength == -1)
            {
                int octLen = tag.length;
                try
                {
                    checkLengths(octLen, -1);
                }
                catch(InvalidAlgorithmParameterException e)
                {
                    throw new InvalidParameterException(e.getMessage());
                }
                tagLength = octLen;
            }
        }
        this.tag = tag;
    }

    /**
     * Returns the stored array itself, not a copy.
     */
    public byte[] getAAD ()
    {
        return this.aad;
    }

    public int getTagLength ()
    {
        return this.tagLength;
    }

    public byte[] getNonce ()
    {
        return this.nonce;
    }

    byte[] getTag ()
    {
        return this.tag;
    }

    /**
     * The tag itself is not printed.
     */
    public String toString ()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append("AAD: "+((aad != null) ? Util.toString(aad) : "null")+"\n");
        buffer.append("nonce: "+((nonce != null) ? Util.toString(nonce) : "null")+"\n");
        buffer.append("tagLength: "+tagLength+"\n");

        return buffer.toString();
    }
}
