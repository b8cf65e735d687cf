/*
 * Indexes trusted CA certificates by subject name so that the issuer of a given certificate can be
 * found among them. The constructor groups the certificates into insertion-ordered sets keyed by
 * subject principal. findByIssuerAndSignature looks up the set stored under the certificate's
 * issuer principal and returns the first member whose public key verifies the certificate's
 * signature. The one map built at construction also drives equals and hashCode.
 */
package certs;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.internal.tls.TrustRootIndex;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

public final class TrustedCaStore implements TrustRootIndex {
  /**
   * Each X500Principal subject maps to a LinkedHashSet of the CAs with that subject, so repeated
   * certificates collapse and CAs sharing a subject keep their input order.
   */
  public final LinkedHashMap certsBySubject;

  public TrustedCaStore(X509Certificate... x509CertificateArr) {
      Intrinsics.checkNotNullParameter(x509CertificateArr, "caCerts");
      LinkedHashMap linkedHashMap = new LinkedHashMap();
      for (X509Certificate x509Certificate : x509CertificateArr) {
          X500Principal subjectPrincipal = x509Certificate.getSubjectX500Principal();
          Intrinsics.checkNotNullExpressionValue(subjectPrincipal, "caCert.subjectX500Principal");
          // The first certificate with a given subject creates and stores an empty set, and later
          // ones reuse it; for example, two CAs both named CN=A end up in one entry holding both.
          LinkedHashSet existingSet = (LinkedHashSet) linkedHashMap.get(subjectPrincipal);
          LinkedHashSet subjectCerts = existingSet;
          if (existingSet == null) {
              LinkedHashSet newSet = new LinkedHashSet();
              linkedHashMap.put(subjectPrincipal, newSet);
              subjectCerts = newSet;
          }
          subjectCerts.add(x509Certificate);
      }
      this.certsBySubject = linkedHashMap;
  }

  @Override // okhttp3.internal.tls.TrustRootIndex
  public X509Certificate findByIssuerAndSignature(X509Certificate cert) {
      // A missing entry means no trusted CA has a subject equal to this issuer, and the method
      // returns null.
      Set set = (Set) this.certsBySubject.get(cert.getIssuerX500Principal());
      X509Certificate x509Certificate = null;
      if (set != null) {
          Iterator it = set.iterator();
          while (true) {
              if (!it.hasNext()) {
                  break;
              }
              X509Certificate candidate = (X509Certificate) it.next();
              // A verification failure of any kind moves on to the next candidate, so the result
              // stays null if every candidate fails.
              try {
                  // The first CA whose key verifies the signature is the issuer
                  cert.verify(candidate.getPublicKey());
                  x509Certificate = candidate;
                  break;
              } catch (Exception unused) {
              }
          }
      }
      return x509Certificate;
  }

  @Override
  public boolean equals(Object obj) {
      // Two stores are equal when their subject-to-certificate maps are equal, whichever order the
      // certificates were passed in.
      return obj == this || ((obj instanceof TrustedCaStore) && Intrinsics.areEqual(((TrustedCaStore) obj).certsBySubject, this.certsBySubject));
  }

  @Override
  public int hashCode() {
      return this.certsBySubject.hashCode();
  }
}
