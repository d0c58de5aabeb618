/*
 * Exercises DesktopServiceImpl against the JPA desktop persistence unit, with each test on its own
 * application code. Tests build pages with the page helper, save them through the service, then
 * read them back with its finder methods. They cover updates and removals that follow the saved
 * graph, column ordering, cascading deletes, per-user selection, property matching, and refusal of
 * unknown ids, taken page names and a missing user.
 */
package com.landetia.wx.desktop.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.landetia.platform.auth.resource.AuthServer;
import com.landetia.platform.auth.resource.VaiUnauthorizedException;
import com.landetia.vsoweb.client.model.component.Column;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.common.shared.exceptions.BusinessLogicException;

import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

class DesktopServiceImplTest {

    /**
     * One factory serves every test and is closed once in close, which JUnit requires to be static
     * under its default per-method lifecycle.
     */
    private static final EntityManagerFactory FACTORY = Persistence.createEntityManagerFactory("desktop",
            System.getProperties());

    /**
     * JUnit creates a new instance for each test, so every test works on its own application code.
     */
    private final String application = "test-" + System.nanoTime();
    /**
     * The default user is ann; service builds services for other users, or null for none, on the
     * same application.
     */
    private final DesktopService service = service("ann");

    private DesktopService service(String user) {
        return new DesktopServiceImpl(FACTORY, new AuthServer(user), application);
    }

    @AfterAll
    static void close() {
        FACTORY.close();
    }

    /**
     * Columns are added with order index 2 before 1 so that sorting on read-back is visible.
     */
    private static Page page(String name, String propertyKey) {
        Page page = new Page();
        page.setPageName(name);
        page.setOrderIndex(1);
        page.addColumn(Column.newColumn(2, 60.0));
        page.addColumn(Column.newColumn(1, 40.0));
        Module module = new Module();
        module.setModuleName("panel");
        module.addProperty(new Property(propertyKey));
        page.addModule(module);
        return page;
    }

    /**
     * Callers use the returned desktop's page ids, so saveOrUpdate is expected to return the graph
     * with stored ids filled in.
     */
    private Desktop savedDesktop() throws Exception {
        Desktop desktop = new Desktop();
        desktop.addPage(page("home", "@@a:rows"));
        return service.saveOrUpdate(desktop);
    }

    /**
     * Used to check that removed pages are gone from storage.
     */
    private List<Long> storedPageIds() throws Exception {
        return service.findAllPages().stream().map(Page::getPageId).collect(Collectors.toList());
    }

    @Test
    void saveOrUpdateDesktopStoresItThenAppliesChanges() throws Exception {
        Desktop desktop = savedDesktop();
        Long homeId = desktop.findPage("home").getPageId();
        assertTrue(storedPageIds().contains(homeId));

        desktop.getPages().clear();
        Page news = page("news", "@@a:rows");
        desktop.addPage(news);
        service.saveOrUpdate(desktop);

        assertFalse(storedPageIds().contains(homeId));
        assertEquals(news.getPageId(), service.getApplicationDesktop(application).findPage("news").getPageId());
    }

    @Test
    void contextDesktopSortsColumnsAndRawDesktopCanLeaveModulesOut() throws Exception {
        savedDesktop();
        Page home = service.getContextDesktop().findPage("home");
        assertEquals(1, home.getColumns().get(0).getOrderIndex());
        assertEquals("@@a:rows", home.getModules().get(0).getProperties().get(0).getPropertyKey());
        assertTrue(service.getRawContextDesktop(false).findPage("home").getModules().isEmpty());
        assertTrue(service.getRawContextDesktop(true).findPage("home").getModules().size() == 1);
    }

    @Test
    void deleteDesktopRemovesItWithItsPages() throws Exception {
        Desktop desktop = savedDesktop();
        Page child = new Page();
        child.setPageName("child");
        child.setOrderIndex(1);
        desktop.findPage("home").addPage(child);
        service.saveOrUpdate(desktop);

        service.delete(desktop);
        assertNull(service.getApplicationDesktop(application));
        assertFalse(storedPageIds().contains(child.getPageId()));
    }

