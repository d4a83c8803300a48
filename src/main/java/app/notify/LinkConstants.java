package app.notify;

import java.util.Set;

import text.TextPattern;
import collections.SetUtils;

public abstract class LinkConstants {
    /**
     * Matches exactly 43 URL-safe base64 characters.
     */
    public static final TextPattern tokenPattern = new TextPattern("^[A-Za-z0-9_-]{43}$");
    /**
     * Job ids are 20 to 512 URL-safe characters long.
     */
    public static final TextPattern jobIdPattern = new TextPattern("^[A-Za-z0-9_-]{20,512}$");
    public static final Set failureCodes = SetUtils.setOf(new String[]{"confirmation_unavailable", "link_expired", "access_denied"});
}
