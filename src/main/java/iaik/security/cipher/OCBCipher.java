package iaik.security.cipher;

import iaik.security.provider.IAIK;
import iaik.security.random.SecRandom;
import iaik.utils.CryptoUtils;
import iaik.utils.IaikSecurity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * OCB mode (authenticated encryption) on top of a 128 bit block cipher.
 *
 */
final class OCBCipher extends SymmetricBlockCipherBase implements AEADMode {


	/*
	 *     | high | low  |
	 * 0   | 0xFF | 0x00 |
	 * 1   | 0xFE | 0x01 |
	 * 2   | 0xFC | 0x03 |
	 * 3   | 0xF8 | 0x07 |
	 * 4   | 0xF0 | 0x0F |
	 * 5   | 0xF8 | 0x1F |
	 * 6   | 0xFC | 0x3F |
	 * 7   | 0xFE | 0x7F |
	 * 
	 */
    private static final byte[][] BIT_MASKS = {
        {-1, (byte)0},
        {-2, (byte)1},
        {-4, (byte)3},
        {-8, (byte)7},
        {-16, (byte)15},
        {-8, (byte)31},
        {-4, (byte)63},
        {-2, (byte)127}
         };
	
	/**
	 * The "base" BlockCipher that provides encryption and decryption operations
	 */
	private final BlockCipherBase blockCipher;
	/**
	 * Another instance of blockCipher that is used for decryption
	 */
	private BlockCipherBase decCipher;

	/**
	 * AAD taken from an OCBParameterSpec. When it is set, it is used instead of anything buffered,
	 * and updateAAD2 refuses further input.
	 */
	private byte[] associatedData;
	
	/**
	 * Mode for the current encryption/decryption operation
	 */
	private int opMode;
	
	/**
	 * Holds data that is passed to the updateAAD method
	 * until it is processed for the tag.
	 */
	private ByteArrayOutputStream aadBuffer;

	/**
	 * if this is true the tag gets written inline when encrypting 
	 * and is assumed to be in the data stream when decrypting
	 */
	private boolean tagInline;
	
	/**
	 * Nonce of 1 to 15 bytes. When encrypting without one, a random 12 byte value is drawn;
	 * this.iv holds a copy.
	 */
	private byte[] nonce;

	/**
	 * The desired tag length in BYTES
	 */
	private int tagLength;
	
	/**
	 * The current authentication tag
	 */
	private byte[] tag;
	/**
	 * stores the tag value during re-initialization when re-doing decryptions (not needed for encryption)
	 */
	private byte[] savedTag;
	
	/**
	 * Parameters holding the tag for decryption; read in the final step if no tag is set yet
	 */
	private OCBCMSParameterSpec pendingSpec;
	
	/**
	 * Overall length of processed data
	 */
	private long dataLength;
	
	/**
	 * The index of the current block (needed for the offset table): the first block has index one
	 *
	 */
	private int blockIndex;
	
	/**
	 * Tag produced by the last final call, cut to tagLength bytes.
	 */
	private byte[] computedTag;

	
	/**
	 * Lazily grown table: entry n is used for block indexes with n trailing zero bits.
	 */
	private OffsetTable offsetTable;

	/**
	 * Running offset. It is advanced in place for each full block and once more by lStar for a
	 * trailing partial block.
	 */
	private byte[] offset;
	/**
	 * Offset before the first block, kept so resetState can restart without deriving it from the
	 * nonce again.
	 */
	private byte[] initialOffset;

	/**
	 * XOR of all plaintext blocks, with the last one padded; it enters the tag.
	 */
	private byte[] checksum;

	/**
	 * Encryption of the all-zero block. It masks the trailing partial block of both data and AAD.
	 */
	private byte[] lStar;

	/**
	 * Double of lStar, mixed into the final tag input.
	 */
	private byte[] lDollar;
  
	/**
	 * Only a 128 bit block cipher that is also a BlockCipherBase is accepted. All the OCB
	 * arithmetic below assumes 16 byte blocks.
	 */
	public OCBCipher(SymmetricBlockCipherBase encAlgorithm) throws NoSuchAlgorithmException {
		super(encAlgorithm.getAlgorithm(), 128/8, encAlgorithm.getKeyLength());
		if (encAlgorithm.getBlockSize() != 128/8) {
			throw new NoSuchAlgorithmException("Encryption algorithm must process a block-size of 128 bit.");
		}

		if(encAlgorithm instanceof BlockCipherBase == false) {
            throw new NoSuchAlgorithmException("cipher must a 128 bit block cipher!");
		}
		this.blockCipher = (BlockCipherBase) encAlgorithm;
		this.blockSize = 128/8;
		tagInline = true;
	}
	  
