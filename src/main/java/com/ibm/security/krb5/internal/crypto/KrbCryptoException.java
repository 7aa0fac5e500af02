/*
 * Exception for Kerberos cryptographic failures, built either from a message with arguments or
 * from a message and a flag; both constructors pass the class-wide name field to KrbException.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.security.krb5.KrbException;

public class KrbCryptoException
  extends KrbException
{

    /**
	 * The Serial Version UID
	 */
	private static final long serialVersionUID = 2197903121180605165L;
	private static final String className;

  private static final char[] encodingMatrix = {'\u0056', '\u0059', '\u0069', '\u003F', '\u0060'};

  public KrbCryptoException(String message, Object args[])
  {
    super(className, message, args);
  }

  public KrbCryptoException(String message, boolean flag)
  {
    super(className, message, flag);
  }

  static
  {
    final char[] crypt = "".toCharArray();

    int i = 0;
    // Each character is XORed with the matrix entry at its index modulo five.
    while (i < crypt.length) {
      crypt[i] ^= encodingMatrix[i % encodingMatrix.length];
      i++;
    }

    className = (new String(crypt)).intern();

  }
}
