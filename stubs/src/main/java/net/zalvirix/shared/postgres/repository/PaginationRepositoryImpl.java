// Stand-in for the shared library net.zalvirix.shared (not the real one): base class of every repository.
package net.zalvirix.shared.postgres.repository;

import jakarta.persistence.EntityManager;

import java.util.Optional;

import net.zalvirix.shared.repository.AbstractDataFilter;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.support.JpaEntityInformation;
import org.springframework.data.jpa.repository.support.SimpleJpaRepository;

public class PaginationRepositoryImpl<T> extends SimpleJpaRepository<T, Long> implements PaginationRepository<T> {

    public PaginationRepositoryImpl(JpaEntityInformation<T, ?> entityInformation, EntityManager entityManager) {
        super(entityInformation, entityManager);
    }

    @SuppressWarnings("unchecked")
    private Specification<T> spec(AbstractDataFilter<?> filter) {
        return (Specification<T>) filter;
    }

    @Override
    public Optional<T> filteredFirst(AbstractDataFilter<?> filter) {
        return filteredFirst(filter, Sort.unsorted());
    }

    @Override
    public Optional<T> filteredFirst(AbstractDataFilter<?> filter, Sort sort) {
        return getQuery(spec(filter), sort).setMaxResults(1).getResultStream().findFirst();
    }

    @Override
    public Optional<T> filteredOne(AbstractDataFilter<?> filter) {
        return findOne(spec(filter));
    }

    @Override
    public Page<T> filteredData(AbstractDataFilter<?> filter) {
        return filteredData(filter, Pageable.unpaged());
    }

    @Override
    public Page<T> filteredData(AbstractDataFilter<?> filter, Pageable pageable) {
        return findAll(spec(filter), pageable);
    }

    @Override
    public long filteredCount(AbstractDataFilter<?> filter) {
        return count(spec(filter));
    }

    @Override
    public boolean exists(AbstractDataFilter<?> filter) {
        return count(spec(filter)) > 0;
    }
}