    @Test
    void saveOrUpdatePageAddsItToTheContextDesktopThenChangesIt() throws Exception {
        Page page = service.saveOrUpdate(page("home", "@@a:rows"));
        Page next = new Page();
        next.setPageName("next");
        service.saveOrUpdate(next);
        assertEquals(2, next.getOrderIndex());

        page.setPageName("start");
        service.saveOrUpdate(page);
        assertEquals(page.getPageId(), service.getContextDesktop().findPage("start").getPageId());
    }

    @Test
    void copyPageAddsACopyAfterTheBiggestOrderIndex() throws Exception {
        Page home = savedDesktop().findPage("home");
        Page copy = service.copyPage(home.getPageId(), "copy");
        assertEquals(2, copy.getOrderIndex());
        assertEquals(2, service.getContextDesktop().findPage("copy").getColumns().size());
    }

    @Test
    void deletePageRemovesItWithItsChildPages() throws Exception {
        Page home = service.saveOrUpdate(page("home", "@@a:rows"));
        Page child = new Page();
        child.setPageName("child");
        child.setOrderIndex(1);
        home.addPage(child);
        service.saveOrUpdate(home);

        assertTrue(service.delete(home));
        assertFalse(storedPageIds().contains(child.getPageId()));
        assertFalse(service.delete(home));
    }

    @Test
    void saveOrUpdateModuleAddsItToItsPageThenChangesIt() throws Exception {
        Module module = new Module();
        module.setPage(savedDesktop().findPage("home"));
        module.addProperty(new Property("size"));
        service.saveOrUpdate(module);

        module.setModuleName("weather");
        module.getProperties().get(0).setDefaultValue("3");
        service.saveOrUpdate(module);
        assertTrue(service.findAllModules().stream().anyMatch(m -> "weather".equals(m.getModuleName())
                && m.getModuleId().equals(module.getModuleId())));
        assertTrue(service.findAllProperties().stream().anyMatch(p -> "3".equals(p.getDefaultValue())
                && p.getPropertyId().equals(module.getProperties().get(0).getPropertyId())));
    }

    @Test
    void changeSelectedPageCreatesTheDesktopAndKeepsTheSelectionPerUser() throws Exception {
        service.changeSelectedPage(null, 5L);
        assertEquals(5L, service.getSelectedPageId());
        assertEquals(5L, service.getContextDesktop().getSelectedPageId());
        assertTrue(service.getApplicationDesktop(application) != null);
        assertNull(service("bob").getSelectedPageId());
    }

    @Test
    void setApplicationDesktopMatchesPropertiesByTheirFundamentalKey() throws Exception {
        Property stored = savedDesktop().findPage("home").getModules().get(0).getProperties().get(0);
        Desktop desktop = new Desktop();
        desktop.addPage(page("home", "@@b:rows"));

        service.setApplicationDesktop(application, desktop);
        Property property = desktop.findPage("home").getModules().get(0).getProperties().get(0);
        assertEquals(stored.getPropertyId(), property.getPropertyId());
        assertTrue(service.findAllProperties().stream().anyMatch(p -> "@@b:rows".equals(p.getPropertyKey())
                && p.getPropertyId().equals(stored.getPropertyId())));
    }

    @Test
    void unknownIdsAreRefused() throws Exception {
        Desktop desktop = new Desktop();
        desktop.setDesktopId(-1L);
        Page page = page("home", "key");
        page.setPageId(-1L);
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(desktop));
        assertThrows(BusinessLogicException.class, () -> service.delete(desktop));
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(page));
        assertThrows(BusinessLogicException.class, () -> service.copyPage(-1L, "copy"));
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(page.getModules().get(0)));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> service.setApplicationDesktop(application, desktop));
        assertInstanceOf(BusinessLogicException.class, e.getCause());
    }

    @Test
    void takenPageNamesAreRefused() throws Exception {
        Page home = savedDesktop().findPage("home");
        assertThrows(BusinessLogicException.class, () -> service.saveOrUpdate(page("home", "key")));
        assertThrows(BusinessLogicException.class, () -> service.copyPage(home.getPageId(), "home"));
    }

    @Test
    void noSignedInUserIsRefused() {
        assertThrows(VaiUnauthorizedException.class, () -> service(null).getContextDesktop());
    }
}