	/**
	 * Mode 10 turns on OCB. Mode 1 passes whole blocks straight to the inner cipher. Any other
	 * mode is handed to the inner cipher, and this wrapper stays out of the way with cipherMode 0.
	 */
	boolean setCipherMode(int mode, int segmentSize) throws NoSuchAlgorithmException {
        // mode 10 is OCB
        if(mode == 10) {
            cipherMode = mode;
            // The inner cipher only ever sees single 16 byte blocks, so it gets mode 1 and no
            // padding.
            blockCipher.setCipherMode(1, 0);
            // OCB used only for AEAD ciphers
            blockAligned = false;
            // Stream mode lets the final call receive a partial last block, which OCB handles
            // without padding.
            streamMode = true;
            
            blockCipher.setPadding(false);
            // TODO also take possible key length restriction into account
            return true;
        }
        if(mode == 1) {
            cipherMode = mode;
            blockCipher.setCipherMode(1, 0);
            
            blockCipher.setPadding(false);
            // TODO also take possible key length restriction into account
            return true;
        }
        cipherMode = 0;
        blockCipher.setPadding(false);
        return blockCipher.setCipherMode(mode, segmentSize);
	}

	/**
	 * Returns null outside OCB or if the parameter object cannot be built. A detached-tag spec
	 * carries the tag once encryption has produced it; before that it carries only the length.
	 */
	AlgorithmParameters getParameters() {
        if (cipherMode == 10) {
            try {
                OCBParameterSpec spec;
                if(tagInline) {
                    spec = new OCBParameterSpec(associatedData, nonce, tagLength);
                } else {
                    if(tag != null) {
                        spec = new OCBCMSParameterSpec(associatedData, nonce, tag);
                    } else {
                        spec = new OCBCMSParameterSpec(associatedData, nonce, tagLength);
                    }
                }
                AlgorithmParameters algorithmParametersInstance = IaikSecurity.getAlgorithmParametersInstance("OCB", IAIK.getInstance());
                algorithmParametersInstance.init(spec);
                return algorithmParametersInstance;
            } catch(Exception e) {
                // ignore
            }
        }

        return null;
    }

    int checkKeySize(Key key) throws InvalidKeyException {
        return blockCipher.checkKeySize(key);
    }

    /**
     * Rounds down to whole 16 byte blocks by default. With an inline tag, the tag bytes are
     * removed first: 40 input bytes and a 16 byte tag leave 24 content bytes, so 16 bytes can be
     * decrypted now. A final encryption of 20 bytes reports 20 + 16 = 36, leaving room for the
     * appended tag.
     */
    int getOutputSize(int inputLength, int bufferedDataLength, boolean encrypting, boolean finalCall) {
        int maxOutputLength = inputLength + bufferedDataLength;
        int result = maxOutputLength - (maxOutputLength % 16);
        
        // inlcude tag size for output-size computation if messageEnd present
        if(!tagInline) {
            if(encrypting) {
                // need to add tag in final step
                result = maxOutputLength;
            }
        } else {
            // first remove the tag-length as assumed max output-size is computed for both enc and dec
            int contentMaxOutputLength = maxOutputLength - tagLength;
            // This is negative when the input is shorter than the tag, and is clamped to zero
            // below.
            int contentOutputSz = contentMaxOutputLength - (contentMaxOutputLength % 16);
            // contentOutputSz < 0 can occur for decryption only when tag is not contained in input
            // if buffer-size is not large enough let result be simply zero
            contentOutputSz = (contentOutputSz<0) ? 0 : contentOutputSz;
            if (finalCall) {
                if (opMode == 1) {
                    if (encrypting) {
                        // need to add tag in final step
                        result = maxOutputLength + tagLength;
                    }
                } else {
                    if(encrypting) {
                        // when encrypting just compute max output size
                        if ( maxOutputLength < tagLength )
                            result = 0; // at least the tag has to be contained!
                        else
                            result = contentMaxOutputLength;
                        
                    } else {
                        result = adjustBufferLength(contentOutputSz);
                    }
                }
            } else {
                if (opMode == 1) {
                    if (encrypting) {
                        result = maxOutputLength;
                    }
                } else {
                    if (encrypting) {
                        result = maxOutputLength;
                    } else {
                        result = adjustBufferLength(contentOutputSz);
                    }
                }
            }
        }       
        
        return result;
    }
    
