/*
 * A JPA implementation of DesktopService bound to one application code, the context. Every public
 * operation first calls authServer.getUserId before it does anything else, and database work runs
 * through inTransaction with a new EntityManager each time. Saves follow one path: load the stored
 * entity, merge a client copy with applyChanges, remove the children it dropped, then copy
 * generated ids back into the caller's object with updateIds. The selected page is kept only in
 * memory, per user id.
 */
package com.landetia.wx.desktop.service;

import com.landetia.platform.auth.resource.AuthServer;
import com.landetia.platform.auth.resource.VaiUnauthorizedException;
import com.landetia.vsoweb.client.model.component.Column;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.common.shared.exceptions.BusinessLogicException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

/**
 * DesktopService on JPA for the desktop of one application, the context. Everything handed back
 * is a client copy; every write runs in one transaction.
 */
public class DesktopServiceImpl implements DesktopService {

    private final EntityManagerFactory entityManagerFactory;
    private final AuthServer authServer;
    /**
     * The context application, used when a call or desktop names none.
     */
    private final String applicationCode;
    // Desktop.selectedPageId is not stored, so the selection is kept here per user id.
    private final Map<String, Long> selectedPageIds = new ConcurrentHashMap<String, Long>();

    public DesktopServiceImpl(EntityManagerFactory entityManagerFactory, AuthServer authServer, String applicationCode) {
        this.entityManagerFactory = entityManagerFactory;
        this.authServer = authServer;
        this.applicationCode = applicationCode;
    }

    /**
     * E carries the checked exception of the lambda, so inTransaction rethrows exactly that type;
     * a lambda that throws no checked exception gets E inferred as RuntimeException, so the caller
     * declares nothing extra.
     */
    private interface Work<T, E extends Exception> {
        T run(EntityManager em) throws E;
    }

