package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * Cipher feedback mode (mode 3): the inner cipher encrypts a shift register that is
 * refilled from the ciphertext; the result is xored with the data.
 *
 */
final class CFBCipher extends SymmetricBlockCipherBase {


	/**
	 * The "base" BlockCipher
	 */
	private final SymmetricBlockCipherBase innerCipher;
	
	/**
	 * Holds blockLength bytes. It starts as the IV and shifts by blockSize bytes per segment.
	 */
	private byte[] shiftRegister;
	/**
	 * Inner encryption of shiftRegister. Only its first blockSize bytes are used per segment.
	 */
	private byte[] keystreamBlock;
	/**
	 * The inner block size. In mode 3, blockSize is the segment size instead.
	 */
	private int blockLength;
  
    CFBCipher(SymmetricBlockCipherBase cipher) {
        super(cipher.getAlgorithm(), -1 /* meaning "unknown"*/, cipher.getKeyLength());
        this.innerCipher = cipher;
	}
	    
    /**
     * In mode 3, segmentSize is the segment size in bytes, with -1 meaning the inner block size.
     * Example: a 16 byte inner block with segment 4 processes 4 bytes per inner encryption. Mode 1
     * passes whole blocks through; other modes go to the inner cipher.
     */
    boolean setCipherMode(int mode, int segmentSize) throws NoSuchAlgorithmException {
        if(mode == 3) {
            blockAligned = false;
            streamMode = true;
        }
        if(mode == 3 || mode == 1) {
            this.cipherMode = mode;
            innerCipher.setCipherMode(1, 0);
            this.blockLength=innerCipher.getBlockSize();
            if (mode == 3){
                if (segmentSize == -1){
                    blockSize = this.blockLength;
                } else { 
                    blockSize = segmentSize;
                }
                keystreamBlock = new byte[this.blockLength];
                shiftRegister = new byte[this.blockLength];
            } else {
                blockSize = this.blockLength;
            }
            innerCipher.setPadding(false);
            return true;
        } else {
            cipherMode = 0;
            boolean result = innerCipher.setCipherMode(mode, segmentSize);
            blockSize = innerCipher.getBlockSize();
            innerCipher.setPadding(false);
            return result;
        }
    }
    
    /**
     * The IV is always blockLength bytes, the inner block size, whatever the segment size.
     */
    void initWithSpec(int opMode, Key key, AlgorithmParameterSpec params, SecureRandom rnd) throws InvalidKeyException, InvalidAlgorithmParameterException {
        if(cipherMode == 3){
            // the feedback mode is implemented by the "lower block cipher" in ENC mode!!!
            innerCipher.initWithSpec(1, key, params, rnd);
            iv = createIV(opMode, params, rnd, blockLength);
            System.arraycopy(iv, 0, shiftRegister, 0, blockLength);
        } else {
            innerCipher.initWithSpec(opMode, key, params, rnd);
            iv = null;
        }
    }
	
/**
 * Copying the IV back restarts the feedback chain from its start.
 */
void resetState() {
    innerCipher.resetState();
    if(cipherMode == 3) {
        System.arraycopy(iv, 0, shiftRegister, 0, blockLength);
    }
}

/**
 * In mode 3 the IV is held here; otherwise it belongs to the inner cipher.
 */
byte[] getIV() {
    if(cipherMode == 3) {
        return iv;
    } else {
        return innerCipher.getIV();
    }
}
	
int checkKeySize(Key key) throws InvalidKeyException {
    return innerCipher.checkKeySize(key);
}

/**
 * Without updateOrFinal, output is rounded down to whole segments: 37 bytes with blockSize 16 give
 * 32.
 */
int getOutputSize(int input, int bufferedBytes, boolean updateOrFinal, boolean isCTS) {
    if(updateOrFinal) {
        return input + bufferedBytes;
    }
    int totalInput = input + bufferedBytes;  
    return totalInput - (totalInput % blockSize);
}


/**
 * The register is refilled from the ciphertext just written, so each segment's keystream depends
 * on the ciphertext before it. Each pass consumes exactly blockSize bytes, so callers pass a
 * multiple of blockSize.
 */
void encryptBlock(byte[] input, int inOffset, int length, byte[] output, int outOffset)
	throws IllegalBlockSizeException {
        
        
        // Example with a 16 byte inner block and segment 4: register bytes 4..15 move to 0..11,
        // and ciphertext bytes 0..3 fill 12..15.
        if(cipherMode == 3){
            // the feedback mode is implemented by the "lower block cipher" in ENC mode!!!
            // shift register is updated by blockSize bytes after every block
            
            while (length > 0){
                // shift register will have length = blockLength
               innerCipher.encryptBlock(shiftRegister, 0, blockLength, keystreamBlock, 0);
              // now we have the lower block length worth of keystream
              // blockSize could be anything from 1 to blockLength
              // xor blockSize bytes of the keystream with the input
              CryptoUtils.xorBlock(input, inOffset, keystreamBlock, 0, output, outOffset, blockSize);
              
              // shift register needs to have the next blockSize bytes as in IV
              System.arraycopy(shiftRegister, blockSize, shiftRegister, 0, blockLength - blockSize);
              // last blockSize bytes are taken from the ciphertext just written
              System.arraycopy(output, outOffset, shiftRegister, blockLength-blockSize, blockSize);
              
              // adjust the length
              length -= blockSize;
              
              // adjust the offsets
              inOffset += blockSize;
              outOffset += blockSize;
            }
        } else {
			innerCipher.encryptBlock(input, inOffset, length, output, outOffset);
		}
  }
  
