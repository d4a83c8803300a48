/*
 * Parcel creator whose result depends on kind: kind 0 returns SavedState.emptyState, and any other
 * kind builds a ParcelState. Both createFromParcel overloads follow the same steps, and the
 * overload without a loader reads with a null loader.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import app.bridge.Log2;

import state.ParcelState;

public final class StateCreator implements android.os.Parcelable.ClassLoaderCreator {
  public final int kind;
  public StateCreator(int kind) { this.kind = kind; }
  public Object createFromParcel(Parcel in, ClassLoader loader) {
    if (kind == 0) {
      Parcelable superState = in.readParcelable(loader);
      // For kind 0 the parcel must hold no parent state, so the Log2 helper is called when one is
      // read; the ternary then yields null instead of emptyState.
      if (superState != null) Log2.throwIllegalState("superState must be null");
      return superState == null ? SavedState.emptyState : null;
    }
    return new ParcelState(in, loader);
  }
  public Object createFromParcel(Parcel in) {
    if (kind == 0) {
      Parcelable superState = in.readParcelable(null);
      if (superState != null) Log2.throwIllegalState("superState must be null");
      return superState == null ? SavedState.emptyState : null;
    }
    return new ParcelState(in, null);
  }
  public Object[] newArray(int size) {
    return kind == 0 ? new SavedState[size] : new ParcelState[size];
  }
}
