/*
 * Declares an empty class with no fields, constructors or methods.
 */
package app.session;

public class UnusedPlaceholder {
}
