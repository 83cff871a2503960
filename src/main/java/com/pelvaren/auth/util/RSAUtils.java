/*
 * Decrypts passwords that a client encrypted with the matching RSA public key. The private key is
 * held as a Base64 constant and rebuilt from it on every call, so nothing is kept between calls.
 * The only entry point takes Base64 ciphertext and returns the UTF-8 plaintext, and it passes
 * every parsing or cryptographic failure to the caller as an exception.
 */
package com.pelvaren.auth.util;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 工具类：前端用公钥加密密码，服务端用私钥解密
 */
public class RSAUtils {

    /** 私钥（PKCS8，Base64），公钥见 README */
    private static final String PRIVATE_KEY = "MIIEvPGPICJHXrwnvlfS9h7KMDCQCJECUMbaiqKkKfFNQoHETPPhLI+5ufEVm6DNMc6WCIUyaZ1NnRlBh7OHhr0laj19kY+uCoEn"
            + "Mq2tUtcAkcGxJlfJhtSBUqJcKAfvpFCfxkkVjXhIryELSnVvpuB8xA7WbRHcbc8DJwMH8Dn4T7EryyBKvqBgef7P8nSG4mcJNZ0E"
            + "+QLFsNsL+N6kPFPmkijx/XI4R53lnAGwOQ7m1O37uhp9JjBekhNA5ge4hrEYR4317wzXukSLIW+awaED9Somk/jvNcEVckhHHaWT"
            + "KVBrZX68snVIoVaBXZjvIzhFT6Zu7OPZQmyg1rLZ9bOf4Ok9ZAw4uUfe+phHOL9jc86dPgoT5FdlZtxNwSGt+yl6ofhrWaVTYZWR"
            + "ggEAB9G71PUYl33EpRWsmc7I+oXeN1onM3P/qdb/9pDkjelzFeraRG9QYjq3yN55xgJ0Lhr/fK3F+Eph6tLzm410rnIPE9DgV9bf"
            + "jioP8hKPfEjvHPmJexjqYgBVRj8d2B0/tccSk7NfgbR9lKyQAjq5MUNbdkIC7tj4bfZWetf5OuWG95UyScS/cr1Pf4Q0POE4fO/8"
            + "HzaibF6K1jLxKfHhQQIXVNwg9X2H+8ZvrsTL0LHPyjhDkVXncBomVXQx+79900FN2qebmS+pKJgPpmV0J7zAUX+9TpgDWrotDwIo"
            + "EDqDALF4KcKGki/MqwmfspGigTbHzQNpCuL2MDMUo+fotYWBgHQ3VZL6bF1uCQoFr0yJbv6k5J4y8SL+FG2rJhV+QjFcqyOZD/QY"
            + "04yXPgSp0d/YBommE9jB57LZoemGGsq2dExNzUfuDixfCIqzHo4Fh4Q4tFghDv8r/46EKUJT3wcWpAV9TdlcNCdgA7hUroIvnbFP"
            + "QYtCsHAMoqp5fhSLOeJWPOKQaTFp5kfm2YzxbHupaGewfJStQ/Jh3jgSXwEqeQOL5k7BdkjkT6L80NC3Jih8qfA3SUgBGvCFHYEG"
            + "vkBSqnUq1D0GOGFOwnHICJ9WBlyntE6UCeK+FIj+OM8GsbjQtyqeezd3QnA3rXj7w01YjrdDRFfldOHQaNE65ktv97xKtv0rWYUI"
            + "gGltjTQzOBYDs0KmdgZl6MKPHE4Lp5oH3JiZ3XxkiYxwIYtX5rhQpGtwwIlrDErOUaQL9Vs2JFcNLkC16YyYgsvwZpGT9nq7mYsq"
            + "bNMMjceBpzUppMCb5sZOwkrE7YudH1BErY9PCrU0hv0mlgpic6SoN85jmkbiAATNX7XmnXB7EpZUXBW6BRps9SqAaH8BT6hBG3hK"
            + "uW5Xd2MaAvwWqOl1sNHn/Z5gnKjH94tf+Sagd+lIvoMmazJBD8i+4tOUiFEtQLbCcrj9I+q9QKUwM0qC6kFApn++vNVECNDST3tH"
            + "dJwzjn4nKyHEfYtEM6ssvKWu/RZarhkQggcWkjB8QDfEUmxRaDATeM9E22kxaRTTKcH0s4cCBc4mo+382p6edoB69Q15t/55jo+N"
            + "adKU/ZkXpHCk3vSebL1qgRAadxfoQq04WOlN1UJFCcQpnUIYUm1gsz6iKq8lYwKBz+LIpIp9CFw2d8eEiLHX23U9VYpazRfQBZYd"
            + "AeqDhcCgwHb/diqSYTTbSIQ=";

    /**
     * 用私钥解密 Base64 编码的密文
     *
     * @param text 密文
     * @return 明文
     */
    public static String priKeyDecryption(String text) throws Exception {
        // The constant is Base64 text of a PKCS#8 structure, so it is decoded to bytes before the
        // key factory parses it; a malformed key surfaces here as an exception.
        PrivateKey privateKey = KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        // The transformation must match the encrypting side; the login test encrypts with this
        // same RSA/ECB/PKCS1Padding string.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // The ciphertext arrives Base64-encoded and is decoded before decryption; invalid Base64
        // throws IllegalArgumentException. The decrypted bytes are read as UTF-8, so the 8 bytes
        // the login test encrypts come back as "admin123".
        return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }
}
