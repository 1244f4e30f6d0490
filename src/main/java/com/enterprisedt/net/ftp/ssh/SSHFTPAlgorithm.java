/*
 * Defines a closed set of SSH algorithm constants, each pairing a code string with one of five
 * type numbers, and adds every constant to one shared static table keyed by code. Static
 * initialisers run in textual order, so each constant is constructed just before the block that
 * follows it registers it. Lookup by code, the full listing and the listing filtered by type all
 * read that single table. The constructor is private, so the table can only ever hold the
 * constants declared here.
 */
package com.enterprisedt.net.ftp.ssh;

import com.enterprisedt.net.j2ssh.transport.kex.DhGroup14Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroup1Sha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha1;
import com.enterprisedt.net.j2ssh.transport.kex.DhGroupExchangeSha256;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 *
 * Provides a type safe enumeration of algorithms for use by the SSHFTPClient.
 *
 *
 */
public class SSHFTPAlgorithm {

    /**
     * Doubles as the registry key, so codes must be distinct; a second put with the same code
     * would replace the earlier constant in the table.
     */
    private String code;
    /**
     * Always one of CIPHER through MAC (0 to 4); toString and getAlgorithms(int) both depend on
     * that range.
     */
    private int type;

    /**
     * Must stay above the constants, because static initialisers run top to bottom; placed below
     * them, it would still be null when the first put runs and class loading would fail.
     */
    private static Hashtable registry = new Hashtable();

    /**
     * Cipher algorithm.
     */
    public final static int CIPHER = 0;

    /**
     * Compression algorithm.
     */
    public final static int COMPRESSION = 1;

    /**
     * Key-exchange algorithm.
     */
    public final static int KEY_EXCHANGE = 2;

    /**
     * Key-pair algorithm.
     */
    public final static int KEY_PAIR = 3;

    /**
     * Message Authentication Code algorithm.
     */
    public final static int MAC = 4;

    public final static SSHFTPAlgorithm CIPHER_3DES_CBC =
        new SSHFTPAlgorithm("3des-cbc", CIPHER);
    static {
        // Every constant is paired with a block like this; a constant declared without one would
        // never be returned by getAlgorithm or either getAlgorithms.
        registry.put(CIPHER_3DES_CBC.getCode(), CIPHER_3DES_CBC);
    }

    public final static SSHFTPAlgorithm CIPHER_BLOWFISH_CBC =
        new SSHFTPAlgorithm("blowfish-cbc", CIPHER);
    static {
        registry.put(CIPHER_BLOWFISH_CBC.getCode(), CIPHER_BLOWFISH_CBC);
    }


    public final static SSHFTPAlgorithm CIPHER_AES128_CBC =
            new SSHFTPAlgorithm("aes128-cbc", CIPHER);
    static {
        registry.put(CIPHER_AES128_CBC.getCode(), CIPHER_AES128_CBC);
    }
    public final static SSHFTPAlgorithm CIPHER_AES192_CBC =
            new SSHFTPAlgorithm("aes192-cbc", CIPHER);
    static {
        registry.put(CIPHER_AES192_CBC.getCode(), CIPHER_AES192_CBC);
    }
    public final static SSHFTPAlgorithm CIPHER_AES256_CBC =
            new SSHFTPAlgorithm("aes256-cbc", CIPHER);
    static {
        registry.put(CIPHER_AES256_CBC.getCode(), CIPHER_AES256_CBC);
    }


    public final static SSHFTPAlgorithm CIPHER_AES128_CTR =
            new SSHFTPAlgorithm("aes128-ctr", CIPHER);
    static {
        registry.put(CIPHER_AES128_CTR.getCode(), CIPHER_AES128_CTR);
    }
    public final static SSHFTPAlgorithm CIPHER_AES192_CTR =
            new SSHFTPAlgorithm("aes192-ctr", CIPHER);
    static {
        registry.put(CIPHER_AES192_CTR.getCode(), CIPHER_AES192_CTR);
    }
    public final static SSHFTPAlgorithm CIPHER_AES256_CTR =
            new SSHFTPAlgorithm("aes256-ctr", CIPHER);
    static {
        registry.put(CIPHER_AES256_CTR.getCode(), CIPHER_AES256_CTR);
    }

