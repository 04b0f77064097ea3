/*
 * Provides encryption engines for XML encryption methods, each built on one or two javax.crypto
 * Cipher objects behind a common init, update, doFinal, wrap and unwrap interface. A caller first
 * calls init with one of the four mode constants, and the stored mode then decides which other
 * methods run; calls in any other mode throw. The CBC engines stream data, writing the IV in front
 * of the ciphertext and adding or stripping block padding themselves. The key-wrap and RSA engines
 * turn a key's encoded bytes into wrapped bytes and back, rebuilding keys through a
 * KeyGenerationEngine taken from an AlgorithmFactoryExtn. All engines draw randomness from one
 * lazily created SecureRandom held by the outer class.
 */
package com.ibm.xml.enc;

import com.ibm.xml.enc.type.DigestMethod;
import com.ibm.xml.enc.type.EncryptionMethod;
import com.ibm.xml.enc.type.OAEPParams;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.w3c.dom.Element;

public abstract class EncryptionEngine {

  // STATIC VARIABLES

  public static final int ENCRYPT_MODE = 1;
  /**
   * These values, together with ENCRYPT_MODE above, equal Cipher.ENCRYPT_MODE, DECRYPT_MODE,
   * WRAP_MODE and UNWRAP_MODE (1 to 4). That is why TripleDESCBC and AESCBC pass their stored mode
   * straight to Cipher.init, and why KWAES passes ENCRYPT_MODE and DECRYPT_MODE to it.
   */
  public static final int DECRYPT_MODE = 2;
  public static final int WRAP_MODE = 3;
  public static final int UNWRAP_MODE = 4;

  /**
   * Created on first use by getRandom and then shared by every engine instance in the process; it
   * is only assigned while still null.
   */
  private static SecureRandom fRandom;

  // ABSTRACT METHODS

  public abstract EncryptionMethod getEncryptionMethod();

  /**
   * Implementations report the provider of their underlying Cipher, which is either the provider
   * named in the constructor or the one the JCA chose.
   */
  public abstract Provider getProvider();

  /**
   * Returns the Cipher's parameters; for the CBC engines after encrypt init these include the IV
   * that is also written in front of the ciphertext.
   */
  public abstract AlgorithmParameters getParameters();

  /**
   * opMode must be one of the four constants above. key and params go to the Cipher, where params
   * may be null, an AlgorithmParameterSpec or AlgorithmParameters in the engines that accept them;
   * each engine rejects unsupported modes with IllegalArgumentException.
   */
  public abstract void init(int opMode, Key key, Object params)
    throws InvalidAlgorithmParameterException, InvalidKeyException;

  /**
   * Feeds len bytes starting at off and returns whatever output is ready, which may be null or
   * empty while the engine is still buffering.
   */
  public abstract byte[] update(byte[] data, int off, int len);

  /**
   * Convenience form over the whole array; a null array fails here on data.length with
   * NullPointerException before the engine's own null check is reached.
   */
  public final byte[] update(byte[] data) {
    return update(data, 0, data.length);
  }

  /**
   * Ends the current message with no further input; the streaming engines here implement it as
   * doFinal(null).
   */
  public abstract byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException;

  /**
   * Ends the message with optional last input and returns the remaining output; the CBC engines
   * reset their per-message state afterwards, so the same instance can process another message.
   */
  public abstract byte[] doFinal(byte[] data)
    throws BadPaddingException, IllegalBlockSizeException;

  /**
   * Encrypts key.getEncoded() as one unit; the engines that support it require a prior init with
   * WRAP_MODE.
   */
  public abstract byte[] wrap(Key key)
    throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException;

  /**
   * Reverses wrap: the engines that support it decrypt data and ask the KeyGenerationEngine for
   * encryptionMethod to build a key of wrappedKeyAlgorithm from the recovered bytes, after a prior
   * init with UNWRAP_MODE.
   */
  public abstract Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
    throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException;

  /**
   * Synchronized on the class, so concurrent first calls cannot create two instances; later calls
   * return the stored one.
   */
  static synchronized SecureRandom getRandom() {
    if (fRandom == null) {
      fRandom = new SecureRandom();
    }
    return fRandom;
  }

  // INNER CLASSES

  static class TripleDESCBC extends EncryptionEngine {
  
    /**
     * Triple DES in CBC mode. The cipher itself runs without padding while addPads and removePads
     * apply the padding here: each added byte holds the pad count. Encryption writes the 8-byte IV
     * ahead of the ciphertext, and decryption reads it back from the first input bytes before the
     * cipher can be initialized.
     */
    private static final String TRANS = "DESede/CBC/NoPadding";
    /**
     * The DES block size; also the IV length and the largest pad count.
     */
    private static final int BLOCK_SIZE = 8;

    private EncryptionMethod fEncryptionMethod;
    /**
     * Mode given to init; it stays 0 before init, which update and doFinal treat as not
     * initialized.
     */
    private int fOpMode;
    private Key fKey;
    private Cipher fCipher;
    /**
     * True until the IV has been prepended to some output of the current message.
     */
    private boolean fFirstOutput;
    /**
     * Count of plaintext bytes fed in during the current message, used only to size the padding.
     */
    private int fLength;
    /**
     * Decryption only: collects the IV bytes from the start of the ciphertext, which may arrive
     * over several update calls.
     */
    private byte[] fIv;
    /**
     * Number of IV bytes collected so far; -1 once the IV is complete, and also before any decrypt
     * init.
     */
    private int fIndex;
    /**
     * True once the cipher has been initialized for decryption with the collected IV.
     */
    private boolean fInitialized;
    /**
     * Holds up to one block of decrypted output that may end in pads and so cannot be returned
     * before doFinal.
     */
    private byte[] fBuffer;
    /**
     * Number of bytes held in fBuffer; -1 outside an active decryption.
     */
    private int fIndex2;

    /**
     * The cipher is resolved here, so an unknown provider or missing algorithm fails at
     * construction rather than in init; a null provider lets the JCA pick one.
     */
    TripleDESCBC(EncryptionMethod encryptionMethod, String provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      fEncryptionMethod = encryptionMethod;
      if (provider != null) {
        fCipher = Cipher.getInstance(TRANS, provider);
      }
      else {
        fCipher = Cipher.getInstance(TRANS);
      }
      fIndex = -1;
      fIndex2 = -1;
    }

    /**
     * The IV comes from fCipher.getIV, so this only works after encrypt init. When the first call
     * yields no ciphertext yet, the IV is returned alone so it still leads the stream. Example: a
     * 3-byte first update produces no block and returns only the 8 IV bytes; an 11-byte first
     * update returns the 8 IV bytes followed by one 8-byte block.
     */
    private byte[] addIv(byte[] data) {
      byte[] temp = null;
      if (data != null && data.length > 0) {
        byte[] bb = fCipher.getIV();
        temp = new byte[bb.length+data.length];
        System.arraycopy(bb, 0, temp, 0, bb.length);
        System.arraycopy(data, 0, temp, bb.length, data.length);
      }
      else {
        temp = fCipher.getIV();
      }
      return temp;
    }

