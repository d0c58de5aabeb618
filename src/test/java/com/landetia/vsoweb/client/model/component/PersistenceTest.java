/*
 * Checks that a desktop with a page, column, module and property survives a JPA round trip. It is
 * persisted and committed through one entity manager, then queried by application code through a
 * fresh one, so the assertions read stored data rather than objects cached by the first manager.
 */
package com.landetia.vsoweb.client.model.component;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.jupiter.api.Test;

class PersistenceTest {

    @Test
    void desktopIsStoredWithPageColumnModuleAndProperty() {
        // The system properties passed here override settings of the desktop persistence unit.
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("desktop", System.getProperties());
        // The nanoTime suffix keeps this desktop's application code unique, since getSingleResult
        // throws when the query matches none or several desktops.
        String application = "persistence-" + System.nanoTime();
        Desktop desktop = new Desktop();
        desktop.setApplicationCode(application);
        desktop.setDesktopName("main");
        Page page = DesktopTest.page(null, "home", 1);
        page.addColumn(Column.newColumn(1, 40.0));
        Module module = new Module();
        module.setModuleName("news");
        Property property = new Property("size");
        property.setDefaultValue("3");
        module.addProperty(property);
        page.addModule(module);
        desktop.addPage(page);

        EntityManager em = factory.createEntityManager();
        em.getTransaction().begin();
        em.persist(desktop);
        em.getTransaction().commit();
        em.close();

        em = factory.createEntityManager();
        Desktop read = em.createNamedQuery(Desktop.FIND_BY_APPLICATION_QUERY, Desktop.class)
                .setParameter(Desktop.FIND_BY_APPLICATION_PARAM1, application).getSingleResult();
        Page readPage = read.findPage("home");
        assertEquals(40.0, readPage.getColumns().get(0).getWidthPct());
        assertEquals("3", readPage.getModules().get(0).getProperties().get(0).getDefaultValue());
        em.close();
        factory.close();
    }
}
