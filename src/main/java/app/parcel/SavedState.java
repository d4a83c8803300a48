/*
 * Base for saved view state that wraps a parent Parcelable and writes it first into a parcel. The
 * shared emptyState object stands for no parent state: wrapping turns it into null, and reading a
 * null parent from a parcel turns it back into emptyState.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.bridge.Log2;

public abstract class SavedState implements Parcelable {
  public static final SavedState emptyState = new SavedState() {};
  public static final Creator<SavedState> CREATOR = new StateCreator(0);
  public final Parcelable superState;
  public SavedState(Parcelable superState) {
    if (superState == null) { Log2.throwIllegalArgumentMessage("superState must not be null"); throw null; }
    this.superState = superState == emptyState ? null : superState;
  }
  public SavedState() { superState = null; }
  public SavedState(Parcel in, ClassLoader loader) {
    Parcelable superState = in.readParcelable(loader);
    this.superState = superState == null ? emptyState : superState;
  }
  public final int describeContents() { return 0; }
  public void writeToParcel(Parcel out, int flags) { out.writeParcelable(this.superState, flags); }
}
