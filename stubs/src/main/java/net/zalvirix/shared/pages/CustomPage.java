// Stand-in for the shared library net.zalvirix.shared (not the real one): a page of results in JSON-friendly form.
package net.zalvirix.shared.pages;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CustomPage<T> {
    private int totalPages;
    private int totalElements;
    private int number;
    private int size;
    private int numberOfElements;
    private boolean hasPreviousPage;
    private boolean hasNextPage;
    private boolean hasContent;
    private List<T> content = new ArrayList<>();
}