    /**
     * The transaction commits when the work returns; if the work or the commit throws, finally
     * finds the transaction still active and rolls it back, and the manager is always closed,
     * which detaches every entity it loaded.
     */
    private <T, E extends Exception> T inTransaction(Work<T, E> work) throws E {
        EntityManager em = entityManagerFactory.createEntityManager();
        try {
            em.getTransaction().begin();
            T result = work.run(em);
            em.getTransaction().commit();
            return result;
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    private static Desktop findDesktop(EntityManager em, String application) {
        List<Desktop> desktops = em.createNamedQuery(Desktop.FIND_BY_APPLICATION_QUERY, Desktop.class)
                .setParameter(Desktop.FIND_BY_APPLICATION_PARAM1, application).getResultList();
        // Only the first match is used; null means the application has no stored desktop.
        return desktops.isEmpty() ? null : desktops.get(0);
    }

    private static <T> T find(EntityManager em, Class<T> type, Long id, String what) throws BusinessLogicException {
        // A null id skips em.find, which rejects a null key with IllegalArgumentException, so both
        // cases end in the same BusinessLogicException, for example "No page with id null".
        T stored = id == null ? null : em.find(type, id);
        if (stored == null) {
            throw new BusinessLogicException("No " + what + " with id " + id);
        }
        return stored;
    }

    private static void removeDeleted(EntityManager em, List<Object> deletedEntities) {
        for (Object entity : deletedEntities) {
            em.remove(entity);
        }
        // The flush runs even when nothing was deleted, writing pending changes before the caller
        // copies ids back.
        em.flush();
    }

    /**
     * Adds the page to the desktop, after its biggest order index when the page has none.
     */
    private static void addPage(EntityManager em, Desktop desktop, Page page) throws BusinessLogicException {
        // Names must be unique within the desktop; this is checked before the order index is
        // assigned.
        if (desktop.findPage(page.getPageName()) != null) {
            throw new BusinessLogicException("The desktop already has a page named " + page.getPageName());
        }
        if (page.getOrderIndex() == null) {
            // For example, with a biggest order number of 2 the new page gets 3.
            page.setOrderIndex(desktop.getPageBiggestOrderNumber() + 1);
        }
        desktop.addPage(page);
        // The flush writes the new page through its parents' cascades, so its generated ids can be
        // read later in the same transaction, as copyPage and saveOrUpdate do.
        em.flush();
    }

    private static void forEachPage(List<Page> pages, Consumer<Page> action) {
        for (Page page : pages) {
            action.accept(page);
            forEachPage(page.getPages(), action);
        }
    }

    /**
     * Each result is copied while the manager is still open, so lazy collections read by
     * asClientObject load before it closes.
     */
    private <T> List<T> findAll(String query, Class<T> type, UnaryOperator<T> asClientObject)
            throws VaiUnauthorizedException {
        authServer.getUserId();
        return inTransaction(em -> {
            List<T> copies = new ArrayList<T>();
            for (T object : em.createNamedQuery(query, type).getResultList()) {
                copies.add(asClientObject.apply(object));
            }
            return copies;
        });
    }

    /**
     * A missing desktop is created and persisted inside the caller's transaction, so it commits or
     * rolls back with that work.
     */
    private Desktop contextDesktop(EntityManager em) {
        Desktop desktop = findDesktop(em, applicationCode);
        if (desktop == null) {
            desktop = new Desktop();
            desktop.setApplicationCode(applicationCode);
            // Reading the name stores its default, since the column is not null.
            desktop.getDesktopName();
            em.persist(desktop);
        }
        return desktop;
    }

    @Override
    public Desktop getRawContextDesktop(boolean includeProperties) throws VaiUnauthorizedException {
        Desktop desktop = getApplicationDesktop(applicationCode);
        if (desktop != null && !includeProperties) {
            // The desktop here is a client copy from getApplicationDesktop, so clearing modules
            // leaves stored data untouched.
            forEachPage(desktop.getPages(), page -> page.getModules().clear());
        }
        return desktop;
    }

    @Override
    public Desktop getContextDesktop() throws VaiUnauthorizedException {
        // This never returns null: with nothing stored it hands back an unsaved, empty desktop for
        // the context application.
        Desktop desktop = getRawContextDesktop(true);
        if (desktop == null) {
            desktop = new Desktop();
            desktop.setApplicationCode(applicationCode);
        }
        // Columns are sorted by their own natural order before the page goes to the caller.
        forEachPage(desktop.getPages(), page -> Collections.sort(page.getColumns()));
        desktop.setSelectedPageId(getSelectedPageId());
        return desktop;
    }

    @Override
    public Desktop saveOrUpdate(Desktop desktop) throws VaiUnauthorizedException, BusinessLogicException {
        authServer.getUserId();
        // The desktop's own application code wins; only when it has none is the context used.
        String application = desktop.getApplicationCode() == null ? applicationCode : desktop.getApplicationCode();
        return save(desktop, application, null);
    }

    /**
     * Saves the desktop into the stored one of its id, or else of the application, which it gets.
     */
    private Desktop save(Desktop desktop, String application, String viewContext) throws BusinessLogicException {
        return inTransaction(em -> {
            // An id that is set but unknown throws, while a desktop without an id is matched to
            // the application's stored one.
            Desktop stored = desktop.getDesktopId() != null ? find(em, Desktop.class, desktop.getDesktopId(), "desktop")
                    : findDesktop(em, application);
            // Ids are kept only when a stored desktop exists; for a new one every id is nulled, so
            // persisting the copy inserts all rows.
            Desktop changes = desktop.asClientObject(stored != null);
            changes.setApplicationCode(application);
            List<Object> deletedEntities = new ArrayList<Object>();
            if (stored == null) {
                stored = changes;
                em.persist(stored);
            } else {
                stored.applyChanges(changes, deletedEntities, viewContext);
            }
            // Removal and its flush happen before updateIds, so children attached by applyChanges
            // are written through their parents' cascades first.
            removeDeleted(em, deletedEntities);
            // The caller's own object gets the ids and is returned, not the stored entity.
            desktop.updateIds(stored);
            return desktop;
        });
    }

    @Override
    public void delete(Desktop desktop) throws VaiUnauthorizedException, BusinessLogicException {
        authServer.getUserId();
        inTransaction(em -> {
            em.remove(find(em, Desktop.class, desktop.getDesktopId(), "desktop"));
            return null;
        });
    }

    @Override
    public List<Page> findAllPages() throws VaiUnauthorizedException {
        // Copies keep their ids, so clients can send them back for updates.
        return findAll(Page.FIND_ALL_PAGES_QUERY, Page.class, page -> page.asClientObject(true));
    }

    @Override
    public Page saveOrUpdate(Page page) throws VaiUnauthorizedException, BusinessLogicException {
        authServer.getUserId();
        return inTransaction(em -> {
            // A page with an id is merged with a null view context, so its properties match by
            // full key; a page without one is added to the context desktop, which is created if
            // missing.
            if (page.getPageId() != null) {
                Page stored = find(em, Page.class, page.getPageId(), "page");
                List<Object> deletedEntities = new ArrayList<Object>();
                stored.applyChanges(page.asClientObject(true), deletedEntities, null);
                removeDeleted(em, deletedEntities);
                page.updateIds(stored);
                return page;
            }
            Page stored = page.asClientObject(false);
            addPage(em, contextDesktop(em), stored);
            // addPage may have assigned the order index, so it is written back before ids are
            // copied.
            page.setOrderIndex(stored.getOrderIndex());
            page.updateIds(stored);
            return page;
        });
    }

    @Override
    public Boolean delete(Page page) throws VaiUnauthorizedException, BusinessLogicException {
        authServer.getUserId();
        return inTransaction(em -> {
            // A null or unknown id returns false instead of throwing.
            Page stored = page.getPageId() == null ? null : em.find(Page.class, page.getPageId());
            if (stored == null) {
                return false;
            }
            // The desktop lists child pages too: they go with the page, so that its list saves none
            // of them again.
            stored.getDesktop().removePage(stored);
            stored.getDesktop().getPages().removeAll(stored.getPages());
            // CascadeType.ALL on columns, modules and child pages removes the whole subtree with
            // the page.
            em.remove(stored);
            return true;
        });
    }

    @Override
    public Page copyPage(Long pageId, String newPageName) throws VaiUnauthorizedException, BusinessLogicException {
        authServer.getUserId();
        return inTransaction(em -> {
            Page stored = find(em, Page.class, pageId, "page");
            // The copy has no ids and includes columns, modules and child pages, whose names stay
            // unchanged.
            Page copy = stored.asClientObject(false);
            copy.setPageName(newPageName);
            // Clearing the index makes addPage place the copy last; for example a source "home" at
            // 1 on a desktop whose biggest number is 2 gives "home copy" at 3.
            copy.setOrderIndex(null);
            addPage(em, stored.getDesktop(), copy);
            // A fresh copy is taken after addPage's flush, so it carries the generated ids.
            return copy.asClientObject(true);
        });
    }

    @Override
    public List<Module> findAllModules() throws VaiUnauthorizedException {
        return findAll(Module.FIND_ALL_MODULES_QUERY, Module.class, module -> module.asClientObject(true));
    }

    @Override
    public Module saveOrUpdate(Module module) throws VaiUnauthorizedException, BusinessLogicException {
        authServer.getUserId();
        return inTransaction(em -> {
            Module stored;
            if (module.getModuleId() != null) {
                stored = find(em, Module.class, module.getModuleId(), "module");
                List<Object> deletedEntities = new ArrayList<Object>();
                stored.applyChanges(module.asClientObject(true), deletedEntities, null);
                removeDeleted(em, deletedEntities);
            } else {
                // A new module needs a stored page given by module.getPage(); a missing page or
                // page id throws "No page with id null".
                Page page = find(em, Page.class, module.getPage() == null ? null : module.getPage().getPageId(), "page");
                stored = module.asClientObject(false);
                page.addModule(stored);
                em.flush();
            }
            module.updateIds(stored);
            return module;
        });
    }

    @Override
    public List<Property> findAllProperties() throws VaiUnauthorizedException {
        return findAll(Property.FIND_ALL_PROPERTIES_QUERY, Property.class, property -> property.asClientObject(true));
    }

    @Override
    public void changeSelectedPage(Long oldPageId, Long newPageId) throws VaiUnauthorizedException {
        String userId = authServer.getUserId();
        // This makes sure a stored desktop exists for the context; the selection is written only
        // after the transaction commits, so a failure leaves it unchanged.
        inTransaction(this::contextDesktop);
        selectedPageIds.put(userId, newPageId);
    }

    @Override
    public Long getSelectedPageId() throws VaiUnauthorizedException {
        // Null when the user has never chosen a page.
        return selectedPageIds.get(authServer.getUserId());
    }

    @Override
    public Desktop getApplicationDesktop(String application) throws VaiUnauthorizedException {
        authServer.getUserId();
        return inTransaction(em -> {
            Desktop stored = findDesktop(em, application);
            return stored == null ? null : stored.asClientObject(true);
        });
    }

    @Override
    public Desktop setApplicationDesktop(String application, Desktop desktop) throws VaiUnauthorizedException {
        authServer.getUserId();
        try {
            // The application serves both as the target and as the view context, so properties
            // match by the fundamental part of their keys; the checked BusinessLogicException is
            // wrapped as IllegalArgumentException because this method does not declare it.
            return save(desktop, application, application);
        } catch (BusinessLogicException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
