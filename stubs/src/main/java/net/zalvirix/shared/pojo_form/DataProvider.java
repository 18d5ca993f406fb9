// Stand-in for the shared library net.zalvirix.shared (not the real one): supplies the choices of a form element.
package net.zalvirix.shared.pojo_form;

import java.util.List;

import net.zalvirix.shared.config.WebContext;

public interface DataProvider<T> {
    List<ItemValue<T>> getItems(WebContext.LocalWebContext context);
}
