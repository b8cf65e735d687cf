/*
 * Interface constants hold BouncyCastle ASN.1 identifiers built from dotted strings, and they
 * initialize in declaration order when the interface is first initialized.
 */
package app.oids;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface OidRegistry {
    ASN1ObjectIdentifier OID_BASE = new ASN1ObjectIdentifier("1.2.410.200004.1.4");
    /**
     * Initialized through a helper, so the identifiers created inside it are also constructed
     * during interface initialization.
     */
    ASN1ObjectIdentifier OID_SIGNING = createSigningOid();
    /**
     * Always true, so its value only shows that createExtraOids ran.
     */
    boolean EXTRA_CREATED = createExtraOids();

    // The intermediate identifiers are created but not kept
    static ASN1ObjectIdentifier createSigningOid() {
        new ASN1ObjectIdentifier("1.2.410.200004.1.7");
        new ASN1ObjectIdentifier("1.2.410.200004.1.15");
        return new ASN1ObjectIdentifier("1.2.410.200004.7.1.1.1");
    }

    static boolean createExtraOids() {
        new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.0.24");
        return true;
    }
}