    // Collects the leading IV bytes; the cipher is initialized once the IV is complete.
    private byte[] removeIv(byte[] data, int off, int len) {
      // Example: with fIndex 5, ivlen is 3; a 10-byte call copies 3 bytes, completes the IV and
      // returns the remaining 7 bytes as ciphertext, while a 2-byte call copies both, sets fIndex
      // to 7 and returns an empty array.
      int ivlen = BLOCK_SIZE-fIndex;
      byte[] temp = null;
      if (ivlen > len) {
        System.arraycopy(data, off, fIv, fIndex, len);
        fIndex += len;
        temp = new byte[0];
      }
      else {
        System.arraycopy(data, off, fIv, fIndex, ivlen);
        // Decryption init only stored the key; this is where the key first reaches the cipher,
        // together with the IV taken from the data.
        if (fKey != null) {
          try {
            // fOpMode is DECRYPT_MODE here, the same value as Cipher.DECRYPT_MODE; the checked
            // exceptions are rethrown unchecked because update does not declare them.
            fCipher.init(fOpMode, fKey, new IvParameterSpec(fIv), EncryptionEngine.getRandom());
          }
          catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
          }
          catch (InvalidKeyException e) {
            e.printStackTrace();
            throw new RuntimeException(e.getMessage());
          }
        }
        else {
          throw new NullPointerException("Key not specified");
        }
        // Marks the IV as complete, so update and doFinal stop calling removeIv for the rest of
        // the message.
        fIndex = -1;
        fInitialized = true;
        temp = new byte[len-ivlen];
        System.arraycopy(data, off+ivlen, temp, 0, temp.length);
      }
      return temp;
    }

    private byte[] addPads(byte[] data) {
      // padlen is from 1 to BLOCK_SIZE, never 0: after 20 bytes it is 8-4=4, after 16 bytes a full
      // block of 8 is added. Since fLength counts every byte given to update and doFinal, the
      // partial block the cipher holds back plus these bytes make whole blocks, which the
      // no-padding cipher needs.
      int padlen = BLOCK_SIZE-fLength%BLOCK_SIZE;
      int len = 0;
      if (data != null) {
        len += data.length;
      }
      len += padlen;
      byte[] temp = new byte[len];
      if (data != null) {
        System.arraycopy(data, 0, temp, 0, data.length);
      }
      // Every pad byte holds padlen, e.g. four bytes of value 4.
      for (int i=len-padlen; i<len; i++) {
        temp[i] = (byte)padlen;
      }
      return temp;
    }

    // Holds back the last block so that its pads can be removed in doFinal.
    private byte[] bufferData(byte[] data) {
      byte[] temp = null;
      if (data != null && data.length > 0) {
        // Example: with a full 8-byte block held (fIndex2 8) and 16 new bytes, temp2 has 24 bytes;
        // the first 16 are returned and the last 8 become the new held block. When data fits in
        // the free space it is only buffered and null is returned.
        if (BLOCK_SIZE-fIndex2 >= data.length) {
          System.arraycopy(data, 0, fBuffer, fIndex2, data.length);
          fIndex2 += data.length;
        }
        else {
          byte[] temp2 = new byte[fIndex2+data.length];
          System.arraycopy(fBuffer, 0, temp2, 0, fIndex2);
          System.arraycopy(data, 0, temp2, fIndex2, data.length);
          temp = new byte[temp2.length-BLOCK_SIZE];
          System.arraycopy(temp2, 0, temp, 0, temp.length);
          System.arraycopy(temp2, temp.length, fBuffer, 0, BLOCK_SIZE);
          fIndex2 = BLOCK_SIZE;
        }
      }
      return temp;
    }

    private byte[] removePads(byte[] data)
      throws BadPaddingException {
      int len = 0;
      if (data != null) {
        len += data.length;
      }
      // The held-back bytes go first so the last block, and with it the pad count, is complete.
      byte[] temp = new byte[fIndex2+len];
      System.arraycopy(fBuffer, 0, temp, 0, fIndex2);
      if (data != null) {
        System.arraycopy(data, 0, temp, fIndex2, data.length);
      }
      data = temp;
      // -1 marks the buffer as consumed; doFinal sets it back to 0 for the next message.
      fIndex2 = -1;
      if (data.length == 0) {
        throw new BadPaddingException("No pads");
      }
      // Only the last byte is read, as the number of bytes to strip; e.g. a final block ending in
      // 3 loses its last 3 bytes.
      int padlen = data[data.length-1]&0xff;
      // A count of 0 or above the block size cannot come from addPads, so it is rejected as bad
      // padding.
      if (padlen <= 0 || padlen > BLOCK_SIZE) {
        throw new BadPaddingException("Wrong number: "+padlen);
      }
      if (padlen > data.length) {
        throw new BadPaddingException("Fewer pads");
      }
      temp = null;
      // When the data is all padding, e.g. an empty message that was encrypted to one block of
      // eight 8s, null is returned instead of an empty array.
      if (padlen < data.length) {
        temp = new byte[data.length-padlen];
        System.arraycopy(data, 0, temp, 0, temp.length);
      }
      return temp;
    }

    // FOR SUPERCLASS

    public EncryptionMethod getEncryptionMethod() {
      return fEncryptionMethod;
    }

    public Provider getProvider() {
      return fCipher.getProvider();
    }

    public AlgorithmParameters getParameters() {
      return fCipher.getParameters();
    }

