/*
 * Final checked exception type that adds no members of its own.
 */
package app.errors;

public final class AppException extends Exception {
}
