package certs;

import com.google.android.gms.internal.mlkit_vision_face_bundled.xf;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Indexes CA certificates by subject name, so finding an issuer is one map lookup on the child's
 * issuer name.
 */
public final class TrustedCaStore implements CertIssuerSource {
  public final LinkedHashMap certsBySubject;

  public TrustedCaStore(X509Certificate... x509CertificateArr) {
      xf.e("caCerts", x509CertificateArr);
      LinkedHashMap linkedHashMap = new LinkedHashMap();
      for (X509Certificate x509Certificate : x509CertificateArr) {
          X500Principal subjectPrincipal = x509Certificate.getSubjectX500Principal();
          xf.d("caCert.subjectX500Principal", subjectPrincipal);
          // Several CAs may share one subject name, so each name maps to an insertion-ordered set;
          // adding the same certificate twice keeps one entry.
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

  @Override // certs.CertIssuerSource
  public X509Certificate findIssuer(X509Certificate cert) {
      // Null when no CA has this subject name; the method then returns null.
      Set set = (Set) this.certsBySubject.get(cert.getIssuerX500Principal());
      X509Certificate x509Certificate = null;
      if (set != null) {
          Iterator it = set.iterator();
          while (true) {
              if (!it.hasNext()) {
                  break;
              }
              X509Certificate candidate = (X509Certificate) it.next();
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
      return obj == this || ((obj instanceof TrustedCaStore) && xf.a(((TrustedCaStore) obj).certsBySubject, this.certsBySubject));
  }

  @Override
  public int hashCode() {
      return this.certsBySubject.hashCode();
  }
}
