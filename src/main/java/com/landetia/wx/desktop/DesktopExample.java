/*
 * A command-line run of DesktopServiceImpl against the persistence unit "desktop", with system
 * properties passed as overrides to the factory. The calls depend on their order: saveOrUpdate
 * copies the stored ids back into the local desktop, which is what lets copyPage look up the home
 * page by id. The factory is closed in finally, so it closes even when a service call throws.
 */
package com.landetia.wx.desktop;

import com.landetia.platform.auth.resource.AuthServer;
import com.landetia.vsoweb.client.model.component.Column;
import com.landetia.vsoweb.client.model.component.Desktop;
import com.landetia.vsoweb.client.model.component.Module;
import com.landetia.vsoweb.client.model.component.Page;
import com.landetia.vsoweb.client.model.component.Property;
import com.landetia.wx.desktop.service.DesktopService;
import com.landetia.wx.desktop.service.DesktopServiceImpl;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Example start: the desktop service of the application "example" for the user named on the
 * command line saves a desktop of two pages, copies a page, selects the copy and prints the desktop.
 */
public final class DesktopExample {

    private DesktopExample() {
    }

    public static void main(String[] args) throws Exception {
        EntityManagerFactory factory = Persistence.createEntityManagerFactory("desktop", System.getProperties());
        try {
            // The first argument, or null when none is given, is the user handed to AuthServer.
            DesktopService service = new DesktopServiceImpl(factory, new AuthServer(args.length > 0 ? args[0] : null),
                    "example");
            Desktop desktop = new Desktop();
            desktop.addPage(page("home", 1));
            desktop.addPage(page("news", 2));
            service.saveOrUpdate(desktop);
            // The id read here exists only because saveOrUpdate copied it back through updateIds;
            // with a null id the service throws BusinessLogicException.
            Page copy = service.copyPage(desktop.findPage("home").getPageId(), "home copy");
            // The old page id is passed as null.
            service.changeSelectedPage(null, copy.getPageId());
            Desktop context = service.getContextDesktop();
            System.out.println(context + "\nselected page: " + context.getSelectedPageId());
        } finally {
            factory.close();
        }
    }

    /**
     * Nothing built here has an id, so saving persists the page with its columns, module and
     * property as new rows.
     */
    private static Page page(String name, int orderIndex) {
        Page page = new Page();
        page.setPageName(name);
        page.setOrderIndex(orderIndex);
        page.addColumn(Column.newColumn(2, 60.0));
        page.addColumn(Column.newColumn(1, 40.0));
        Module module = new Module();
        module.setModuleName(name + " panel");
        // Per the key rules the tests check, the fundamental part of this key is "rows".
        Property property = new Property("@@example:rows");
        property.setDefaultValue("5");
        module.addProperty(property);
        page.addModule(module);
        return page;
    }
}
