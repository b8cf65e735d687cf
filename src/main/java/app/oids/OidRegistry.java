package app.oids;

import asn1.ObjectId;

public interface OidRegistry {
    ObjectId OID_BASE = new ObjectId("1.2.410.200004.1.4");
    ObjectId OID_SIGNING = createSigningOid();
    /**
     * Always true; it exists so createExtraOids runs during interface initialisation.
     */
    boolean EXTRA_CREATED = createExtraOids();

    // The intermediate identifiers are created but not kept
    static ObjectId createSigningOid() {
        new ObjectId("1.2.410.200004.1.7");
        new ObjectId("1.2.410.200004.1.15");
        return new ObjectId("1.2.410.200004.7.1.1.1");
    }

    static boolean createExtraOids() {
        new ObjectId("1.2.840.113549.1.9.16.0.24");
        return true;
    }
}
