// Stand-in for the shared library net.zalvirix.shared (not the real one): builds the object (usually an exception) to use when a value is missing.
package net.zalvirix.shared.utils;

@FunctionalInterface
public interface Supplier<T> {
    T onNull(Exception cause);
}
