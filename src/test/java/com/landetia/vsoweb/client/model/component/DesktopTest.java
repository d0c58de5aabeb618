/*
 * Tests of the model's merge and lookup logic without a database. Each test builds a stored
 * desktop with ids in memory, derives a client copy with asClientObject, edits it, and checks
 * applyChanges, findPage, updateIds or property key matching on the result.
 */
package com.landetia.vsoweb.client.model.component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DesktopTest {

    /**
     * Sets id, name and order index, the fields Page equality depends on.
     */
    static Page page(Long id, String name, int orderIndex) {
        Page page = new Page();
        page.setPageId(id);
        page.setPageName(name);
        page.setOrderIndex(orderIndex);
        return page;
    }

    /** A stored desktop: pages A and B, and C, a child of A, which the desktop lists too. */
    private static Desktop storedDesktop() {
        Desktop desktop = new Desktop();
        desktop.setDesktopId(1L);
        Page a = page(10L, "A", 1);
        desktop.addPage(a);
        desktop.addPage(page(11L, "B", 2));
        Page c = page(12L, "C", 1);
        // C is added under A before the desktop, so A is its parent when the desktop receives it.
        a.addPage(c);
        desktop.addPage(c);
        return desktop;
    }

    @Test
    void applyChangesChangesAddsAndDeletesPagesButKeepsChildOfKeptParent() {
        Desktop stored = storedDesktop();
        Desktop client = stored.asClientObject(true);
        client.findPage("A").setPageName("A2");
        client.getPages().remove(client.findPage("B"));
        client.addPage(page(null, "D", 3));
        client.findPage("D").addPage(page(null, "C", 1));
        Page newParent = page(null, "N", 4);
        client.addPage(newParent);
        Page newChild = page(null, "X", 1);
        newParent.addPage(newChild);
        client.addPage(newChild);

        List<Object> deleted = new ArrayList<Object>();
        stored.applyChanges(client, deleted, null);

        // The expected page equals stored B by id 11, so this checks that B, and nothing else, was
        // deleted.
        assertEquals(List.of(page(11L, "B", 2)), deleted);
        // A probe with only id 10 finds the renamed page, showing the match is by id.
        assertEquals("A2", stored.findPage(page(10L, null, 0)).getPageName());
        assertEquals(12L, stored.findPage("A2").getPages().get(0).getPageId());
        assertTrue(stored.findPage("D") != null);
        assertNull(stored.findPage("B"));
        // The client's own instance is attached, not a copy of it.
        assertSame(newChild, stored.findPage("X"));
    }

    @Test
    void findPageMatchesByIdByNameUnderSameParentAndByNameAtTopLevel() {
        Desktop stored = storedDesktop();
        // Id 11 finds B despite a different name and index.
        assertEquals("B", stored.findPage(page(11L, "other", 9)).getPageName());
        // Unknown id 99 still finds A, by name at top level.
        assertEquals(10L, stored.findPage(page(99L, "A", 7)).getPageId());
        Page child = page(98L, "C", 5);
        page(10L, "A", 1).addPage(child);
        // A child named C under a parent with id 10 finds stored C with id 12.
        assertEquals(12L, stored.findPage(child).getPageId());
        assertNull(stored.findPage(page(97L, "X", 1)));
    }

    @Test
    void asClientObjectCopiesTopLevelPagesWithTheirChildren() {
        Desktop copy = storedDesktop().asClientObject(true);
        // C shows up only as A's child, so the copy lists two top-level pages, not three.
        assertEquals(2, copy.getPages().size());
        Page a = copy.findPage("A");
        assertEquals(10L, a.getPageId());
        assertSame(a, a.getPages().get(0).getParentPage());
        assertSame(copy, a.getPages().get(0).getDesktop());
        // Without ids, even a nested child's id is null.
        assertNull(storedDesktop().asClientObject(false).findPage("A").getPages().get(0).getPageId());
    }

    @Test
    void updateIdsCopiesIdsOfDesktopPagesAndTheirChildren() {
        Desktop stored = storedDesktop();
        Page a = stored.findPage("A");
        a.addColumn(Column.newColumn(1, 50.0));
        a.getColumns().get(0).setColumnId(20L);
        Module module = new Module();
        module.setModuleName("news");
        module.setModuleId(30L);
        Property property = new Property("@@ctx:size");
        property.setPropertyId(40L);
        module.addProperty(property);
        a.addModule(module);
        // The client copy has no ids at any level; updateIds must restore them down to the
        // property.
        Desktop client = stored.asClientObject(false);

        client.updateIds(stored);

        Page clientA = client.findPage("A");
        assertEquals(1L, client.getDesktopId());
        assertEquals(10L, clientA.getPageId());
        assertEquals(12L, clientA.getPages().get(0).getPageId());
        assertEquals(20L, clientA.getColumns().get(0).getColumnId());
        assertEquals(30L, clientA.getModules().get(0).getModuleId());
        assertEquals(40L, clientA.getModules().get(0).getProperties().get(0).getPropertyId());
    }

    @Test
    void propertyKeysMatchByTheirFundamentalPartOnlyWhenAsked() {
        // The fundamental part is what follows "@@prefix:".
        assertEquals("X1", new Property("@@abc:X1").extractFundamentalKey());
        // With nothing after the colon, the whole key is returned.
        assertEquals("@@abc:", new Property("@@abc:").extractFundamentalKey());
        // A key without "@@" is returned whole.
        assertEquals("a:X1", new Property("a:X1").extractFundamentalKey());
        assertTrue(new Property("@@a:X1").shareSameKey(new Property("@@b:X1"), true));
        assertFalse(new Property("@@a:X1").shareSameKey(new Property("@@b:X1"), false));
    }

    @Test
    void moduleMatchesPropertiesOfAnotherViewContextOnlyWithAViewContext() {
        Module stored = new Module();
        stored.addProperty(new Property("@@a:X1"));
        Module client = new Module();
        Property changed = new Property("@@b:X1");
        changed.setDefaultValue("2");
        client.addProperty(changed);

        List<Object> deleted = new ArrayList<Object>();
        // With context "b", stored "@@a:X1" matches "@@b:X1" on X1 and takes value 2, so nothing
        // is deleted.
        stored.applyChanges(client, deleted, "b");
        assertEquals("2", stored.getProperties().get(0).getDefaultValue());
        assertTrue(deleted.isEmpty());

        Property other = new Property("@@c:X1");
        client.getProperties().set(0, other);
        // Without a context, "@@a:X1" and "@@c:X1" differ in full, so the stored property is
        // deleted and the client's own instance takes its place; the deleted list is reused, so
        // its size of 1 covers both passes.
        stored.applyChanges(client, deleted, null);
        assertEquals(1, deleted.size());
        assertSame(other, stored.getProperties().get(0));
    }
}
