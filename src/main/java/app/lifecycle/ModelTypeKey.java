/*
 * Key made of a model type and a version, read from a builder in the constructor. Equality and
 * hashing rest on those two values only, so the key works in hash-based lookups.
 */
package app.lifecycle;

import app.common.Objects;
import com.google.android.gms.internal.location.l_2;
import com.google.android.gms.internal.mlkit_vision_face.zzkf;

import java.util.Arrays;

public class ModelTypeKey {

  public final zzkf modelType;
  public final Integer version;

  public ModelTypeKey(l_2 build) {
    this.modelType = (zzkf) build.h;
    this.version = (Integer) build.H;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }

    if (!(obj instanceof ModelTypeKey)) {
      return false;
    }

    ModelTypeKey other = (ModelTypeKey) obj;

    return Objects.equal(this.modelType, other.modelType)
        && Objects.equal(this.version, other.version)
        && Objects.equal(null, null)
        && Objects.equal(null, null);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, so equal keys share a hash. The two null
    // slots add the same amount to every key.
    return Arrays.hashCode(new Object[] {this.modelType, this.version, null, null});
  }
}
