/*
 * Checks that a saved view state writes its parent state to a parcel and reads it back, treating
 * the shared empty state as having no parent at all. Each test builds a state, turns it into a
 * rewound parcel with written(), and reads it back through a constructor or a creator. A small
 * subclass stands in for a view's own state class, so the protected constructors can be reached.
 */
package app.parcel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import state.ParcelState;

/** SavedState and its creator, with the test as the view that saves and restores its state. */
@RunWith(RobolectricTestRunner.class)
public class SavedStateTest {
    private final ClassLoader loader = getClass().getClassLoader();

    /**
     * Adds no fields of its own, so any difference after a round trip comes from SavedState alone.
     */
    private static final class ViewState extends SavedState {
        ViewState(Parcelable superState) { super(superState); }

        ViewState(Parcel in, ClassLoader loader) { super(in, loader); }
    }

    private static Parcel written(SavedState state) {
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        // Rewinds to the start so the next reader sees the written bytes; without it, reading
        // would begin past the end of the data.
        parcel.setDataPosition(0);
        return parcel;
    }

    private static Bundle bundle() {
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");
        return bundle;
    }

    @Test
    public void roundTripsWithAndWithoutSuperState() {
        ViewState withSuper = new ViewState(written(new ViewState(bundle())), loader);
        assertEquals("v", ((Bundle) withSuper.superState).getString("k"));

        // Passing emptyState leaves the superState field null, yet reading it back yields the
        // emptyState instance again rather than null.
        ViewState empty = new ViewState(SavedState.emptyState);
        assertNull(empty.superState);
        assertSame(SavedState.emptyState, new ViewState(written(empty), loader).superState);
        // A null parent is refused outright, so emptyState is the way to say there is none.
        assertThrows(IllegalArgumentException.class, () -> new ViewState(null));
    }

    @Test
    public void emptyStateCreatorRejectsNestedState() {
        Parcel empty = written(new ViewState(SavedState.emptyState));
        // A parcel with no parent state makes the plain creator return the shared emptyState.
        assertSame(SavedState.emptyState, SavedState.CREATOR.createFromParcel(empty));
        Parcel nested = written(new ViewState(bundle()));
        // On the class-loader path, a parcel that carries a parent state is refused with
        // IllegalStateException.
        assertThrows(IllegalStateException.class,
                () -> ((Parcelable.ClassLoaderCreator<?>) SavedState.CREATOR).createFromParcel(nested, loader));
        assertTrue(SavedState.CREATOR.newArray(2) instanceof SavedState[]);
    }

    @Test
    public void otherCreatorKindsReadParcelState() {
        StateCreator creator = new StateCreator(1);
        // StateCreator reads the same parcel layout into a ParcelState and keeps the Bundle as its
        // superState.
        Object state = creator.createFromParcel(written(new ViewState(bundle())), loader);
        assertEquals("v", ((Bundle) ((ParcelState) state).superState).getString("k"));
        assertTrue(creator.newArray(1) instanceof ParcelState[]);
    }
}
