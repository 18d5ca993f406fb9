// Stand-in for the shared library net.zalvirix.shared (not the real one): a search request: filters (ANDed), page and page size.
package net.zalvirix.shared.controller.items.magic;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import net.zalvirix.shared.repository.AbstractDataFilter;

@Data
public class MagicRequest {
    private List<AbstractDataFilter> cases = new ArrayList<>();
    private Integer page;
    private Integer limit;
}