    /**
     * Determines the buffer-length that is really necessary to process any of the given inputs.
     * <br>
     * This is the case if each input contains just one block of data.
     * @param givenBufLenInBytes length which is determined by gerneral computation for output buffer
     * @return if more AEAD data may be buffered than necessary: 0 if the length is <=16,
     *         16 less if it spans more than one block; otherwise the input unchanged
     */
    private int adjustBufferLength(int givenBufLenInBytes) {
        int length = givenBufLenInBytes;
        // Without this global setting the length is returned unchanged.
        if(IAIK.getBufferMoreAEADCipherDataThanNecessary()) {
            if(length <= 16) {
                length = 0;
            } else {
                // each update-call can process one input-block!
                int inBlocks = length/16;
                // Example: 48 becomes 32 and 32 becomes 16, while 20 (one whole block) stays 20.
                if(inBlocks > 1) {
                    // when leaving output-computation as it is too much data
                    // has to be provided
                    // so return 16 bytes less to reduce one minimum input-block
                    length -= 16;
                }
            }
        }
        return length;
    }

    boolean checkPadding(String padding) throws NoSuchPaddingException {
        // OCB handles partial blocks itself, so any padding other than NoPadding is refused. Other
        // modes accept every name here.
        if(cipherMode==10 && !(padding.equalsIgnoreCase("NoPadding"))) {
            throw new NoSuchPaddingException("Mode OCB must be used with Padding 'NoPadding'.");
        }
        return true;
    }   

    /**
     * All AAD must arrive before any data. Calls fail once data has been processed or when the
     * parameters already supplied AAD. The bytes are only buffered here; they enter the tag in the
     * final call.
     */
    protected void updateAAD2(byte[] input, int offset, int length) {
        if(associatedData != null || dataLength > 0) {
            throw new IllegalStateException("updateAAD() has to be called before update(), doFinal()!");
        }
        // store the data locally until the tag is computed
        if(aadBuffer == null) {
            aadBuffer = new ByteArrayOutputStream(length);
        }
        aadBuffer.write(input, offset, length);
    }
    
    /**
     * AAD from the spec takes precedence over buffered AAD. The buffer is emptied on read, so a
     * second call without spec AAD yields an empty array.
     */
    private byte[] getAADBytes() {
       byte[] aad = associatedData;
        
        if(aad == null && aadBuffer != null && aadBuffer.size() > 0) {
            aad = aadBuffer.toByteArray();
            aadBuffer.reset();
        }
        if(aad == null) {
        	aad = new byte[0];
        }
        return aad;
    }
    
