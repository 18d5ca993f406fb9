// Stand-in for the shared library net.zalvirix.shared (not the real one): marker for a form of a database entity.
package net.zalvirix.shared.postgres.form;

public interface DefaultForm {
}
