/*
 * Implements the RC4 stream cipher: the constructor runs the key-scheduling pass that permutes a
 * 256-byte state, and each rc4 call produces keystream bytes and XORs them with the input. The
 * state and the indices x and y persist across calls, so consecutive calls continue one keystream;
 * decrypting earlier output needs a new instance built from the same key.
 */
package com.zalvovan.util;

public class RC4
{
	/** state bytes */
    private byte[] state = new byte[256];
    /** state bytes index x */
    private int x;
    /** state bytes index y */
    private int y;
    

    /**
     * Constructor
     * @param key
     * @throws NullPointerException
     */
    public RC4(String key) throws NullPointerException
    {
        // The key bytes come from the platform default charset.
        this(key.getBytes());
    }

    /**
     * Constructor
     * @param key
     * @throws NullPointerException
     */
    public RC4(byte[] key) throws NullPointerException
    {
        for (int n = 0; n < 256; n++)
            state[n] = (byte) n;

        x = 0;
        y = 0;

        if (key == null)
            throw new NullPointerException();
        int keyLen = key.length;
        // An empty key is rejected too, because i % keyLen would otherwise divide by zero.
        if (keyLen == 0)
            throw new NullPointerException();
        int j = 0;
        for (int i = j = 0; i < 256; i++) 
        {
            // state[i] is added as a signed byte, but the final & 0xFF still keeps j in 0..255
            // with the same result as adding it unsigned.
            j = (j + (key[(i % keyLen)] & 0xFF) + state[i]) & 0xFF;
            byte temp = state[i];
            state[i] = state[j];
            state[j] = temp;
        }
    }

    /**
     * encode string
     * @param input
     * @return
     */
    public byte[] rc4(String input)
    {
        if (input == null) return null;
        byte[] inputBy = input.getBytes();
        return rc4(inputBy);
    }

    /**
     * encode
     * @param inputBy
     * @return
     */
    public byte[] rc4(byte[] inputBy)
    {
        if (inputBy == null) return null;
        int inputSize = inputBy.length;
        byte[] output = new byte[inputSize];

        for (int n = 0; n < inputSize; n++) 
        {
            x = (x + 1) & 0xFF;
            y = (y + (state[x] & 0xFF)) & 0xFF;
            byte tempState = state[x];
            state[x] = state[y];
            state[y] = tempState;
            // The keystream byte sits at the index given by the sum of the two swapped entries mod
            // 256, and it is XORed with the input byte.
            output[n] = (byte) (inputBy[n] ^ 
            		(state[((state[x] & 0xFF) + (state[y] & 0xFF)) & 0xFF]));
        }

        return output;
    }
}