    /**
     * Mode and key are stored before the switch, so a rejected mode still overwrites them; update
     * and doFinal then report not initialized because they only accept ENCRYPT_MODE and
     * DECRYPT_MODE.
     */
    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      fOpMode = opMode;
      fKey = key;
      switch (opMode) {
        case WRAP_MODE:
        case UNWRAP_MODE:
          throw new IllegalArgumentException("Unsupported operation mode: "+opMode);
        case ENCRYPT_MODE:
          if (fKey != null) {
            if (params == null) {
              // With no params the CBC cipher generates its own IV from the shared random, and
              // addIv later reads it back.
              fCipher.init(opMode, key, EncryptionEngine.getRandom());
            }
            else {
              if (params instanceof AlgorithmParameterSpec) {
                // A caller-given spec such as an IvParameterSpec fixes the IV instead.
                fCipher.init(opMode, key, (AlgorithmParameterSpec)params, EncryptionEngine.getRandom());
              }
              else if (params instanceof AlgorithmParameters) {
                fCipher.init(opMode, key, (AlgorithmParameters)params, EncryptionEngine.getRandom());
              }
              else {
                throw new IllegalArgumentException("Instance of unknown class: "+params.getClass().getName());
              }
            }
          }
          else {
            throw new NullPointerException("Key not specified");
          }
          // Starts a new message: the IV is due on the next output and the length count restarts.
          fFirstOutput = true;
          fLength = 0;
          break;
        case DECRYPT_MODE:
          // The cipher is not initialized here: the IV is the first block of the ciphertext, so
          // removeIv initializes the cipher once enough data has arrived.
          fIv = new byte[BLOCK_SIZE];
          fIndex = 0;
          fInitialized = false;
          fBuffer = new byte[BLOCK_SIZE];
          fIndex2 = 0;
          break;
        default:
          throw new IllegalArgumentException("Unknown operation mode: "+opMode);
      }
    }

    public byte[] update(byte[] data, int off, int len) {
      byte[] temp = null;
      switch (fOpMode) {
        case ENCRYPT_MODE:
          if (data != null) {
            // The no-padding cipher returns only whole blocks and keeps the rest, so the output
            // may be null until 8 bytes have been fed.
            temp = fCipher.update(data, off, len);
            // Only the first output of a message gets the IV, even when that call yields no
            // ciphertext.
            if (fFirstOutput) {
              temp = addIv(temp);
              fFirstOutput = false;
            }
            // The input length, not the output length, is counted, so addPads sees the true
            // plaintext size.
            fLength += len;
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        case DECRYPT_MODE:
          if (data != null) {
            // The two separate checks let removeIv complete the IV and the remaining bytes be
            // decrypted in the same call; while the IV is still incomplete, nothing is returned.
            if (!fInitialized) {
              data = removeIv(data, off, len);
              off = 0;
              len = data.length;
            }
            if (fInitialized) {
              // Decrypted output passes through bufferData, which keeps the last block back until
              // doFinal removes its pads.
              temp = fCipher.update(data, off, len);
              temp = bufferData(temp);
            }
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return temp;
    }

    public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
      return doFinal(null);
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      byte[] temp = null;
      switch (fOpMode) {
        case ENCRYPT_MODE:
          // The final input counts toward fLength before the padding is sized.
          if (data != null) {
            fLength += data.length;
          }
          data = addPads(data);
          temp = fCipher.doFinal(data);
          // If no update ran, the IV has not been written yet and leads this output; otherwise it
          // was already part of the first update's output.
          if (fFirstOutput) {
            temp = addIv(temp);
          }
          // Resets the per-message state so the next message again starts with the IV.
          fFirstOutput = true;
          fLength = 0;
          break;
        case DECRYPT_MODE:
          if (data != null) {
            // Covers a whole message given to doFinal without a prior update: the IV is stripped
            // first.
            if (!fInitialized) {
              data = removeIv(data, 0, data.length);
            }
            temp = fCipher.doFinal(data);
          }
          else {
            temp = fCipher.doFinal();
          }
          // Joins the held-back block with the final output and strips the pads.
          temp = removePads(temp);
          // Returns to the state decrypt init left, ready to read the next message's IV.
          fIndex = 0;
          fInitialized = false;
          fIndex2 = 0;
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return temp;
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$TripleDESCBC.wrap(java.security.Key)");
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$TripleDESCBC.unwrap(byte[], com.ibm.xml.enc.EncryptionMethod, java.lang.String)");
    }

  } // class TripleDESCBC

  
  /**
   * Wraps a key with Triple DES in two CBC passes. The key plus an 8-byte SHA-1 checksum is
   * encrypted under a cipher-chosen IV, that IV is prepended, the whole result is byte-reversed
   * and then encrypted again under the fixed IV. Unwrap runs the same steps backwards; fCipher0
   * carries the varying IV and fCipher1 the fixed one.
   */
  static class KWTripleDES extends EncryptionEngine {

    private static final String TRANS = "DESede/CBC/NoPadding";

    // Fixed IV of the second encryption pass of the key wrap.
    private static final byte[] IV = new byte[]{74, -35, -94, 44, 121, -24, 33, 5};

    private EncryptionMethod fEncryptionMethod;
    /**
     * Supplies the MessageDigest and KeyGenerationEngine objects; each get in this class is
     * followed by the matching release call.
     */
    private AlgorithmFactoryExtn fAlgorithmFactory;
    private int fOpMode;
    private Key fKey;
    /**
     * Inner pass: wrap init lets it choose its IV, while unwrap initializes it in removeIv with
     * the IV recovered from the data.
     */
    private Cipher fCipher0;
    /**
     * Outer pass, always initialized with the fixed IV.
     */
    private Cipher fCipher1;

    KWTripleDES(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      fEncryptionMethod = encryptionMethod;
      fAlgorithmFactory = algorithmFactory;
      if (provider != null) {
        fCipher0 = Cipher.getInstance(TRANS, provider);
        fCipher1 = Cipher.getInstance(TRANS, provider);
      }
      else {
        fCipher0 = Cipher.getInstance(TRANS);
        fCipher1 = Cipher.getInstance(TRANS);
      }
    }

    /**
     * Appends the first 8 bytes of the SHA-1 digest of the key bytes. Example: a 24-byte key
     * becomes 32 bytes, a whole number of 8-byte blocks as the no-padding cipher requires.
     */
    private byte[] addChecksum(byte[] wk)
      throws NoSuchAlgorithmException, NoSuchProviderException {
      MessageDigest md = fAlgorithmFactory.getDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1");
      byte[] bb = md.digest(wk);
      fAlgorithmFactory.releaseDigestMethod(md, "http://www.w3.org/2000/09/xmldsig#sha1");
      byte[] wkcks = new byte[wk.length+8];
      System.arraycopy(wk, 0, wkcks, 0, wk.length);
      System.arraycopy(bb, 0, wkcks, wk.length, 8);
      return wkcks;
    }

    /**
     * Puts the IV that fCipher0 chose during init in front, so the 32-byte result of the first
     * pass becomes 40 bytes.
     */
    private byte[] addIv(byte[] temp1) {
      byte[] bb = fCipher0.getIV();
      byte[] temp2 = new byte[8+temp1.length];
      System.arraycopy(bb, 0, temp2, 0, 8);
      System.arraycopy(temp1, 0, temp2, 8, temp1.length);
      return temp2;
    }

    /**
     * Returns a new array in reverse byte order; applying it twice restores the input, so unwrap
     * uses the same method.
     */
    private byte[] reverse(byte[] temp2) {
      byte[] temp3 = new byte[temp2.length];
      for (int i=0; i<temp2.length; i++) {
        temp3[temp3.length-i-1] = temp2[i];
      }
      return temp3;
    }

    /**
     * The data length must equal getKeyLength(wrappedKeyAlgorithm) plus 16, the 8 checksum bytes
     * and 8 IV bytes that wrap adds; any other length is rejected before decryption.
     */
    private boolean isUnreasonable(int length, KeyGenerationEngine keyGenerationEngine, String wrappedKeyAlgorithm) {
      return (length != keyGenerationEngine.getKeyLength(wrappedKeyAlgorithm)+16);
    }

    /**
     * Splits off the first 8 bytes as the IV and initializes fCipher0 for decryption with it; this
     * must precede fCipher0.doFinal in unwrap, because UNWRAP init leaves fCipher0 alone.
     */
    private byte[] removeIv(byte[] temp2) {
      byte[] bb = new byte[8];
      byte[] temp1 = new byte[temp2.length-8];
      System.arraycopy(temp2, 0, bb, 0, 8);
      System.arraycopy(temp2, 8, temp1, 0, temp1.length);
      try {
        fCipher0.init(Cipher.DECRYPT_MODE, fKey, new IvParameterSpec(bb), EncryptionEngine.getRandom());
      }
      catch (InvalidAlgorithmParameterException e) {
        e.printStackTrace();
        throw new RuntimeException(e.getMessage());
      }
      catch (InvalidKeyException e) {
        e.printStackTrace();
        throw new RuntimeException(e.getMessage());
      }
      return temp1;
    }

    /**
     * Recomputes the digest of the leading bytes and compares its first 8 bytes with the trailing
     * 8; a wrong key-encryption key or altered data shows up here as InvalidKeyException.
     */
    private byte[] removeChecksum(byte[] wkcks)
      throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      byte[] wk = new byte[wkcks.length-8];
      byte[] bb = new byte[8];
      System.arraycopy(wkcks, 0, wk, 0, wk.length);
      System.arraycopy(wkcks, wk.length, bb, 0, 8);
      MessageDigest md = fAlgorithmFactory.getDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1");
      byte[] bb1 = md.digest(wk);
      fAlgorithmFactory.releaseDigestMethod(md, "http://www.w3.org/2000/09/xmldsig#sha1");
      for (int i=0; i<8; i++) {
        if (bb[i] != bb1[i]) {
          throw new InvalidKeyException("Wrong checksum");
        }
      }
      return wk;
    }

    public EncryptionMethod getEncryptionMethod() {
      return fEncryptionMethod;
    }

    public Provider getProvider() {
      return fCipher0.getProvider();
    }

    public AlgorithmParameters getParameters() {
      return fCipher0.getParameters();
    }

    /**
     * Mode and key are stored before the switch, so a rejected mode still overwrites them.
     */
    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      fOpMode = opMode;
      fKey = key;
      switch (opMode) {
        case ENCRYPT_MODE:
        case DECRYPT_MODE:
          throw new IllegalArgumentException("Unsupported operation mode: "+opMode);
        case WRAP_MODE:
          if (fKey == null) {
            throw new NullPointerException("Key not specified");
          }
          // No IV is given, so the cipher chooses one; addIv reads it back during wrap.
          fCipher0.init(Cipher.ENCRYPT_MODE, fKey, EncryptionEngine.getRandom());
          fCipher1.init(Cipher.ENCRYPT_MODE, fKey, new IvParameterSpec(IV), EncryptionEngine.getRandom());
          break;
        case UNWRAP_MODE:
          if (fKey == null) {
            throw new NullPointerException("Key not specified");
          }
          // fCipher0 is not initialized here because its IV is only known after the outer pass has
          // been undone.
          fCipher1.init(Cipher.DECRYPT_MODE, fKey, new IvParameterSpec(IV), EncryptionEngine.getRandom());
          break;
        default:
          throw new IllegalArgumentException("Unknown operation mode: "+opMode);
      }
    }

    public byte[] update(byte[] data, int off, int len) {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWTripleDES.update(byte[])");
    }

    public byte[] doFinal()
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWTripleDES.doFinal()");
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWTripleDES.doFinal(byte[])");
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      byte[] wrappedKey = null;
      switch (fOpMode) {
        case WRAP_MODE:
          if (key != null) {
            // Example with a 24-byte key: 32 bytes after the checksum, 32 after the inner pass, 40
            // with the IV, 40 after reversing and 40 after the outer pass.
            byte[] bb = key.getEncoded();
            // A missing or empty encoding cannot be wrapped and is reported as an invalid key.
            if (bb != null && bb.length != 0) {
              bb = addChecksum(bb);
              bb = fCipher0.doFinal(bb);
              bb = addIv(bb);
              bb = reverse(bb);
              wrappedKey = fCipher1.doFinal(bb);
            }
            else {
              throw new InvalidKeyException("Material not obtained or too short");
            }
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return wrappedKey;
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException {
      Key key = null;
      switch (fOpMode) {
        case UNWRAP_MODE:
          if (data != null) {
            // The engine is fetched first because the length check needs the expected key length
            // for wrappedKeyAlgorithm; it is released before throwing when that check fails.
            KeyGenerationEngine keyGenerationEngine = fAlgorithmFactory.getKeyGenerationEngine(encryptionMethod);
            if (isUnreasonable(data.length, keyGenerationEngine, wrappedKeyAlgorithm)) {
              fAlgorithmFactory.releaseKeyGenerationEngine(keyGenerationEngine);
              throw new InvalidKeyException("Wrong length: "+data.length);
            }
            // Steps run in the reverse order of wrap: the outer pass with the fixed IV, undoing
            // the byte reversal, taking the IV, the inner pass, then checking and dropping the
            // checksum.
            byte[] bb = fCipher1.doFinal(data);
            bb = reverse(bb);
            bb = removeIv(bb);
            bb = fCipher0.doFinal(bb);
            bb = removeChecksum(bb);
            // The verified key bytes become a Key of wrappedKeyAlgorithm through the engine chosen
            // for encryptionMethod.
            key = keyGenerationEngine.generateKey(bb, wrappedKeyAlgorithm);
            fAlgorithmFactory.releaseKeyGenerationEngine(keyGenerationEngine);
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return key;
    }

  } // class KWTripleDES


  /**
   * Shared AES-CBC streaming logic for the 128, 192 and 256-bit subclasses, which add a key length
   * check and reject wrap and unwrap. It follows the same scheme as TripleDESCBC with a 16-byte
   * block and IV: output is the IV followed by the ciphertext blocks, and padding is added and
   * removed here with each pad byte holding the pad count.
   */
  static abstract class AESCBC extends EncryptionEngine {
  
    private static final String TRANS = "AES/CBC/NoPadding";
    /**
     * The AES block size; also the IV length and the largest pad count.
     */
    private static final int BLOCK_SIZE = 16;

    private EncryptionMethod fEncryptionMethod;
    private int fOpMode;
    private Key fKey;
    private Cipher fCipher;
    private boolean fFirstOutput;
    private int fLength;
    private byte[] fIv;
    private int fIndex;
    private boolean fInitialized;
    private byte[] fBuffer;
    private int fIndex2;

    /**
     * The cipher is resolved here, so a missing provider or algorithm fails at construction; a
     * null provider lets the JCA pick one.
     */
    AESCBC(EncryptionMethod encryptionMethod, String provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      fEncryptionMethod = encryptionMethod;
      if (provider != null) {
        fCipher = Cipher.getInstance(TRANS, provider);
      }
      else {
        fCipher = Cipher.getInstance(TRANS);
      }
      fIndex = -1;
      fIndex2 = -1;
    }

    /**
     * Same rule as in TripleDESCBC: the 16-byte IV leads the first output of each message, alone
     * when no block is ready yet.
     */
    private byte[] addIv(byte[] data) {
      byte[] temp = null;
      if (data != null && data.length > 0) {
        byte[] bb = fCipher.getIV();
        temp = new byte[bb.length+data.length];
        System.arraycopy(bb, 0, temp, 0, bb.length);
        System.arraycopy(data, 0, temp, bb.length, data.length);
      }
      else {
        temp = fCipher.getIV();
      }
      return temp;
    }

    // Collects the leading IV bytes; the cipher is initialized once the IV is complete.
    private byte[] removeIv(byte[] data, int off, int len) {
      // Example: a first update of 20 bytes with fIndex 0 gives ivlen 16, completes the IV,
      // initializes the cipher and returns the last 4 bytes as ciphertext.
      int ivlen = BLOCK_SIZE-fIndex;
      byte[] temp = null;
      if (ivlen > len) {
        System.arraycopy(data, off, fIv, fIndex, len);
        fIndex += len;
        temp = new byte[0];
      }
      else {
        System.arraycopy(data, off, fIv, fIndex, ivlen);
        try {
          // fKey is used as stored by init; the subclass init has already rejected a null key or
          // one of the wrong length.
          fCipher.init(fOpMode, fKey, new IvParameterSpec(fIv), EncryptionEngine.getRandom());
        }
        catch (InvalidAlgorithmParameterException e) {
          e.printStackTrace();
          throw new RuntimeException(e.getMessage());
        }
        catch (InvalidKeyException e) {
          e.printStackTrace();
          throw new RuntimeException(e.getMessage());
        }
        // Marks the IV as complete for the rest of the message.
        fIndex = -1;
        fInitialized = true;
        temp = new byte[len-ivlen];
        System.arraycopy(data, off+ivlen, temp, 0, temp.length);
      }
      return temp;
    }

    private byte[] addPads(byte[] data) {
      // Example: after 20 plaintext bytes padlen is 16-4=12; after 32 bytes a full block of
      // sixteen bytes of value 16 is added.
      int padlen = BLOCK_SIZE-fLength%BLOCK_SIZE;
      int len = 0;
      if (data != null) {
        len += data.length;
      }
      len += padlen;
      byte[] temp = new byte[len];
      if (data != null) {
        System.arraycopy(data, 0, temp, 0, data.length);
      }
      for (int i=len-padlen; i<len; i++) {
        temp[i] = (byte)padlen;
      }
      return temp;
    }

    // Holds back the last block so that its pads can be removed in doFinal.
    private byte[] bufferData(byte[] data) {
      byte[] temp = null;
      if (data != null && data.length > 0) {
        // Example: with 16 bytes held and 32 new decrypted bytes, the joined 48 bytes split into
        // 32 returned (the old held block and the first new block) and the last 16 kept.
        if (BLOCK_SIZE-fIndex2 >= data.length) {
          System.arraycopy(data, 0, fBuffer, fIndex2, data.length);
          fIndex2 += data.length;
        }
        else {
          byte[] temp2 = new byte[fIndex2+data.length];
          System.arraycopy(fBuffer, 0, temp2, 0, fIndex2);
          System.arraycopy(data, 0, temp2, fIndex2, data.length);
          temp = new byte[temp2.length-BLOCK_SIZE];
          System.arraycopy(temp2, 0, temp, 0, temp.length);
          System.arraycopy(temp2, temp.length, fBuffer, 0, BLOCK_SIZE);
          fIndex2 = BLOCK_SIZE;
        }
      }
      return temp;
    }

    private byte[] removePads(byte[] data)
      throws BadPaddingException {
      int len = 0;
      if (data != null) {
        len += data.length;
      }
      byte[] temp = new byte[fIndex2+len];
      System.arraycopy(fBuffer, 0, temp, 0, fIndex2);
      if (data != null) {
        System.arraycopy(data, 0, temp, fIndex2, data.length);
      }
      data = temp;
      fIndex2 = -1;
      // An empty result means not even one block was decrypted, so there is no pad count to read.
      if (data.length == 0) {
        throw new BadPaddingException("No pads");
      }
      int padlen = data[data.length-1]&0xff;
      // Example: a last block ending in 16 means the whole block is padding; a value of 0 or above
      // 16 is rejected.
      if (padlen <= 0 || padlen > BLOCK_SIZE) {
        throw new BadPaddingException("Wrong number: "+padlen);
      }
      if (padlen > data.length) {
        throw new BadPaddingException("Fewer pads");
      }
      temp = null;
      // Returns null rather than an empty array when the data was padding only.
      if (padlen < data.length) {
        temp = new byte[data.length-padlen];
        System.arraycopy(data, 0, temp, 0, temp.length);
      }
      return temp;
    }

    // FOR SUPERCLASS

    public EncryptionMethod getEncryptionMethod() {
      return fEncryptionMethod;
    }

    public Provider getProvider() {
      return fCipher.getProvider();
    }

    public AlgorithmParameters getParameters() {
      return fCipher.getParameters();
    }

    /**
     * Unlike TripleDESCBC there is no null-key check here; the subclasses do it before calling
     * this method.
     */
    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      fOpMode = opMode;
      fKey = key;
      switch (opMode) {
        case WRAP_MODE:
        case UNWRAP_MODE:
          throw new IllegalArgumentException("Unsupported operation mode: "+opMode);
        case ENCRYPT_MODE:
          if (params == null) {
            // With no params the CBC cipher generates the IV, which addIv reads back.
            fCipher.init(opMode, key, EncryptionEngine.getRandom());
          }
          else {
            if (params instanceof AlgorithmParameterSpec) {
              fCipher.init(opMode, key, (AlgorithmParameterSpec)params, EncryptionEngine.getRandom());
            }
            else if (params instanceof AlgorithmParameters) {
              fCipher.init(opMode, key, (AlgorithmParameters)params, EncryptionEngine.getRandom());
            }
            else {
              throw new IllegalArgumentException("Instance of unknown class: "+params.getClass().getName());
            }
          }
          // Starts a new message: the IV is due on the next output and the length count restarts.
          fFirstOutput = true;
          fLength = 0;
          break;
        case DECRYPT_MODE:
          // Decryption defers cipher init to removeIv, which takes the IV from the first 16 data
          // bytes.
          fIv = new byte[BLOCK_SIZE];
          fIndex = 0;
          fInitialized = false;
          fBuffer = new byte[BLOCK_SIZE];
          fIndex2 = 0;
          break;
        default:
          throw new IllegalArgumentException("Unknown operation mode: "+opMode);
      }
    }

    public byte[] update(byte[] data, int off, int len) {
      byte[] temp = null;
      switch (fOpMode) {
        case ENCRYPT_MODE:
          if (data != null) {
            // Output stays null until a whole 16-byte block has been fed, since the cipher pads
            // nothing.
            temp = fCipher.update(data, off, len);
            if (fFirstOutput) {
              temp = addIv(temp);
              fFirstOutput = false;
            }
            fLength += len;
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        case DECRYPT_MODE:
          if (data != null) {
            // removeIv may complete the IV within this call, after which the following check
            // decrypts the rest at once; otherwise null is returned.
            if (!fInitialized) {
              data = removeIv(data, off, len);
              off = 0;
              len = data.length;
            }
            if (fInitialized) {
              temp = fCipher.update(data, off, len);
              // The last block is held back until doFinal so its pads can be removed.
              temp = bufferData(temp);
            }
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return temp;
    }

    public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
      return doFinal(null);
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      byte[] temp = null;
      switch (fOpMode) {
        case ENCRYPT_MODE:
          if (data != null) {
            fLength += data.length;
          }
          // Pads are sized from the total fLength, including input already buffered inside the
          // cipher.
          data = addPads(data);
          temp = fCipher.doFinal(data);
          // Without a prior update the IV has not been written yet and leads this output.
          if (fFirstOutput) {
            temp = addIv(temp);
          }
          // Resets the per-message state so the next message again starts with the IV.
          fFirstOutput = true;
          fLength = 0;
          break;
        case DECRYPT_MODE:
          if (data != null) {
            if (!fInitialized) {
              // A whole message given to doFinal alone still begins with its IV, which is stripped
              // first.
              data = removeIv(data, 0, data.length);
            }
            temp = fCipher.doFinal(data);
          }
          else {
            temp = fCipher.doFinal();
          }
          // Joins the held-back block with the final output and strips the pads.
          temp = removePads(temp);
          // Returns to the state decrypt init left, ready to read the next message's IV.
          fIndex = 0;
          fInitialized = false;
          fIndex2 = 0;
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return temp;
    }

  } // class AESCBC


  /**
   * AES-128 in CBC mode: insists on a 16-byte encoded key before the shared AESCBC logic runs, and
   * offers no key wrapping.
   */
  static class AES128CBC extends AESCBC {

    private static final int KEY_LENGTH = 16;

    AES128CBC(EncryptionMethod encryptionMethod, String provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider);
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // The check runs for both encryption and decryption; in decryption the parent only stores
      // the key until the IV arrives, so a wrong size is caught here rather than later inside
      // update.
      if (key != null) {
        byte[] bb = key.getEncoded();
        if (bb != null) {
          if (bb.length != KEY_LENGTH) {
            throw new InvalidKeyException("Wrong length: "+bb.length);
          }
        }
        else {
          throw new InvalidKeyException("Material not obtained");
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
      super.init(opMode, key, params);
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$AES128CBC.wrap(java.security.Key)");
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException  {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$AES128CBC.unwrap(byte[], com.ibm.xml.enc.EncryptionMethod, java.lang.String)");
    }

  } // class AES128CBC


  /**
   * AES-192 in CBC mode: insists on a 24-byte encoded key before the shared AESCBC logic runs, and
   * offers no key wrapping.
   */
  static class AES192CBC extends AESCBC {

    private static final int KEY_LENGTH = 24;

    AES192CBC(EncryptionMethod encryptionMethod, String provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider);
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // A null key, a key without an encoding or one whose encoding is not 24 bytes fails before
      // any state in AESCBC changes.
      if (key != null) {
        byte[] bb = key.getEncoded();
        if (bb != null) {
          if (bb.length != KEY_LENGTH) {
            throw new InvalidKeyException("Wrong length: "+bb.length);
          }
        }
        else {
          throw new InvalidKeyException("Material not obtained");
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
      super.init(opMode, key, params);
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$AES192CBC.wrap(java.security.Key)");
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException  {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$AES192CBC.unwrap(byte[], com.ibm.xml.enc.EncryptionMethod, java.lang.String)");
    }

  } // class AES192CBC


  /**
   * AES-256 in CBC mode: insists on a 32-byte encoded key before the shared AESCBC logic runs, and
   * offers no key wrapping.
   */
  static class AES256CBC extends AESCBC {

    private static final int KEY_LENGTH = 32;

    AES256CBC(EncryptionMethod encryptionMethod, String provider)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider);
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // A null key, a key without an encoding or one whose encoding is not 32 bytes fails before
      // any state in AESCBC changes.
      if (key != null) {
        byte[] bb = key.getEncoded();
        if (bb != null) {
          if (bb.length != KEY_LENGTH) {
            throw new InvalidKeyException("Wrong length: "+bb.length);
          }
        }
        else {
          throw new InvalidKeyException("Material not obtained");
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
      super.init(opMode, key, params);
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$AES256CBC.wrap(java.security.Key)");
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException  {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$AES256CBC.unwrap(byte[], com.ibm.xml.enc.EncryptionMethod, java.lang.String)");
    }

  } // class AES256CBC


  /**
   * AES key wrap over 8-byte half-blocks. An 8-byte check value A followed by n key blocks R1..Rn
   * are kept in one array; each step encrypts A||Ri as one 16-byte AES block, then XORs a step
   * counter into A. Six rounds over all blocks wrap the key, running them backwards unwraps it,
   * and A must then come back equal to PADS.
   */
  static abstract class KWAES extends EncryptionEngine {
  
    /**
     * ECB with no padding, so each processBlock call transforms exactly one 16-byte AES block on
     * its own.
     */
    private static final String TRANS = "AES/ECB/NoPadding";
    /**
     * Half an AES block: the size of A and of each key block Ri.
     */
    private static final int BLOCK_SIZE = 8;

    // Initial value placed before the key material and checked after unwrapping.
    private static final byte[] PADS = new byte[]{-90, -90, -90, -90, -90, -90, -90, -90};

    private EncryptionMethod fEncryptionMethod;
    /**
     * Supplies the KeyGenerationEngine that turns unwrapped bytes into a Key; it is released after
     * use.
     */
    private AlgorithmFactoryExtn fAlgorithmFactory;
    private int fOpMode;
    /**
     * Initialized by init in encrypt mode for wrapping or decrypt mode for unwrapping;
     * processBlock uses whichever was set.
     */
    private Cipher fCipher;

    KWAES(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      fEncryptionMethod = encryptionMethod;
      fAlgorithmFactory = algorithmFactory;
      if (provider != null) {
        fCipher = Cipher.getInstance(TRANS, provider);
      }
      else {
        fCipher = Cipher.getInstance(TRANS);
      }
    }

    /**
     * Example with n=2 (a 16-byte key): each round j runs i=1,2 with t=2j+1 and 2j+2, so t goes
     * from 1,2 in round 0 to 11,12 in round 5, ending at 6n.
     */
    private void encryptBlocks(byte[] c, int n)
      throws BadPaddingException, IllegalBlockSizeException {
      for (int j=0; j<=5; j++) {
        for (int i=1; i<=n; i++) {
          int t = i+j*n;
          processBlock(c, i);
          xorBlock(c, t);
        }
      }
    }

    /**
     * The exact inverse of encryptBlocks: the same t values in descending order, with the XOR
     * undone before the AES decryption because wrap XORs after encrypting.
     */
    private void decryptBlocks(byte[] p, int n) 
      throws BadPaddingException, IllegalBlockSizeException {
      for (int j=5; j>=0; j--) {
        for (int i=n; i>=1; i--) {
          int t = i+j*n;
          xorBlock(p, t);
          processBlock(p, i);
        }
      }
    }

    /**
     * bytes 0-7 of bb hold A and block i lives at offset 8*i. A||Ri goes through the cipher in its
     * init mode and the 16-byte result is split back, the first half into A and the second into
     * Ri.
     */
    private void processBlock(byte[] bb, int i)
      throws BadPaddingException, IllegalBlockSizeException {
      byte[] bb2 = new byte[16];
      System.arraycopy(bb, 0, bb2, 0, BLOCK_SIZE);
      System.arraycopy(bb, BLOCK_SIZE*i, bb2, BLOCK_SIZE, BLOCK_SIZE);
      bb2 = fCipher.doFinal(bb2);
      System.arraycopy(bb2, 0, bb, 0, BLOCK_SIZE);
      System.arraycopy(bb2, BLOCK_SIZE, bb, BLOCK_SIZE*i, BLOCK_SIZE);
    }

    /**
     * XORs t into A as an 8-byte big-endian number. BigInteger.toByteArray gives the shortest
     * two's-complement form, so it is right-aligned and missing leading bytes count as 0. Example:
     * t=1 gives [1], XORed into byte 7; t=200 gives [0, -56], so byte 6 is XORed with 0 and byte 7
     * with -56.
     */
    private void xorBlock(byte[] bb, int t) {
      byte[] bb2 = BigInteger.valueOf(t).toByteArray();
      for (int i=0; i<BLOCK_SIZE; i++) {
        int j = i-BLOCK_SIZE+bb2.length;
        int k = (j >= 0)?bb2[j]:0;
        k ^= bb[i];
        bb[i] = (byte)k;
      }
    }

    /**
     * Compares A, the first 8 bytes after unwrapping, with PADS and stops at the first difference;
     * a wrong key-encryption key or altered data shows up as a mismatch here.
     */
    private boolean arePadsChanged(byte[] p) {
      boolean changed = false;
      for (int i=0; !changed && i<PADS.length; i++) {
        if (p[i] != PADS[i]) {
          changed = true;
        }
      }
      return changed;
    }

    // FOR SUPERCLASS

    public EncryptionMethod getEncryptionMethod() {
      return fEncryptionMethod;
    }

    public Provider getProvider() {
      return fCipher.getProvider();
    }

    public AlgorithmParameters getParameters() {
      return fCipher.getParameters();
    }

    /**
     * The subclass has already checked the key length; the key goes straight to the cipher because
     * ECB needs no IV.
     */
    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      fOpMode = opMode;
      switch (opMode) {
        case ENCRYPT_MODE:
        case DECRYPT_MODE:
          throw new IllegalArgumentException("Unsupported operation mode: "+opMode);
        case WRAP_MODE:
          // ENCRYPT_MODE and DECRYPT_MODE equal Cipher's own values, so wrapping maps onto plain
          // AES encryption and unwrapping onto decryption.
          fCipher.init(ENCRYPT_MODE, key, EncryptionEngine.getRandom());
          break;
        case UNWRAP_MODE:
          fCipher.init(DECRYPT_MODE, key, EncryptionEngine.getRandom());
          break;
        default:
          throw new IllegalArgumentException("Unknown operation mode: "+opMode);
      }
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      byte[] wrappedKey = null;
      switch (fOpMode) {
        case WRAP_MODE:
          if (key != null) {
            byte[] bb = key.getEncoded();
            if (bb != null && bb.length != 0) {
              // Key material must be whole 8-byte blocks: 24 bytes gives n=3, while 20 bytes is
              // rejected.
              if (bb.length%BLOCK_SIZE > 0) {
                throw new InvalidKeyException("Material not multiple of 8 bytes");
              }
              // The result is 8 bytes longer than the key: A followed by the key blocks, all then
              // transformed in place.
              wrappedKey = new byte[PADS.length+bb.length];
              System.arraycopy(PADS, 0, wrappedKey, 0, PADS.length);
              System.arraycopy(bb, 0, wrappedKey, PADS.length, bb.length);
              int n = bb.length / BLOCK_SIZE;
              // A single block, an 8-byte key, is wrapped by one AES encryption of A||R1 with no
              // rounds and no counter.
              if (n > 1) {
                encryptBlocks(wrappedKey, n);
              }
              else {
                processBlock(wrappedKey, 1);
              }
            }
            else {
              throw new InvalidKeyException("Material not obtained or too short");
            }
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return wrappedKey;
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException {
      Key key = null;
      switch (fOpMode) {
        case UNWRAP_MODE:
          if (data != null) {
            // 16 bytes is the smallest valid input: A plus one key block.
            if (data.length < 16) {
              throw new InvalidKeyException("Too short data");
            }
            if (data.length%BLOCK_SIZE > 0) {
              throw new InvalidKeyException("Data not multiple of 8 bytes");
            }
            // Works on a copy, so the caller's array keeps its contents.
            byte[] bb1 = data.clone();
            // n excludes the A block; e.g. 40 bytes gives n=4 and a 32-byte key.
            int n = bb1.length / BLOCK_SIZE - 1;
            if (n > 1) {
              decryptBlocks(bb1, n);
            }
            else {
              // Matches the single-block wrap path: one AES decryption of A||R1.
              processBlock(bb1, 1);
            }
            if (arePadsChanged(bb1)) {
              throw new BadPaddingException("Wrong pads");
            }
            // Everything after A is the key material, handed to the engine for encryptionMethod.
            byte[] bb2 = new byte[bb1.length-BLOCK_SIZE];
            System.arraycopy(bb1, BLOCK_SIZE, bb2, 0, bb2.length);
            KeyGenerationEngine keyGenerationEngine = fAlgorithmFactory.getKeyGenerationEngine(encryptionMethod);
            key = keyGenerationEngine.generateKey(bb2, wrappedKeyAlgorithm);
            fAlgorithmFactory.releaseKeyGenerationEngine(keyGenerationEngine);
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return key;
    }

  } // class KWAES


  /**
   * Restricts the key-encryption key to 16 bytes and refuses the streaming methods; wrap and
   * unwrap come from KWAES.
   */
  static class KWAES128 extends KWAES {

    private static final int KEY_LENGTH = 16;

    KWAES128(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider, algorithmFactory);
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // A null key, a key without an encoding or one of another length fails before the cipher is
      // initialized.
      if (key != null) {
        byte[] bb = key.getEncoded();
        if (bb != null) {
          if (bb.length != KEY_LENGTH) {
            throw new InvalidKeyException("Wrong length: "+bb.length);
          }
        }
        else {
          throw new InvalidKeyException("Material not obtained");
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
      super.init(opMode, key, params);
    }

    public byte[] update(byte[] data, int off, int len) {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES128.update(byte[])");
    }

    public byte[] doFinal()
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES128.doFinal()");
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES128.doFinal(byte[])");
    }

  } // class KWAES128

  
  /**
   * Restricts the key-encryption key to 24 bytes and refuses the streaming methods; wrap and
   * unwrap come from KWAES.
   */
  static class KWAES192 extends KWAES {

    private static final int KEY_LENGTH = 24;

    KWAES192(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider, algorithmFactory);
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // A null key, a key without an encoding or one of another length fails before the cipher is
      // initialized.
      if (key != null) {
        byte[] bb = key.getEncoded();
        if (bb != null) {
          if (bb.length != KEY_LENGTH) {
            throw new InvalidKeyException("Wrong length: "+bb.length);
          }
        }
        else {
          throw new InvalidKeyException("Material not obtained");
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
      super.init(opMode, key, params);
    }

    public byte[] update(byte[] data, int off, int len) {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES192.update(byte[])");
    }

    public byte[] doFinal()
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES192.doFinal()");
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES192.doFinal(byte[])");
    }

  } // class KWAES192

  
  /**
   * Restricts the key-encryption key to 32 bytes and refuses the streaming methods; wrap and
   * unwrap come from KWAES.
   */
  static class KWAES256 extends KWAES {

    private static final int KEY_LENGTH = 32;

    KWAES256(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider, algorithmFactory);
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // A null key, a key without an encoding or one of another length fails before the cipher is
      // initialized.
      if (key != null) {
        byte[] bb = key.getEncoded();
        if (bb != null) {
          if (bb.length != KEY_LENGTH) {
            throw new InvalidKeyException("Wrong length: "+bb.length);
          }
        }
        else {
          throw new InvalidKeyException("Material not obtained");
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
      super.init(opMode, key, params);
    }

    public byte[] update(byte[] data, int off, int len) {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES256.update(byte[])");
    }

    public byte[] doFinal()
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES256.doFinal()");
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      throw new UnsupportedOperationException("Unsupported method: com.ibm.xml.enc.EncryptionEngine$KWAES256.doFinal(byte[])");
    }

  } // class KWAES256


  /**
   * RSA engine shared by RSA15 and RSAOAEP, which differ in the transformation passed to the
   * constructor and, for RSAOAEP, in how OAEP parameters are built. It offers plain encryption and
   * decryption as well as wrapping a key's encoded bytes.
   */
  static abstract class RSA extends EncryptionEngine {
  
    private EncryptionMethod fEncryptionMethod;
    private AlgorithmFactoryExtn fAlgorithmFactory;
    private int fOpMode;
    private Cipher fCipher;

    /**
     * transformation is chosen by the subclass; a null provider lets the JCA pick one.
     */
    RSA(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory, String transformation)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      fEncryptionMethod = encryptionMethod;
      fAlgorithmFactory = algorithmFactory;
      if (provider != null) {
        fCipher = Cipher.getInstance(transformation, provider);
      }
      else {
        fCipher = Cipher.getInstance(transformation);
      }
    }

    // FOR SUPERCLASS

    public EncryptionMethod getEncryptionMethod() {
      return fEncryptionMethod;
    }

    public Provider getProvider() {
      return fCipher.getProvider();
    }

    public AlgorithmParameters getParameters() {
      return fCipher.getParameters();
    }

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // fOpMode keeps the caller's mode while the local opMode is mapped for the cipher: wrapping
      // is plain RSA encryption and unwrapping plain decryption of the key bytes. The stored mode
      // then decides which methods are usable.
      fOpMode = opMode;
      switch (opMode) {
        case ENCRYPT_MODE:
        case DECRYPT_MODE:
          break;
        case WRAP_MODE:
          opMode = ENCRYPT_MODE;
          break;
        case UNWRAP_MODE:
          opMode = DECRYPT_MODE;
          break;
        default:
          throw new IllegalArgumentException("Unknown operation mode: "+opMode);
      }
      if (key != null) {
        if (params == null) {
          // With no params the cipher uses the defaults of its transformation.
          fCipher.init(opMode, key, EncryptionEngine.getRandom());
        }
        else {
          if (params instanceof AlgorithmParameterSpec) {
            fCipher.init(opMode, key, (AlgorithmParameterSpec)params, EncryptionEngine.getRandom());
          }
          else if (params instanceof AlgorithmParameters) {
            fCipher.init(opMode, key, (AlgorithmParameters)params, EncryptionEngine.getRandom());
          }
          else {
            throw new IllegalArgumentException("Instance of unknown class: "+params.getClass().getName());
          }
        }
      }
      else {
        throw new NullPointerException("Key not specified");
      }
    }

    public byte[] update(byte[] data, int off, int len) {
      byte[] temp = null;
      // Only ENCRYPT_MODE and DECRYPT_MODE allow streaming; an engine initialized for wrapping
      // reports not initialized here.
      switch (fOpMode) {
        case ENCRYPT_MODE:
        case DECRYPT_MODE:
          if (data != null) {
            temp = fCipher.update(data, off, len);
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return temp;
    }

    public byte[] doFinal() throws BadPaddingException, IllegalBlockSizeException {
      return doFinal(null);
    }

    public byte[] doFinal(byte[] data)
      throws BadPaddingException, IllegalBlockSizeException {
      byte[] temp = null;
      // As in update, an engine initialized for wrap or unwrap reports not initialized here.
      switch (fOpMode) {
        case ENCRYPT_MODE:
        case DECRYPT_MODE:
          if (data != null) {
            temp = fCipher.doFinal(data);
          }
          else {
            temp = fCipher.doFinal();
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return temp;
    }

    public byte[] wrap(Key key)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException {
      byte[] wrappedKey = null;
      switch (fOpMode) {
        case WRAP_MODE:
          if (key != null) {
            byte[] bb = key.getEncoded();
            if (bb != null && bb.length != 0) {
              // The whole encoded key goes through one doFinal, so it must fit what the RSA key
              // and padding allow; the cipher's exceptions reach the caller.
              wrappedKey = fCipher.doFinal(bb);
            }
            else {
              throw new InvalidKeyException("Material not obtained or too short");
            }
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return wrappedKey;
    }

    public Key unwrap(byte[] data, EncryptionMethod encryptionMethod, String wrappedKeyAlgorithm)
      throws BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, StructureException {
      Key key = null;
      switch (fOpMode) {
        case UNWRAP_MODE:
          if (data != null) {
            // Empty input is rejected before any decryption.
            if (data.length == 0) {
              throw new InvalidKeyException("Too short data");
            }
            // The decrypted bytes are the raw key material; the engine for encryptionMethod turns
            // them into a Key of wrappedKeyAlgorithm.
            byte[] bb = fCipher.doFinal(data);
            KeyGenerationEngine keyGenerationEngine = fAlgorithmFactory.getKeyGenerationEngine(encryptionMethod);
            key = keyGenerationEngine.generateKey(bb, wrappedKeyAlgorithm);
            fAlgorithmFactory.releaseKeyGenerationEngine(keyGenerationEngine);
          }
          else {
            throw new NullPointerException("Data not specified");
          }
          break;
        default:
          throw new IllegalStateException("Encryption engine not initialized");
      }
      return key;
    }

  } // class RSA


  static class RSA15 extends RSA {

    /**
     * Only the algorithm name is given, so mode and padding are the provider's defaults for RSA.
     */
    private static final String TRANS = "RSA";

    RSA15(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider, algorithmFactory, TRANS);
    }

  } // class RSA15


  static class RSAOAEP extends RSA {

    /**
     * OAEP padding whose parameters come from init: either the caller's params or those built from
     * the encryption method's parameters.
     */
    private static final String TRANS = "RSA/ECB/OAEPPadding";

    RSAOAEP(EncryptionMethod encryptionMethod, String provider, AlgorithmFactoryExtn algorithmFactory)
      throws NoSuchAlgorithmException, NoSuchPaddingException, NoSuchProviderException {
      super(encryptionMethod, provider, algorithmFactory, TRANS);
    }

    // Builds the first parameter element of the encryption method accepted by typeClass.isOfType(Element).
    private Object getParameter(Class typeClass) throws InvalidAlgorithmParameterException {
      Object param = null;
      try {
        Class[] cc = new Class[]{Element.class};
        // typeClass must have a static isOfType(Element) and a constructor taking an Element; both
        // are looked up by reflection.
        Method m = typeClass.getMethod("isOfType", cc);
        Constructor c = typeClass.getConstructor(cc);
        // Scans the encryption method's parameter list and builds the first entry accepted by
        // isOfType; returns null when none is accepted.
        Iterator i = super.getEncryptionMethod().getParameters().iterator();
        while (param == null && i.hasNext()) {
          Object[] oo = new Object[]{i.next()};
          if (((Boolean)m.invoke(null, oo)).booleanValue()) {
            param = c.newInstance(oo);
          }
        }
      }
      catch (Exception e) {
        // Any reflection failure, including a parameter that is not an Element, is reported as
        // InvalidAlgorithmParameterException with the cause attached.
        throw new InvalidAlgorithmParameterException("Parameter not read: "+typeClass.getName(), e);
      }
      return param;
    }

    // FOR SUPERCLASS

    public void init(int opMode, Key key, Object params)
      throws InvalidAlgorithmParameterException, InvalidKeyException {
      // A DigestMethod parameter is required in every mode; without one init fails before the
      // cipher is touched.
      DigestMethod digestMethod = (DigestMethod)getParameter(DigestMethod.class);
      if (digestMethod != null) {
        String s = digestMethod.getAlgorithm();
        if (s != null) {
          // Only the SHA-1 digest identifier is accepted; any other algorithm is rejected.
          if (s.equals("http://www.w3.org/2000/09/xmldsig#sha1")) {
            // Caller params take precedence; an OAEPParameterSpec is built only when none were
            // given.
            if (params == null) {
              OAEPParams oaepParams = (OAEPParams)getParameter(OAEPParams.class);
              if (oaepParams != null) {
                // SHA-1 serves both as the digest and in MGF1, with the OAEPParams bytes as the
                // label source. Without OAEPParams, params stays null and the cipher's own OAEP
                // defaults apply.
                params = new OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, new PSource.PSpecified(oaepParams.getParameters()));
              }
            }
          }
          else {
            throw new InvalidAlgorithmParameterException("Unknown algorithm: "+s);
          }
        }
        else {
          throw new NullPointerException("Algorithm not specified");
        }
      }
      else {
        throw new NullPointerException("DigestMethod not specified");
      }
      // The mode mapping, key check and cipher init are done by RSA.init with the possibly new
      // params.
      super.init(opMode, key, params);
    }

  } // class RSAOAEP

} // class EncryptionEngine
