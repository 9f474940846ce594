/*
 * RSA helpers built on the JCA. Keys arrive as Base64 text and are parsed from X.509 (public) or
 * PKCS#8 (private) encodings, data is encrypted or decrypted in RSA/ECB/PKCS1Padding blocks, and
 * signatures use SHA256withRSA. Ciphertext and signatures come back as URL-safe Base64 without
 * padding, while inputs are decoded by commons-codec, which accepts both the standard and the
 * URL-safe alphabet. The four public encrypt/decrypt methods differ only in key type and direction
 * and delegate to rsaEncrypt or rsaDecrypt, both of which return null on any failure. getEntryData
 * applies public-key encryption with the embedded key.
 */
package com.fenvero.gamebox.ad;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.codec.binary.Base64;

public class RSAUtils {
    /**
     * 加密算法RSA
     */
    private static String ALGORITHM_RSA = "RSA";
    /**
     * 加解密算法/工作模式/填充方式
     */
    private static String CIPHER_RSA = "RSA/ECB/PKCS1Padding";

    /**
     * Plaintext bytes per RSA block. PKCS#1 v1.5 padding takes 11 bytes, so 117 fits a 128-byte
     * modulus, and 128 is the ciphertext block size of that modulus; both limits assume such a
     * key.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final int MAX_DECRYPT_BLOCK = 128;

    public static final String SIGN_ALGORITHMS = "SHA256withRSA";
    /**
     * Base64 X.509 public key used by getEntryData.
     */
    private static String publicKeyStr = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDB5JEywnVPwg06wNHMC/HhZAvHLxikdVyzGBzg0LoEC33rWZ2Mjbb+oW6tlCLyphxXJJ40ackNJKj+91aUJjPXFi9fJv7Fac6HP9W2cxboIMq/cu323LeuFHgVoiNElKrbkKzds41CiUQenrpj8gjjXEvaqsLctZwK0dcIUihEAQIDAQAB";

    /**
     * 公钥加密
     *
     * @param data
     * @param keyStr 公钥（base64+urlsafe编码）
     * @return
     */
    public static String publicEncrypt(String data, String keyStr) {
        return rsaEncrypt(data, keyStr, false);

    }

    /**
     * 私钥加密
     *
     * @param data
     * @param keyStr 私钥（base64+urlsafe编码）
     * @return
     */
    public static String privateEncrypt(String data, String keyStr) {
        return rsaEncrypt(data, keyStr, true);
    }

    /**
     * 公钥解密
     *
     * @param data
     * @param keyStr 公钥（base64+urlsafe编码）
     * @return
     */
    public static String publicDecrypt(String data, String keyStr) {
        return rsaDecrypt(data, keyStr, false);
    }

    /**
     * 私钥解密
     *
     * @param data
     * @param keyStr 私钥（base64+urlsafe编码）
     * @return
     */
    public static String privateDecrypt(String data, String keyStr) {
        return rsaDecrypt(data, keyStr, true);

    }