    /**
     * Computes the tag part from the associated data
     * @return the sum over the encrypted blocks of the associated data
     */
	private byte[] hashAAD() {
        byte[] aad = getAADBytes();
        int blocks = aad.length / 16;
        int end = blocks * 16;  
        // Remainder in bytes, 0..15. For 37 AAD bytes: 2 full blocks, end is 32, and 5 bytes are
        // left.
        int leftBytes = aad.length - end;
        byte[] lastAADBlock = new byte[leftBytes];
        System.arraycopy(aad, end, lastAADBlock, 0, leftBytes);
        byte[] sum = new byte[16]; 
        // AAD offsets start from zero, independent of the nonce-derived data offset.
        byte[] aadOffset = new byte[16];
        byte[] tempBlock = new byte[16];
        for (int i = 1; i <= blocks; ++i) {
            // i starts at 1 because the table is indexed by the trailing zeros of i; i = 1 uses
            // entry 0 and i = 4 uses entry 2.
            CryptoUtils.xorBlock(aadOffset, offsetTable.getOffset(numberOfTrailingZeros(i)), aadOffset);
            CryptoUtils.xorBlock(aad, (i-1)*16, aadOffset, 0, tempBlock, 0, 16);
            byte[] tempSum = new byte[16];
            blockCipher.encryptBlock(tempBlock, 0, 16, tempSum, 0);
            CryptoUtils.xorBlock(sum, tempSum, sum);
        }
        // A trailing partial block is padded with 0x80 and masked with aadOffset xor lStar. An
        // AAD length that is a multiple of 16 skips this step.
        if(lastAADBlock.length > 0) {
            byte[] offsetStar = new byte[16];
            CryptoUtils.xorBlock(aadOffset, lStar, offsetStar);
            byte[] paddedBlock = padBlock(lastAADBlock);
            
            CryptoUtils.xorBlock(paddedBlock, offsetStar, tempBlock);
            byte[] tempSum = new byte[16];
            blockCipher.encryptBlock(tempBlock, 0, 16, tempSum, 0);
            CryptoUtils.xorBlock(sum, tempSum, sum);
        }
		return sum;
	}


	
	  /**
	   * Clears all per-message state, then derives lStar, lDollar, the offset table and the
	   * initial offset from key and nonce. The inner cipher must be keyed before the zero block
	   * and the nonce block are encrypted.
	   */
	  @SuppressWarnings("boxing")
    void initWithSpec(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
	    
	    this.opMode = opMode;
	    
	    if(cipherMode == 10) {
	        
	        dataLength = 0L;
	        blockIndex = 0;
	        
	        tagLength = -1;
	        nonce = null;
	        associatedData = null;
	        tag = null;
	        savedTag = null;
	        tagInline = true;
	        
	        computedTag = new byte[16];
	        
	        // OCB uses only the forward direction of the inner cipher, even when decrypting. The
	        // one exception is full ciphertext blocks, which go through decCipher.
	        blockCipher.initWithSpec(1, key, params, rnd);
	        // decCipher is a second instance keyed for decryption, because blockCipher stays in
	        // encryption mode.
	        if(opMode == 2) {
	            decCipher = blockCipher.newInstance();
	            decCipher.initWithSpec(opMode, key, params, rnd);
	        }
	        if(params != null) {
	            if(params instanceof OCBParameterSpec) {
	                OCBParameterSpec ocbParams = (OCBParameterSpec) params;
	                associatedData = ocbParams.getAAD();
	                nonce = ocbParams.getNonce();
	                tagLength = ocbParams.getTagLength();
	                tag = ocbParams.getTag();
	                if(ocbParams instanceof OCBCMSParameterSpec) {
	                    tagInline = false;
	                }
	            }
	            // Parameter types other than OCBParameterSpec may still yield a nonce through the
	            // generic IV path. If they do not, the parameters are rejected.
	            if(nonce == null) {
	                nonce = createIV(opMode, params, rnd, -1);
	            }
	            if(nonce == null) {
	                throw new InvalidAlgorithmParameterException("OCB can not be used with " + params.getClass());
	            }
	        }

	        // Encryption must not be given a tag, since it produces one. tag is sized to tagLength
	        // here.
	        if(opMode == 1) {
	            if(tag != null && tag.length != 0) {
	                throw new InvalidAlgorithmParameterException("Authentication block must not be specified for encryption");
	            }
	            
	            // Only encryption may create a nonce; the decryption branch below demands one.
	            if(nonce == null) {
	                // create 12 byte random as nonce
	                nonce = new byte[12];
	                if (rnd == null){
	                    rnd = SecRandom.getDefault();
	                } 
	                rnd.nextBytes(nonce);        
	            } else if(nonce.length == 0 || nonce.length > 15) {
	                throw new InvalidAlgorithmParameterException("Invalid nonce length (" + nonce.length + ") Must be between 1 and 15!");
	            }
	            if(tagLength == -1) { // no tag length set yet
	                tagLength = 128/8; // default: 128 bit tag
	            }
	            tag = new byte[tagLength];
	        } else {
	            // DEC
	            // check if the tag value is specified
	            if(!tagInline) {
	                if(tag == null || tag.length == 0) {
                        throw new InvalidAlgorithmParameterException("Authentication block (TAG) has to be specified for decryption");
	                }
                    tagLength = tag.length;
                    savedTag = tag.clone();
	            }

	            if(nonce == null || nonce.length == 0) {
	                throw new InvalidAlgorithmParameterException("Nonce has to be specified for decryption");
	            }
	            if(tagLength == -1) { // no tag length set yet
	                tagLength = 128/8; // default: 128 bit tag
	            }
	        }
	        
	        // check tag and nonce lengths
	        OCBParameterSpec.checkLengths(tagLength, nonce.length);
	        
	        this.iv = new byte[nonce.length];
	        System.arraycopy(nonce, 0, this.iv, 0, nonce.length);
	        
            lStar = new byte[16];
            // all zero
            byte[] sixteenZeros = new byte[16];
            blockCipher.encryptBlock(sixteenZeros, 0, 16, lStar, 0);
            // lDollar is double(lStar), and the next double becomes entry 0 of the offset table.
            lDollar = gfDouble(lStar);
            byte[] lZero = gfDouble(lDollar);
            offsetTable = new OffsetTable(lZero);
            
            byte[] paddedNonce = new byte[16];
            // tag length in bits in the top 7 bits
            paddedNonce[0] = (byte)(tagLength << 4); // 4bit unsigned left shift for tagLength*8
            // copy nonce to last bits, preceded by a "1" bit
            System.arraycopy(nonce, 0, paddedNonce, 16 - nonce.length, nonce.length);
            // A 12 byte nonce lands at bytes 4..15, and byte 3 gets the 1 bit. A 15 byte nonce
            // puts the 1 bit in byte 0, next to the tag bits.
            paddedNonce[16 - nonce.length - 1] |= 1;
            // low 6 bits give the shift, mask them off
            int bottom = (paddedNonce[15] & 0x3f);
            paddedNonce[15] &= 0xC0;
            
            byte[] derivedKey = new byte[16];
            blockCipher.encryptBlock(paddedNonce, 0, 16, derivedKey, 0);
            
            // Stretch = derivedKey + (derivedKey[1-64] ^ derivedKey[9-72]) - Enough bits for shift is computed here
            byte[] stretchData = new byte[24];
            System.arraycopy(derivedKey, 0, stretchData, 0, 16);
            // Bytes 0..7 xor bytes 1..8 give 8 extra bytes, so 16 bytes remain after any shift up
            // to 63 bits (24 bytes in total).
            for(int i=0; i<8; ++i) {
                stretchData[16+i] = (byte) (derivedKey[i] ^ derivedKey[i+1]);
            }

            // using the now known bottom shift the according bits from the stretch data
            offset = extractBitWindow(bottom, stretchData);
            this.initialOffset = offset.clone();
            checksum = new byte[16];
            
            // AAD buffered before this init is discarded.
            if(aadBuffer != null) {
                aadBuffer.reset();
            }
            
	    } else {
            blockCipher.initWithSpec(opMode, key, params, rnd);
            iv = null;
	    }
	}

