/*
 * Holds one detected face in final fields: its id, centre, size, three rotation angles, landmarks,
 * eye-open and smiling probabilities, classifiers and a confidence score. The constructor stores
 * each value as given. writeToParcel writes the values as numbered fields between an opening call,
 * which returns a header position, and a closing call, which takes that position back. Reading a
 * parcel back in is left to CREATOR, as the Parcelable contract requires.
 */
package app.lifecycle;

import android.os.Parcel;
import android.os.Parcelable;
import app.parcel.AbstractSafeParcelable;
import com.google.android.gms.internal.location.o_2;
import com.google.crypto.tink.internal.x_2;

public class FaceDetectorParcel extends AbstractSafeParcelable {

  public static final Parcelable.Creator<FaceDetectorParcel> CREATOR =
      new o_2(5);

  public final int versionCode;
  public final int id;
  public final float centerX;
  public final float centerY;
  public final float width;
  public final float height;
  public final float rotationY;
  public final float rotationZ;
  public final float rotationX;
  public final Landmark[] landmarks;
  public final float leftEyeOpenProbability;
  public final float rightEyeOpenProbability;
  public final float smilingProbability;
  public final Classifier[] classifiers;
  public final float confidence;

  public FaceDetectorParcel(
      int versionCode,
      int id,
      float centerX,
      float centerY,
      float width,
      float height,
      float rotationY,
      float rotationZ,
      float rotationX,
      Landmark[] landmarks,
      float leftEyeOpenProbability,
      float rightEyeOpenProbability,
      float smilingProbability,
      Classifier[] classifiers,
      float confidence) {
    this.versionCode = versionCode;
    this.id = id;
    this.centerX = centerX;
    this.centerY = centerY;
    this.width = width;
    this.height = height;
    this.rotationY = rotationY;
    this.rotationZ = rotationZ;
    this.rotationX = rotationX;
    // Both arrays are kept by reference rather than copied, so later changes to the caller's
    // arrays show through this object.
    this.landmarks = landmarks;
    this.leftEyeOpenProbability = leftEyeOpenProbability;
    this.rightEyeOpenProbability = rightEyeOpenProbability;
    this.smilingProbability = smilingProbability;
    this.classifiers = classifiers;
    this.confidence = confidence;
  }

  @Override
  public final void writeToParcel(Parcel dest, int flags) {
    // Every field write must stay between this call and the closing call at the end, which
    // receives the position returned here.
    int headerPosition = x_2.F(dest, 20293);
    x_2.z(dest, 1, this.versionCode);
    x_2.z(dest, 2, this.id);
    x_2.x(dest, 3, this.centerX);
    x_2.x(dest, 4, this.centerY);
    x_2.x(dest, 5, this.width);
    x_2.x(dest, 6, this.height);
    x_2.x(dest, 7, this.rotationY);
    x_2.x(dest, 8, this.rotationZ);
    x_2.D(dest, 9, this.landmarks, flags);
    x_2.x(dest, 10, this.leftEyeOpenProbability);
    x_2.x(dest, 11, this.rightEyeOpenProbability);
    x_2.x(dest, 12, this.smilingProbability);
    x_2.D(dest, 13, this.classifiers, flags);
    // rotationX goes out as field 14, after the classifiers, not beside the other two rotations.
    // Each value keeps its own number from 1 to 15, and a reader matching on those numbers depends
    // on them staying fixed.
    x_2.x(dest, 14, this.rotationX);
    x_2.x(dest, 15, this.confidence);
    x_2.I(dest, headerPosition);
  }
}
