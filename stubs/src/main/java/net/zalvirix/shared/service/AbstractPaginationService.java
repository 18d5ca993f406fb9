// Stand-in for the shared library net.zalvirix.shared (not the real one): CRUD service over a PaginationRepository with add/edit/delete hooks.
package net.zalvirix.shared.service;

import java.io.Serializable;
import java.util.Optional;

import net.zalvirix.shared.annotations.DataRetrieverDescription;
import net.zalvirix.shared.annotations.DeleteStrategy;
import net.zalvirix.shared.config.WebContext;
import net.zalvirix.shared.controller.items.magic.MagicRequest;
import net.zalvirix.shared.exceptions.ItemNotFoundException;
import net.zalvirix.shared.postgres.model.BaseEntity;
import net.zalvirix.shared.postgres.repository.PaginationRepository;
import net.zalvirix.shared.repository.AbstractDataFilter;
import net.zalvirix.shared.utils.ApplicationContext;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Pageable;

public class AbstractPaginationService<T, ID extends Serializable> extends ApplicationContext {
    /**
     * Delete strategy that marks rows deleted instead of removing them.
     */
    public static final int MARK_DELETED = 2;

    public AbstractPaginationService(WebContext context) {
        super(context);
    }

    public DataRetrieverDescription getDescription() {
        return AnnotationUtils.findAnnotation(getClass(), DataRetrieverDescription.class);
    }

    @SuppressWarnings("unchecked")
    public PaginationRepository<T> getRepository() {
        return (PaginationRepository<T>) getBean(getDescription().repo());
    }

    public AbstractDataFilter<T> getFilterImpl() {
        return new AbstractDataFilter<>();
    }

    public AbstractDataFilter<T> getNotDeletedQuery() {
        return getFilterImpl().isNull("deleted").or(getFilterImpl().eq("deleted", false));
    }

    public AbstractDataFilter<T> getAdditionalSpecification() {
        return getFilterImpl();
    }

    public AbstractDataFilter<T> getSelfCreatedItems(Long userId) {
        return getFilterImpl().eq("userDataId", userId);
    }

    public Optional<T> filteredFirst(AbstractDataFilter<?> filter) {
        return getRepository().filteredFirst(getAdditionalSpecification().and(typed(filter)));
    }

    public long count(AbstractDataFilter<?> filter) {
        return getRepository().filteredCount(getAdditionalSpecification().and(typed(filter)));
    }

    public Optional<T> findById(Serializable id) {
        return getRepository().findById(Long.valueOf(id.toString()));
    }

    public T findByIdOrThrow(ID id) {
        return findById(id).orElseThrow(() -> ItemNotFoundException.fromId(id));
    }

    /**
     * The request's cases are ANDed; marked rows are left out under the marking delete strategy.
     */
    public Page<T> search(MagicRequest request) {
        AbstractDataFilter<T> filter = getAdditionalSpecification();
        if (isMarkDeleted())
            filter.and(getNotDeletedQuery());
        for (AbstractDataFilter<?> item : request.getCases())
            filter.and(typed(item));
        Pageable pageable = request.getLimit() == null ? Pageable.unpaged()
                : PageRequest.of(request.getPage() == null ? 0 : request.getPage(), request.getLimit());
        return getRepository().filteredData(filter, pageable);
    }

    public boolean isObjectDeleted(T object) {
        return object instanceof BaseEntity entity && Boolean.TRUE.equals(entity.getDeleted());
    }

    public T save(T object) {
        if (((BaseEntity) object).getId() != null)
            return getRepository().save(object);
        return afterAdd(getRepository().save(preAdd(object)));
    }

    public void delete(Long id) {
        T object = preDelete(getRepository().findById(id).orElseThrow(() -> ItemNotFoundException.fromId(id)));
        if (isMarkDeleted()) {
            ((BaseEntity) object).setDeleted(true);
            getRepository().save(object);
        } else {
            getRepository().delete(object);
        }
    }

    private boolean isMarkDeleted() {
        DeleteStrategy strategy = AnnotationUtils.findAnnotation(getClass(), DeleteStrategy.class);
        return strategy != null && strategy.value() == MARK_DELETED;
    }

    @SuppressWarnings("unchecked")
    private AbstractDataFilter<T> typed(AbstractDataFilter<?> filter) {
        return (AbstractDataFilter<T>) filter;
    }

    public T preAdd(T object) {
        return object;
    }

    public T afterAdd(T object) {
        return object;
    }

    public T preEdit(T object, T original) {
        return object;
    }

    public T preDelete(T object) {
        return object;
    }
}
