// Stand-in for the shared library net.zalvirix.shared (not the real one): repository with filter queries.
package net.zalvirix.shared.postgres.repository;

import java.util.Optional;

import net.zalvirix.shared.repository.AbstractDataFilter;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface PaginationRepository<T> extends JpaRepository<T, Long> {
    Optional<T> filteredFirst(AbstractDataFilter<?> filter);

    Optional<T> filteredFirst(AbstractDataFilter<?> filter, Sort sort);

    Optional<T> filteredOne(AbstractDataFilter<?> filter);

    Page<T> filteredData(AbstractDataFilter<?> filter);

    Page<T> filteredData(AbstractDataFilter<?> filter, Pageable pageable);

    long filteredCount(AbstractDataFilter<?> filter);

    boolean exists(AbstractDataFilter<?> filter);
}
