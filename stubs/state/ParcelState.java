// Stand-in for a library view's saved state, read back from a parcel (StateCreator's other kinds).
package state;

import android.os.Parcel;

import app.parcel.SavedState;

public class ParcelState extends SavedState {
    public ParcelState(Parcel in, ClassLoader loader) {
        super(in, loader);
    }
}
