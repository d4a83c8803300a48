/*
 * Immutable value holding a login callback's code, state and error plus a loginOnly flag, with
 * value equality, matching hashing and a readable toString.
 */
package app.notify;

import kotlin.jvm.internal.Intrinsics;

public final class LoginCallback {
    public final String code;
    public final String state;
    public final String error;
    public final boolean loginOnly;

    /**
     * Each set bit in mask discards an argument: bit 1 nulls code, 2 nulls state, 4 nulls error,
     * and 8 makes loginOnly false. Example: mask 5 keeps only state and leaves loginOnly true.
     */
    public LoginCallback(String code, String state, String error, int mask) {
        String resolvedCode = (mask & 1) != 0 ? null : code;
        String resolvedState = (mask & 2) != 0 ? null : state;
        String resolvedError = (mask & 4) != 0 ? null : error;
        boolean resolvedLoginOnly = (mask & 8) == 0;
        this.code = resolvedCode;
        this.state = resolvedState;
        this.error = resolvedError;
        this.loginOnly = resolvedLoginOnly;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof LoginCallback)) return false;
        LoginCallback callback = (LoginCallback) obj;
        if (!Intrinsics.areEqual(this.code, callback.code)) return false;
        if (!Intrinsics.areEqual(this.state, callback.state)) return false;
        if (!Intrinsics.areEqual(this.error, callback.error)) return false;
        return this.loginOnly == callback.loginOnly;
    }

    @Override
    public int hashCode() {
        // Fields are combined in declaration order with the usual 31 multiplier, so equal objects
        // give equal hashes.
        int h1 = (this.code == null ? 0 : this.code.hashCode()) * 31;
        int h2 = ((h1 + (this.state == null ? 0 : this.state.hashCode())) * 31);
        int h3 = (h2 + (this.error == null ? 0 : this.error.hashCode())) * 31;
        return h3 + Boolean.hashCode(this.loginOnly);
    }

    @Override
    public String toString() {
        return "Callback(code=" + this.code + ", state=" + this.state + ", error=" + this.error + ", loginOnly=" + this.loginOnly + ")";
    }
}
