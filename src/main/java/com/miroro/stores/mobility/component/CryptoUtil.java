/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding and passes the results as
 * Base64 text. encrypt draws a fresh random 16-byte IV on each call and prepends it to the
 * ciphertext. decrypt runs the whole buffer, IV included, through CBC and drops the first 16
 * plaintext bytes. Both methods reinitialise the single Cipher held by the instance, so calls on
 * one instance must not overlap.
 */
package com.miroro.stores.mobility.component;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {
  private byte [] iv;
  /**
   * Cipher.init, not the constructor, rejects key lengths other than 16, 24 or 32 bytes with
   * InvalidKeyException.
   */
  private byte [] key;

  private SecretKeySpec keySpec;
  private IvParameterSpec ivSpec;
  private Cipher cipher;

  public CryptoUtil() throws NoSuchAlgorithmException, NoSuchPaddingException {
    this.iv = new byte [] {34,34,34,34,34,34,34,34,34,34,34,34,34,34,34,34,};
    // placeholder key
    this.key = new byte[32];
    this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    this.keySpec = new SecretKeySpec(this.key, "AES");
    this.ivSpec = new IvParameterSpec(this.iv);
  }

  /**
   * Takes the raw key as Base64 text; e.g. 44 Base64 characters decode to a 32-byte key, which
   * selects AES-256.
   */
  public CryptoUtil(String base64EncodedKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
    this.iv = new byte [] {34,34,34,34,34,34,34,34,34,34,34,34,34,34,34,34,};
    this.key = Base64.decode(base64EncodedKey.getBytes(), Base64.DEFAULT);
    this.cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    this.keySpec = new SecretKeySpec(this.key, "AES");
    this.ivSpec = new IvParameterSpec(this.iv);
  }


  public String encrypt(String str)
          throws InvalidKeyException, InvalidAlgorithmParameterException,
          IllegalBlockSizeException, BadPaddingException,
          UnsupportedEncodingException {
    // The IV has the instance IV's length of 16 bytes, the AES block size that CBC requires.
    byte[] encIv = new byte[this.iv.length];
    new SecureRandom().nextBytes(encIv);
    this.cipher.init(Cipher.ENCRYPT_MODE, this.keySpec, new IvParameterSpec(encIv));

    byte [] results = this.cipher.doFinal(str.getBytes("UTF-8"));
    // Output is the IV followed by the ciphertext; e.g. "abc" is 3 UTF-8 bytes, padded to one
    // 16-byte block, so 32 bytes are Base64-encoded.
    byte[] cipherArray = new byte[encIv.length + results.length];
    System.arraycopy(encIv,0,cipherArray, 0,encIv.length);
    System.arraycopy(results, 0, cipherArray, encIv.length, results.length);

    return Base64.encodeToString(cipherArray, Base64.DEFAULT);
  }

  public String decrypt(String str) throws InvalidKeyException,
          InvalidAlgorithmParameterException, UnsupportedEncodingException,
          IllegalBlockSizeException, BadPaddingException {

    // The instance IV only affects the first plaintext block, which is thrown away, so the kept
    // text depends on the prepended IV, not on this one.
    this.cipher.init(Cipher.DECRYPT_MODE, this.keySpec, this.ivSpec);
    byte[] decodedValue = Base64.decode(str.getBytes("UTF-8"), Base64.DEFAULT);
    byte[] decryptedVal = this.cipher.doFinal(decodedValue);
    // the first block decrypts from the prepended IV and is discarded
    byte[] actualText = new byte[decryptedVal.length - 16];
    // Continuing the example, 32 decoded bytes decrypt and unpad to 19, and copying from offset 16
    // leaves the 3 bytes of "abc"; input must hold the IV block plus at least one cipher block.
    System.arraycopy(decryptedVal, 16, actualText, 0, actualText.length);

    return new String(actualText, "UTF-8");
  }
}
