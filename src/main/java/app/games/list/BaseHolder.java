/*
 * Empty, non-final class with no members of its own.
 */
package app.games.list;

public class BaseHolder {
}
