/*
 * Shared checks: tokenPattern accepts exactly 43 letters, digits, underscores or hyphens,
 * jobIdPattern accepts 20 to 512 of the same, and failureCodes holds three fixed code strings.
 */
package app.notify;

import java.util.Set;

import kotlin.collections.SetsKt;
import kotlin.text.Regex;

public abstract class LinkConstants {
    public static final Regex tokenPattern = new Regex("^[A-Za-z0-9_-]{43}$");
    public static final Regex jobIdPattern = new Regex("^[A-Za-z0-9_-]{20,512}$");
    public static final Set failureCodes = SetsKt.setOf(new String[]{"confirmation_unavailable", "link_expired", "access_denied"});
}
