// Stand-in for the shared library net.zalvirix.shared (not the real one): chainable JPA criteria filter.
package net.zalvirix.shared.repository;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Expression;
import jakarta.persistence.criteria.Path;
import jakarta.persistence.criteria.Predicate;
import jakarta.persistence.criteria.Root;

import java.util.Collection;
import java.util.function.BiFunction;

import org.springframework.data.jpa.domain.Specification;

/**
 * Conditions are ANDed; values are bound as parameters. The filter is not bound to an entity
 * type, so one built by one service may be applied to another entity.
 */
public class AbstractDataFilter<T> implements Specification<T> {
    private Specification<T> specification;
    private String joinOn;
    private boolean insensitive;

    public AbstractDataFilter<T> eq(String field, Object value) {
        return add((path, cb) -> value == null ? cb.isNull(path.get(field)) : cb.equal(path.get(field), value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AbstractDataFilter<T> greater(String field, Object value) {
        return add((path, cb) -> cb.greaterThan((Expression<Comparable>) (Expression) path.get(field), (Comparable) value));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public AbstractDataFilter<T> greatEQ(String field, Object value) {
        return add((path, cb) -> cb.greaterThanOrEqualTo((Expression<Comparable>) (Expression) path.get(field), (Comparable) value));
    }

    public AbstractDataFilter<T> contains(String field, String value) {
        return add((path, cb) -> insensitive
                ? cb.like(cb.lower(path.get(field)), "%" + value.toLowerCase() + "%")
                : cb.like(path.get(field), "%" + value + "%"));
    }

    public AbstractDataFilter<T> iN(String field, Collection<?> values) {
        return add((path, cb) -> values.isEmpty() ? cb.disjunction() : path.get(field).in(values));
    }

    public AbstractDataFilter<T> isNull(String field) {
        return add((path, cb) -> cb.isNull(path.get(field)));
    }

    public AbstractDataFilter<T> id(Long id) {
        return eq("id", id);
    }

    @Override
    public AbstractDataFilter<T> and(Specification<T> other) {
        specification = Specification.where(specification).and(other);
        return this;
    }

    @Override
    public AbstractDataFilter<T> or(Specification<T> other) {
        if (specification != null)
            specification = specification.or(other);
        return this;
    }

    public AbstractDataFilter<T> setJoinOn(String joinOn) {
        this.joinOn = joinOn;
        return this;
    }

    public AbstractDataFilter<T> setComplex(boolean complex) {
        return this;
    }

    public AbstractDataFilter<T> setInsensitive(boolean insensitive) {
        this.insensitive = insensitive;
        return this;
    }

    @Override
    public Predicate toPredicate(Root<T> root, CriteriaQuery<?> query, CriteriaBuilder cb) {
        return specification == null ? cb.conjunction() : specification.toPredicate(root, query, cb);
    }

    private AbstractDataFilter<T> add(BiFunction<Path<?>, CriteriaBuilder, Predicate> condition) {
        Specification<T> next = (root, query, cb) -> condition.apply(joinOn == null ? root : root.get(joinOn), cb);
        specification = Specification.where(specification).and(next);
        return this;
    }
}