    /**
     * Only an OCBParameterSpec can be extracted; any other content fails with
     * InvalidAlgorithmParameterException.
     */
    @Override
    void initWithParams(int opMode, Key key, AlgorithmParameters algParams, SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if(cipherMode == 10) {
            AlgorithmParameterSpec params = null;
            try {
                params = algParams.getParameterSpec(OCBParameterSpec.class);
            } catch (InvalidParameterSpecException e1) {
                throw new InvalidAlgorithmParameterException(e1.getMessage());
            }
            if(params != null) {
                initWithSpec(opMode, key, params, rnd);
            }
        } else {
            blockCipher.initWithParams(opMode, key, algParams, rnd);
            iv = null;
        }
    }

    /**
     * With the reuse check on, an OCB encryption cipher refuses to restart, since that would
     * encrypt again under the same key and nonce. A decryption restarts from initialOffset and,
     * for a detached tag, from the saved tag.
     */
    void resetState() {
        if(cipherMode == 10 && OCBParameters.getKeyAndNonceReuseCheck() && opMode == 1) {
            // with the reuse check on, this cipher can be used for encryption only once
            throw new IllegalStateException("OCB Cipher has to be reinitialized with new key/iv set!");
        }
        blockCipher.resetState();
        
        if(cipherMode == 10) {
            if(decCipher != null) {
                decCipher.resetState();
            }
            dataLength = 0L;
            blockIndex = 0;
            if (savedTag != null) {
                // Copies into the existing tag array, so its length stays tagLength.
                System.arraycopy(savedTag, 0, tag, 0, tag.length);
            } else {
                tag = null;
            }
            computedTag = null;

            // Spec AAD is dropped only if updateAAD2 was ever called; otherwise it is kept for the
            // next message.
            if(aadBuffer != null) {
                aadBuffer.reset();
                associatedData = null;
            }
            
            offsetTable.reset();
            
            checksum = new byte[16];
            offset = initialOffset.clone();
        }
    }

