/*
 * Accepts a purchase only when the service is bound, the package is the expected one, at least one
 * requested product is owned, and the RSA signature verifies.
 */
package cn.welbevo.naturesleep;

import java.util.Collection;
import java.util.Collections;

final class PurchaseEligibility {
    static boolean verify(boolean bound, String pkg, String expectedPkg, Collection<String> requested,
                          Collection<String> owned, String key, String signed, String signature) {
        return bound && pkg.equals(expectedPkg) && !Collections.disjoint(requested, owned) &&
                PurchaseSignature.verify(key, signed, signature);
    }
}