    public final static SSHFTPAlgorithm CIPHER_ARCFOUR =
            new SSHFTPAlgorithm("arcfour", CIPHER);
    static {
        registry.put(CIPHER_ARCFOUR.getCode(), CIPHER_ARCFOUR);
    }

    public final static SSHFTPAlgorithm COMPRESSION_NONE =
        new SSHFTPAlgorithm("none", COMPRESSION);
    static {
        registry.put(COMPRESSION_NONE.getCode(), COMPRESSION_NONE);
    }

    public final static SSHFTPAlgorithm COMPRESSION_ZLIB =
       new SSHFTPAlgorithm("zlib", COMPRESSION);
    static {
       registry.put(COMPRESSION_ZLIB.getCode(), COMPRESSION_ZLIB);
    }

    public final static SSHFTPAlgorithm COMPRESSION_ZLIB_DELAYED =
            new SSHFTPAlgorithm("zlib@openssh.com", COMPRESSION);
    static {
        registry.put(COMPRESSION_ZLIB_DELAYED.getCode(), COMPRESSION_ZLIB_DELAYED);
    }

    /**
     * Key-exchange codes are read from each kex class's KEY_EXCHANGE_NAME constant instead of
     * being written as literals like the other codes.
     */
    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1 =
            new SSHFTPAlgorithm(DhGroup1Sha1.KEY_EXCHANGE_NAME, KEY_EXCHANGE);
    static {
        registry.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1.getCode(),
                                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP1_SHA1);
    }

    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA1 =
            new SSHFTPAlgorithm(DhGroup14Sha1.KEY_EXCHANGE_NAME, KEY_EXCHANGE);
    static {
        registry.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA1.getCode(),
                                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP14_SHA1);
    }

    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1 =
            new SSHFTPAlgorithm(DhGroupExchangeSha1.KEY_EXCHANGE_NAME, KEY_EXCHANGE);
    static {
        registry.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA1);
    }

    public final static SSHFTPAlgorithm KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256 =
            new SSHFTPAlgorithm(DhGroupExchangeSha256.KEY_EXCHANGE_NAME, KEY_EXCHANGE);
    static {
        registry.put(KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256.getCode(),
                KEY_EXCHANGE_DIFFIE_HELLMAN_GROUP_EXCHANGE_SHA256);
    }

    public final static SSHFTPAlgorithm KEY_RSA =
        new SSHFTPAlgorithm("ssh-rsa", KEY_PAIR);
    static {
        registry.put(KEY_RSA.getCode(), KEY_RSA);
    }

    public final static SSHFTPAlgorithm KEY_DSA =
        new SSHFTPAlgorithm("ssh-dss", KEY_PAIR);
    static {
        registry.put(KEY_DSA.getCode(), KEY_DSA);
    }

    public final static SSHFTPAlgorithm MAC_MD5_96 =
        new SSHFTPAlgorithm("hmac-md5-96", MAC);
    static {
        registry.put(MAC_MD5_96.getCode(), MAC_MD5_96);
    }

    public final static SSHFTPAlgorithm MAC_MD5 =
        new SSHFTPAlgorithm("hmac-md5", MAC);
    static {
        registry.put(MAC_MD5.getCode(), MAC_MD5);
    }

    public final static SSHFTPAlgorithm MAC_SHA1_96 =
        new SSHFTPAlgorithm("hmac-sha1-96", MAC);
    static {
        registry.put(MAC_SHA1_96.getCode(), MAC_SHA1_96);
    }

    public final static SSHFTPAlgorithm MAC_SHA1 =
        new SSHFTPAlgorithm("hmac-sha1", MAC);
    static {
        registry.put(MAC_SHA1.getCode(), MAC_SHA1);
    }

    public final static SSHFTPAlgorithm MAC_SHA2_256 =
            new SSHFTPAlgorithm("hmac-sha2-256", MAC);
    static {
        registry.put(MAC_SHA2_256.getCode(), MAC_SHA2_256);
    }

    public final static SSHFTPAlgorithm MAC_SHA2_512 =
            new SSHFTPAlgorithm("hmac-sha2-512", MAC);
    static {
        registry.put(MAC_SHA2_512.getCode(), MAC_SHA2_512);
    }


    /**
     * Get the algorithm specified by the code
     * @param code The algorithm code
     * @return SSHFTPAlgorithm
     */
    public static SSHFTPAlgorithm getAlgorithm(String code) {
        // Exact, case-sensitive Hashtable lookup: an unknown code such as "AES128-CBC" returns
        // null rather than throwing. A null code throws NullPointerException, because Hashtable
        // rejects null keys.
        return (SSHFTPAlgorithm) registry.get(code);
    }

    /**
     * Get all algorithms defined
     *
     * @return the available algorithms
     */
    public static SSHFTPAlgorithm[] getAlgorithms() {
        // The array is sized from the table and then filled by toArray. Hashtable gives no defined
        // order, so the result need not follow declaration order.
        SSHFTPAlgorithm[] algs = new SSHFTPAlgorithm[registry.size()];
        registry.values().toArray(algs);

        return algs;
    }

    /**
     * Get all algorithms of the specified type defined
     *
     * @return the available algorithms
     */
    public static SSHFTPAlgorithm[] getAlgorithms(int type)
            throws SSHFTPException {
        // CIPHER and MAC are the lowest and highest type numbers, so this accepts 0 to 4; for
        // example, 5 or -1 throws before the table is scanned.
        if(type < CIPHER || type > MAC)
            throw new SSHFTPException("No such algorithm type " + type);

        List algs = new ArrayList();

        SSHFTPAlgorithm algorithm;
        // Linear scan of every registered constant, keeping those whose type matches; for MAC (4)
        // this yields the six hmac entries.
        for(Iterator iter = registry.values().iterator(); iter.hasNext();) {
            algorithm = (SSHFTPAlgorithm) iter.next();
            if(algorithm.getType() == type)
                algs.add(algorithm);
        }
        // Copies into a typed array; a type with no registered constants would give a zero-length
        // array, not null.
        SSHFTPAlgorithm[] result = new SSHFTPAlgorithm[algs.size()];
        algs.toArray(result);

        return result;
    }

    /**
     * Private, so the constants above are the only instances and two references to the same
     * algorithm are always the same object.
     */
    private SSHFTPAlgorithm(String code, int type) {
        this.code = code;
        this.type = type;
    }

    /**
     * Get the algorithm code.
     * @return String
     */
    public String getCode() {
        return code;
    }


    /**
     * Get the algorithm type (i.e. cipher, compression etc.).
     * @return int
     */
    public int getType() {
        return type;
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString() {
        String type_name;
        // The constructor only receives the five declared type numbers, so in practice one of
        // these cases always applies and the InternalError default is a guard for any other value.
        switch(type) {
            case CIPHER:
                type_name = "Cipher algorithm";
                break;
            case COMPRESSION:
                type_name = "Compression algorithm";
                break;
            case KEY_EXCHANGE:
                type_name = "Key-exchange algorithm";
                break;
            case KEY_PAIR:
                type_name = "Key-pair algorithm";
                break;
            case MAC:
                type_name = "MAC algorithm";
                break;
            default:
                throw new InternalError(
                    "Internal inconsistency - SSHFTPAlgorithm.toString()");

        }
        // For example, MAC_SHA1 gives "MAC algorithm hmac-sha1" and COMPRESSION_ZLIB gives
        // "Compression algorithm zlib".
        return type_name + " " + code;
    }


}
