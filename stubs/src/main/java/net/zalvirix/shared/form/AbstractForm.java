// Stand-in for the shared library net.zalvirix.shared (not the real one): marker for a form with an id of type ID.
package net.zalvirix.shared.form;

public interface AbstractForm<ID> {
}