  /**
   * Encrypt final bytes of input and write outputBytes to output starting at argument position.
   */
  void encryptFinal(byte[] input, int inOffset, int length, byte[] output, int outOffset)
	throws IllegalBlockSizeException {
       // Whole segments come first, then the remaining 0..blockSize-1 bytes with one more
       // keystream block. The register is not advanced afterwards because no data follows. With
       // nothing left, the extra encryption writes nothing.
       if(cipherMode == 3){
          // shift register will have length = blockLength
          while (length - blockSize >= 0){
             innerCipher.encryptBlock(shiftRegister, 0, blockLength, keystreamBlock, 0);
          
             // input has length blockSize
             CryptoUtils.xorBlock(input, inOffset, keystreamBlock, 0, output, outOffset, blockSize);
            
             // shift register needs to have the next blockSize bytes as in IV
             System.arraycopy(shiftRegister, blockSize, shiftRegister, 0, blockLength - blockSize);
             // last blockSize bytes are taken from the ciphertext just written
             System.arraycopy(output, outOffset, shiftRegister, blockLength-blockSize, blockSize);

             length -= blockSize;
             
             inOffset += blockSize;
             outOffset += blockSize;
          }
          // here encrypt the "rest" bytes:
          // shift register will have length = blockLength
          innerCipher.encryptBlock(shiftRegister, 0, blockLength, keystreamBlock, 0);
          // length < blockSize
          CryptoUtils.xorBlock(input, inOffset, keystreamBlock, 0, output, outOffset, length);
          // no need to update the shiftRegister
        } else {
			innerCipher.encryptBlock(input, inOffset, length, output, outOffset);
		}
  } 
  
  /**
   * Decrypt bytes of input and write outputBytes to output starting at argument position.
   */
  void decryptBlock(byte[] input, int inOffset, int length, byte[] output, int outOffset)
	throws IllegalBlockSizeException {
        // Same steps as encryptBlock, but the ciphertext is the input: it goes into the register
        // before the output is written, since input and output may be the same array.
        if(cipherMode == 3){
            // the feedback mode is implemented by the "lower block cipher" in ENC mode!!!
            // shift register is updated by blockSize bytes after every block

            while (length > 0){
                // shift register will have length = blockLength
               innerCipher.encryptBlock(shiftRegister, 0, blockLength, keystreamBlock, 0);
              // now we have the lower block length worth of keystream
              // blockSize could be anything from 1 to blockLength
              // shift register needs to have the next blockSize bytes as in IV
              System.arraycopy(shiftRegister, blockSize, shiftRegister, 0, blockLength - blockSize);
              // last blockSize bytes are taken from the ciphertext just read
              System.arraycopy(input, inOffset, shiftRegister, blockLength-blockSize, blockSize);
              // xor blockSize bytes of the keystream with the input
              CryptoUtils.xorBlock(input, inOffset, keystreamBlock, 0, output, outOffset, blockSize);

              // adjust the length
              length -= blockSize;

              // adjust the offsets
              inOffset += blockSize;
              outOffset += blockSize;
            }
        } else {
			// Outside mode 3 the inner cipher does the decryption.
			innerCipher.decryptBlock(input, inOffset, length, output, outOffset);
		}
  }

	/**
	 * Decrypt final bytes of input and write outputBytes to output starting at argument position.
	 */
  void decryptFinal(byte[] input, int inOffset, int length, byte[] output, int outOffset)
	throws IllegalBlockSizeException {
          // Mirror of encryptFinal, for the same reason.
          if(cipherMode == 3){
            // shift register will have length = blockLength
            while (length - blockSize >= 0){
               // shift register will have length = blockLength
              innerCipher.encryptBlock(shiftRegister, 0, blockLength, keystreamBlock, 0);

              // shift register needs to have the next blockSize bytes as in IV
              System.arraycopy(shiftRegister, blockSize, shiftRegister, 0, blockLength - blockSize);
              // last blockSize bytes are taken from the ciphertext just read
              System.arraycopy(input, inOffset, shiftRegister, blockLength-blockSize, blockSize);
              CryptoUtils.xorBlock(input, inOffset, keystreamBlock, 0, output, outOffset, blockSize);

              length -= blockSize;

              inOffset += blockSize;
              outOffset += blockSize;
            }
            // here decrypt the "rest" bytes:
            // shift register will have length = blockLength
            innerCipher.encryptBlock(shiftRegister, 0, blockLength, keystreamBlock, 0);

            // length < blockSize
            CryptoUtils.xorBlock(input, inOffset, keystreamBlock, 0, output, outOffset, length);
            // no need to update the shiftRegister
        } else {
            innerCipher.decryptBlock(input, inOffset, length, output, outOffset);
        }
  } 
  
}
