/*
 * Builds sets of ASN.1 object identifiers for key agreement in a static initializer. Only the GOST
 * R 34.10 identifiers from CryptoPro and TC26 go into the public algorithms set. The MQV
 * single-pass schemes and the standard and cofactor Diffie-Hellman single-pass schemes are
 * collected into two local sets that no field holds.
 */
package crypto;

import java.util.HashSet;

import org.bouncycastle.asn1.cryptopro.CryptoProObjectIdentifiers;
import org.bouncycastle.asn1.sec.SECObjectIdentifiers;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.internal.asn1.rosstandart.RosstandartObjectIdentifiers;

public abstract class AlgorithmSets {
    /**
     * Filled once on class initialization; being public and mutable, it can be changed by any
     * caller afterwards.
     */
    public static final HashSet algorithms;

    static {
        HashSet encodings = new HashSet();
        HashSet otherEncodings = new HashSet();
        algorithms = new HashSet<>();
        // One MQV single-pass scheme per KDF hash, from SHA-1 through SHA-512.
        encodings.add(X9ObjectIdentifiers.mqvSinglePass_sha1kdf_scheme);
        encodings.add(SECObjectIdentifiers.mqvSinglePass_sha224kdf_scheme);
        encodings.add(SECObjectIdentifiers.mqvSinglePass_sha256kdf_scheme);
        encodings.add(SECObjectIdentifiers.mqvSinglePass_sha384kdf_scheme);
        encodings.add(SECObjectIdentifiers.mqvSinglePass_sha512kdf_scheme);
        // Each DH single-pass KDF hash appears twice, once for cofactor DH and once for standard
        // DH.
        otherEncodings.add(X9ObjectIdentifiers.dhSinglePass_cofactorDH_sha1kdf_scheme);
        otherEncodings.add(X9ObjectIdentifiers.dhSinglePass_stdDH_sha1kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_cofactorDH_sha224kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_stdDH_sha224kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_cofactorDH_sha256kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_stdDH_sha256kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_cofactorDH_sha384kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_stdDH_sha384kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_cofactorDH_sha512kdf_scheme);
        otherEncodings.add(SECObjectIdentifiers.dhSinglePass_stdDH_sha512kdf_scheme);
        // Two CryptoPro 2001 identifiers, then four TC26 2012 identifiers covering 256- and
        // 512-bit variants.
        algorithms.add(CryptoProObjectIdentifiers.gostR3410_2001_CryptoPro_ESDH);
        algorithms.add(CryptoProObjectIdentifiers.gostR3410_2001);
        algorithms.add(RosstandartObjectIdentifiers.id_tc26_agreement_gost_3410_12_256);
        algorithms.add(RosstandartObjectIdentifiers.id_tc26_agreement_gost_3410_12_512);
        algorithms.add(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_256);
        algorithms.add(RosstandartObjectIdentifiers.id_tc26_gost_3410_12_512);
    }
}
