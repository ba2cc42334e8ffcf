/*
 * Checks a SHA1withRSA signature over the UTF-8 bytes of the signed text, using a Base64-encoded
 * X.509 public key. Bad Base64, a malformed key or any other exception gives false instead of
 * throwing.
 */
package cn.welbevo.naturesleep;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class PurchaseSignature {
    static boolean verify(String key, String signed, String signature) {
        try {
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(signed.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.getDecoder().decode(signature));
        } catch (Exception e) { return false; }
    }
}
