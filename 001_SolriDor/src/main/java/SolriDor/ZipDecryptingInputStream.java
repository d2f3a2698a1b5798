package SolriDor;

import java.io.IOException;
import java.io.InputStream;

class ZipDecryptingInputStream extends InputStream {

  InputStream in;
  ZipCryptoKeys cipher;
  long crc;
  long modTime;

  public ZipDecryptingInputStream(InputStream input, byte[] pass, long crc, long modTime)
      throws IOException {
    in = input;
    cipher = new ZipCryptoKeys(pass);
    this.crc = crc;
    this.modTime = modTime;
    readEncryptionHeader();
  }

  /**
   * The 12-byte header is decrypted only to advance the keys, apart from its last byte. That byte
   * checks the password.
   */
  private void readEncryptionHeader() throws IOException {
    // we need to read in the encryption header to make sure
    // the correct password was entered.

    byte enc;

    for (int i = 0; i < 12; i++) {
      enc = (byte) in.read();

      if (i == 11) {
        byte b = (byte) (enc ^ cipher.decryptByte()); // decrypt actual byte value
        // The check byte must equal the CRC's top byte, or the second byte of the modification
        // time. If it matches neither, the password is rejected before any data is read.

        if (b != (byte) (crc >> 24)) {
          if (b != (byte) (modTime >> 8))
            throw new DecodeException(105,
                "The password supplied is incorrect.");
        }
      }

      // The keys are always updated with the decrypted byte, never the ciphertext. Changing this
      // breaks every byte that follows.
      cipher.updateKeys((byte) (enc ^ cipher.decryptByte())); // update keys
    }
  }

  public int read() throws IOException {
    int c, result;

    c = in.read();
    if (c == -1)
      return -1;

    result = (c & 0xFF) ^ cipher.decryptByte(); // decrypt a byte using the current key

    cipher.updateKeys((byte) result); // update keys with the decrypted byte

    return result & 0xFF;
  }

  public int read(byte[] decryptInto, int decOffset, int length) throws IOException {

    int result = 0;

    if ((result = in.read(decryptInto, decOffset, length)) != -1) {

      for (int i = 0; i < result; i++) {
        // Each byte is decrypted before its keys are updated, so the stream stays in step with
        // single-byte read().
        decryptInto[decOffset + i] = (byte) ((decryptInto[decOffset + i] & 0xFF) ^ cipher.decryptByte());
        cipher.updateKeys(decryptInto[decOffset + i]);
      }
    }

    return result;
  }
}