    /**
     * rsa加密
     *
     * @param data
     * @param keyStr
     * @param ispriKey 是否是私钥
     * @return
     */
    protected static String rsaEncrypt(String data, String keyStr, boolean ispriKey) {
        // Splits the plaintext's default-charset bytes into chunks of at most 117, encrypts each
        // chunk with its own doFinal and joins the ciphertext blocks; for example, 300 bytes
        // become chunks of 117, 117 and 66, giving three blocks. An empty string skips the loop
        // and yields an empty string. Any exception is printed and null is returned.
        try {
            Key key = ispriKey ? loadPrivateKey(keyStr) : loadPublicKey(keyStr);

            byte[] datas = data.getBytes();
            int inputLen = datas.length;
            int offSet = 0;
            byte[] cache;
            byte[] bytes = new byte[0];
            Cipher cipher = Cipher.getInstance(CIPHER_RSA);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            while (inputLen - offSet > 0) {

                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(ArrayUtils.subarray(datas, offSet, offSet + MAX_ENCRYPT_BLOCK));
                } else {
                    cache = cipher.doFinal(ArrayUtils.subarray(datas, offSet, inputLen));
                }
                bytes = ArrayUtils.addAll(bytes, cache);
                // Advances by the full block size. On the last chunk this passes inputLen, which
                // ends the loop.
                offSet += MAX_ENCRYPT_BLOCK;
            }

            return Base64.encodeBase64URLSafeString(bytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * rsa解密
     *
     * @param data
     * @param keyStr
     * @param ispriKey 是否是私钥
     * @return
     */
    protected static String rsaDecrypt(String data, String keyStr, boolean ispriKey) {
        // Decodes the Base64 input, decrypts it in 128-byte ciphertext blocks with one doFinal
        // each, and joins the plaintexts into a default-charset string. Each block produced by
        // rsaEncrypt is 128 bytes, so the input splits on block boundaries. Any exception, such as
        // a malformed block, is printed and gives null.
        try {
            Key key = ispriKey ? loadPrivateKey(keyStr) : loadPublicKey(keyStr);
            byte[] datas = Base64.decodeBase64(data);
            Cipher cipher = Cipher.getInstance(CIPHER_RSA);
            cipher.init(Cipher.DECRYPT_MODE, key);
            int inputLen = datas.length;
            int offSet = 0;
            byte[] cache;
            byte[] bytes = new byte[0];
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(ArrayUtils.subarray(datas, offSet, offSet + MAX_DECRYPT_BLOCK));
                } else {
                    cache = cipher.doFinal(ArrayUtils.subarray(datas, offSet, inputLen));
                }
                bytes = ArrayUtils.addAll(bytes, cache);
                offSet += MAX_DECRYPT_BLOCK;
            }
            return new String(bytes);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 数字签名
     *
     * @param data       待签名的明文数据
     * @param privateKey base64+urlsafe编码后的私钥
     * @return String 签名后的密文数据
     */
    public static String rsaSign(String data, String privateKey) {
        // Signs the data's default-charset bytes with SHA256withRSA and returns the signature as
        // URL-safe Base64. On failure it prints the stack trace and returns null.
        try {
            // 初始化签名对象
            Signature sig = Signature.getInstance(SIGN_ALGORITHMS);
            // 取出私钥
            PrivateKey priKey = loadPrivateKey(privateKey);
            // 初始化 签名对象
            sig.initSign(priKey);
            // 加入需要签名的数据
            sig.update(data.getBytes());
            // 取得签名结果
            byte[] signed = sig.sign();
            return Base64.encodeBase64URLSafeString(signed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 数字签名验证
     *
     * @param data      待校验的明文数据
     * @param sign      签名后的密文数据
     * @param publicKey base64+urlsafe编码后的公钥
     * @return boolean 签名是否有效
     */
    public static boolean verifySign(String data, String sign, String publicKey) throws Exception {
        // Only algorithm, key and signature errors are rewrapped with a message. Key-parsing
        // errors from loadPublicKey, such as InvalidKeySpecException, propagate unchanged. A
        // mismatch that the signature check reports as false is returned as false, not thrown.
        try {
            // / 初始化一个验证对象
            Signature sig = Signature.getInstance(SIGN_ALGORITHMS);
            // / 取出公钥
            PublicKey pubKey = loadPublicKey(publicKey);

            // / 初始化 验证类
            sig.initVerify(pubKey);

            // / 加入 要校验的数据
            sig.update(data.getBytes());

            // / 校验数据
            return sig.verify(Base64.decodeBase64(sign));
        } catch (NoSuchAlgorithmException e) {
            throw new Exception(String.format("验证数字签名时没有[%s]此类算法",SIGN_ALGORITHMS));
        } catch (InvalidKeyException e) {
            throw new Exception("验证数字签名时公钥无效");
        } catch (SignatureException e) {
            throw new Exception("验证数字签名时出现异常");
        }
    }

    /**
     * Parses a Base64 X.509 SubjectPublicKeyInfo encoding. Key bytes that do not match that
     * encoding make KeyFactory throw InvalidKeySpecException.
     */
    public static PublicKey loadPublicKey(String pubKeyStr) throws Exception {
        byte[] decoded = Base64.decodeBase64(pubKeyStr);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
        return publicKey;
    }

    /**
     * Same as loadPublicKey but for private keys, which must be PKCS#8 encoded.
     */
    public static PrivateKey loadPrivateKey(String priKeyStr) throws Exception {
        byte[] decoded = Base64.decodeBase64(priKeyStr);
        PKCS8EncodedKeySpec pkcs8KeySpec = new PKCS8EncodedKeySpec(decoded);
        KeyFactory keyFactory = KeyFactory.getInstance(ALGORITHM_RSA);
        PrivateKey privateKey = keyFactory.generatePrivate(pkcs8KeySpec);
        return privateKey;
    }

    /**
     * 加密转换函数
     *
     * @param srcStr base64
     * @return urlsafe base64
     */
    public static String urlsafe_encode(String srcStr) {
        // Turns standard Base64 into the URL-safe form: + becomes -, / becomes _, and padding and
        // line breaks are dropped; for example, "ab+/cQ==" becomes "ab-_cQ".
        String afterStr = srcStr;
        afterStr = afterStr.replaceAll("\\+", "-");
        afterStr = afterStr.replaceAll("/", "_");
        afterStr = afterStr.replaceAll("=", "");
        afterStr = afterStr.replaceAll("(\r\n|\r|\n|\n\r)", "");
        return afterStr;
    }

    /**
     * 解密转换函数
     *
     * @param srcStr urlsafe base64
     * @return base64
     */
    public static String urlsafe_decode(String srcStr) {
        // Reverses the character swap and pads the length to a multiple of 4. EQ.substring(rest)
        // appends 4 - rest '=' signs, so "ab-_cQ" (length 6, rest 2) becomes "ab+/cQ==".
        String afterStr = srcStr;
        afterStr = afterStr.replaceAll("-", "+");
        afterStr = afterStr.replaceAll("_", "/");

        int len = afterStr.length();
        int rest = len % 4;
        String EQ = "====";
        if (rest > 0) {
            String eq_str = EQ.substring(rest);
            afterStr += eq_str;
        }
        return afterStr;
    }

    public static String getEntryData(String strData) {
        // Null or empty input is returned unchanged. Anything else is encrypted with the embedded
        // public key, giving URL-safe Base64, or null on failure.
        if (TextUtils.isEmpty(strData)) {
            return strData;
        }
        return publicEncrypt(strData, publicKeyStr);
    }
}