    /**
     * For a full 16 byte block: Offset_i = Offset_{i-1} xor L_{ntz(i)}, C_i = Offset_i xor E(P_i
     * xor Offset_i), and the checksum takes P_i.
     */
    void encryptBlock(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws IllegalBlockSizeException {
        if(cipherMode == 10) {
            // process complete blocks only
            
            ++blockIndex;
            // blockIndex was incremented first, so the first block has index 1 and uses entry 0.
            byte[] offsetDelta = offsetTable.getOffset(numberOfTrailingZeros(blockIndex));
            CryptoUtils.xorBlock(offset, offsetDelta, offset);
            byte[] plainTextBlock = new byte[length];
            System.arraycopy(input, inOffset, plainTextBlock, 0, length);
            byte[] offsetXOR = new byte[length];
            CryptoUtils.xorBlock(plainTextBlock, offset, offsetXOR);
            
            byte[] encryptData = new byte[length];
            blockCipher.encryptBlock(offsetXOR, 0, length, encryptData, 0);
            CryptoUtils.xorBlock(offset, 0, encryptData, 0, output, outOffset, length);
            
            CryptoUtils.xorBlock(checksum, plainTextBlock, checksum);
            
            dataLength += length;
        } else {
            blockCipher.encryptBlock(input, inOffset, length, output, outOffset);
        }
    }

    /**
     * Encrypts whole blocks through encryptBlock, then a trailing partial block, then appends or
     * stores the tag. With an inline tag, output needs length + tagLength bytes from outOffset.
     */
    void encryptFinal(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws IllegalBlockSizeException {
        // encrypt all full input-blocks
        int remainingIn = inOffset;
        int remainingOut = outOffset;
        int pos = 0;
        while(pos+16 <= length) {
            encryptBlock(input, remainingIn, 16, output, remainingOut);
            remainingIn += 16;
            remainingOut += 16;
            pos += 16;
        }
        if(pos < length) {
            // position not at end of input
            // --> compute last block
            byte[] lastInputBlock = new byte[(length - pos)];
            System.arraycopy(input, remainingIn, lastInputBlock, 0, lastInputBlock.length);
          
            // offset is changed in place to Offset_*, and the tag below uses this value.
            CryptoUtils.xorBlock(offset, lStar, offset);
            byte[] offsetStar = new byte[offset.length];
            blockCipher.encryptBlock(offset, 0, offset.length, offsetStar, 0);
            // Only the first (length - pos) pad bytes are used, so the ciphertext is exactly as
            // long as the plaintext.
            CryptoUtils.xorBlock(lastInputBlock, 0, offsetStar, 0, output, remainingOut, lastInputBlock.length);
                            
            // The checksum takes the plaintext padded with 0x80 and zeros.
            byte[] paddedBlock = padBlock(lastInputBlock);
            CryptoUtils.xorBlock(checksum, paddedBlock, checksum);
            remainingOut += lastInputBlock.length;
        }

        // prepare tag
        dataLength += length;
        byte[] finalTagInput = new byte[16];
        // Tag = E(checksum xor offset xor lDollar) xor AAD hash, cut to tagLength bytes.
        CryptoUtils.xorBlock(checksum, offset, finalTagInput);
        CryptoUtils.xorBlock(finalTagInput, lDollar, finalTagInput);
        byte[] finalTag = new byte[16];
        blockCipher.encryptBlock(finalTagInput, 0, finalTagInput.length, finalTag, 0);

        // add associated data
        CryptoUtils.xorBlock(finalTag, hashAAD(), finalTag);
        computedTag = new byte[tagLength];
        System.arraycopy(finalTag, 0, computedTag, 0, tagLength);

        if(tagInline) {
            // add the tag to outputstream
            System.arraycopy(computedTag, 0, output, remainingOut, tagLength);
        } else {
            // A detached tag is kept here for getParameters.
            tag = computedTag;
        }
    }
    
    /**
     * Mirror of encryptBlock: P_i = Offset_i xor D(C_i xor Offset_i), and the checksum takes P_i.
     * This is the only use of decCipher.
     */
    void decryptBlock(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws IllegalBlockSizeException {
        if(cipherMode == 10) {
            // process complete blocks only
            
            ++blockIndex;
            byte[] offsetDelta = offsetTable.getOffset(numberOfTrailingZeros(blockIndex));
            CryptoUtils.xorBlock(offset, offsetDelta, offset);
            byte[] cipherTextBlock = new byte[length];
            System.arraycopy(input, inOffset, cipherTextBlock, 0, length);
            
            byte[] offsetXOR = new byte[length];
            CryptoUtils.xorBlock(cipherTextBlock, offset, offsetXOR);
            
            byte[] decipheredBlock = new byte[length];
            decCipher.decryptBlock(offsetXOR, 0, length, decipheredBlock, 0);
            byte[] decryptData = new byte[length];
            // P_i = Offset_i ^ DECIPHER(C_i ^ Offset_i)
            CryptoUtils.xorBlock(decipheredBlock, 0, offset, 0, decryptData, 0, length);
            System.arraycopy(decryptData, 0, output, outOffset, length);
            
            CryptoUtils.xorBlock(checksum, decryptData, checksum);
            
            dataLength += length;
        } else {
            blockCipher.decryptBlock(input, inOffset, length, output, outOffset);
        }
    }

    /**
     * With an inline tag, the tag is read from the end of the input; otherwise it comes from init
     * or from pendingSpec. Plaintext is written to output before the tag is checked, so on an
     * exception the output already holds unverified data.
     */
    @SuppressWarnings("boxing")
    void decryptFinal(byte[] input, int inOffset, int length, byte[] output, int outOffset) throws IllegalBlockSizeException, BadPaddingException {
        // decrypt all full input-blocks
        int remainingIn = inOffset;
        int remainingOut = outOffset;
        int pos = 0;
        
        // get tag from input stream
        if(tagInline) {
            // get the tag-value - we have to skip it for later processing
            int tagStartOffset = inOffset + length - tagLength;
            if(tagStartOffset < 0) {
                throw CipherExceptions.newTagException("Cannot get tag value from input (too short)!");
            }
            tag = new byte[tagLength];
            System.arraycopy(input, tagStartOffset, tag, 0, tagLength);
            // The tag bytes are excluded from decryption.
            length -= tagLength; 
        } else {
            // pendingSpec supplies the tag only if none was set at init.
            if(tag == null) {
                if(pendingSpec != null) {
                    this.tag = pendingSpec.getTag();
                    pendingSpec = null;
                    this.tagLength = tag.length;
                }
            }
        }
        
        while(pos+16 <= length) {
            decryptBlock(input, remainingIn, 16, output, remainingOut);
            remainingIn += 16;
            remainingOut += 16;
            pos += 16;
        }
        
        if(pos < length) {
            // last block to decrypt is not complete
            
            // position not at end of input
            // --> compute last block
            byte[] lastInputBlock = new byte[(length - pos)];
            byte[] lastOutputBlock = new byte[length - pos];
            System.arraycopy(input, remainingIn, lastInputBlock, 0, lastInputBlock.length);
            
            CryptoUtils.xorBlock(offset, lStar, offset);
            byte[] offsetStar = new byte[offset.length];
            // The pad is the encryption of Offset_*, as in encryptFinal; a partial block needs no
            // inverse cipher.
            blockCipher.encryptBlock(offset, 0, offset.length, offsetStar, 0);
            CryptoUtils.xorBlock(lastInputBlock, 0, offsetStar, 0, lastOutputBlock, 0, lastInputBlock.length);
                            
            System.arraycopy(lastOutputBlock, 0, output, remainingOut, lastOutputBlock.length);
            // The checksum uses the recovered plaintext, matching the encryption side.
            byte[] paddedBlock = padBlock(lastOutputBlock);
            CryptoUtils.xorBlock(checksum, paddedBlock, checksum);
            remainingOut += lastOutputBlock.length;
        }

        // prepare tag
        dataLength += length;
        byte[] finalTagInput = new byte[16];
        CryptoUtils.xorBlock(checksum, offset, finalTagInput);
        CryptoUtils.xorBlock(finalTagInput, lDollar, finalTagInput);
        byte[] finalTag = new byte[16];
        blockCipher.encryptBlock(finalTagInput, 0, finalTagInput.length, finalTag, 0);

        // add associated data
        CryptoUtils.xorBlock(finalTag, hashAAD(), finalTag);
        computedTag = new byte[tagLength];
        System.arraycopy(finalTag, 0, computedTag, 0, tagLength);
        // A mismatch throws. Inline tags raise the tag exception; detached tags raise
        // BadPaddingException.
        boolean isEqual = CryptoUtils.secureEqualsBlock(computedTag, 0, this.tag, 0, tagLength);
        if(!isEqual) {
            String message = "TAG verification not successful!";
            if(tagInline) {
                throw CipherExceptions.newTagException(message);
            } else {
                throw new BadPaddingException(message);
            }
        }
    }
    
    /**
     * Doubling in GF(2^128).
     * The 16byte block is left-shifted by one bit like a 128bit integer; if the highest
     * bit was set, the last byte is xored with 135 (0x87 in hex).
     * @param block The input, will be shifted by one bit to the left
     * @return The double (as in 2 * number)
     */
    private static final byte[] gfDouble(byte[] block) {
         
         // Example: a block that is 0x80 followed by zeros shifts to all zeros, and then its last
         // byte becomes 0x87.
         byte[] doubled = CryptoUtils.shiftLeft(block);
         
         if ((block[0] & 0x80) == 0x80){
             // if highest bit is set, add Const_128
             // constant is 0x87 for 128bit blocks
             // 135 = 10000111
             doubled[15] ^= 135;
         } else {
             // to have the shift result in almost the same resource usage, always xor by zero
             doubled[15] &= 255;
         }
         
         return doubled;
    }
    
    /**
     * Simple class to compute and cache offsets using the L_0 value as input
     *
     */
    private static final class OffsetTable {
        /**
         * Entry 0 is kept so reset can drop all the doubles and start over.
         */
        private byte[] lZero;
        private List offsets = new ArrayList();
        
        public OffsetTable(byte[] lZero) {
            offsets.add(lZero);  // first is L_0
            this.lZero = lZero;
        }
        
        /**
         * Missing entries are added by doubling the previous one, up to the requested index.
         */
        public byte[] getOffset(int number) {
            // you can!! add an optimized computation algorithm here (pre-compute less than 2^16 entries up front)
            int size = offsets.size();
            if(number >= size) {
                for(int i=size; i<=number; ++i) {
                    // get last element and double that
                    byte[] last = (byte[]) offsets.get(i-1);
                    byte[] doubled = gfDouble(last);
                    offsets.add(doubled);
                }
            }
            return (byte[]) offsets.get(number);
        }
        
        public void reset() {
            offsets.clear();
            offsets.add(lZero);
        }
    }
    
    /**
     * Long.numberOfTrailingZeros is looked up by reflection;
     * if this is not available a simple algorithm is used
     * @param i 
     * @return the number of trailing zeros
     */
    private static final int numberOfTrailingZeros(long i) {
        // -1 marks that the reflective call failed. Example: 12 (binary 1100) gives 2. Zero gives
        // 64, because the loop below would never end on it.
        int n = -1;
        try {
            Class longClass = Long.class;
            Method method = longClass.getMethod("numberOfTrailingZeros", new Class[]{Long.TYPE});
            // The receiver argument is ignored for a static method.
            Object retVal = method.invoke(Long.TYPE, new Long(i));
            n = ((Integer)retVal).intValue();
            
        } catch (Throwable t) {
            // method not available - ignore and take own implementation
        }
        
        if(n == -1){
            n = 0;
            if(i == 0) {
                n = 64;
            } else {
                // just count the right-most bits until number == 0
                while((i & 1) == 0) {
                    ++n;
                    i = i >>> 1;
                }
            }
        }
        
        return n;
    }
	
    /**
     * Extracts a 128bit window from the given array, starting at the position "shift".
     * @param shift An 8bit value, normalized at 0..63
     * @param input The starting input, max length 24 (the allowed values for "shift" should ensure this though)
     * @return The 16byte value that was extracted from the given array, shifted left by "shift" bits
     */
    private static byte[] extractBitWindow(int shift, byte[] input) {
        // Example: shift 13 gives ourPos 1, ourRem 5 and nextInPos 3. The loop reads input[ourPos]
        // through input[ourPos + 16], so shift 63 reaches index 23, the last of the 24 stretch
        // bytes.
        byte[] out = new byte[16];
        int ourPos = shift/8;
        int ourRem = shift - (ourPos*8);
        
        // calculate how much bits are part of the upcomming byte, to lookup the bitmask from the table
        int nextInPos = 8-ourRem;
        byte maskHi = BIT_MASKS[ourRem][0];
        byte maskLow = BIT_MASKS[ourRem][1];
        
        for(int i = 0; i < 16; i++){   
            // combine the bits of the current byte with the high bits of the next byte
            out[i] = (byte) ((input[ourPos] << ourRem & maskHi) | (input[++ourPos] >>> nextInPos & maskLow));            
        }
        // no need to normalize the last byte, during the previous step the shifting brought them into order
        return out;
    }
	
    /**
     * Pads a block shorter than 16 bytes with 0x80 and zeros, so 5 bytes get 0x80 at index 5. A
     * full 16 byte input gets no marker.
     */
    private static byte[] padBlock(byte[] input) {
        // input.length is less than 16bytes!!
        byte[] padded = new byte[16];
        System.arraycopy(input, 0, padded, 0, input.length);
        if(padded.length > input.length) {
            padded[input.length] = (byte) 0x80;
        }
        return padded;
    }
	
	
}
