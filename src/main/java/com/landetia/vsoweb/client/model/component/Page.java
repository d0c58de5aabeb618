/*
 * A JPA entity for one page of a desktop, owning columns, modules and child pages; a child links
 * to its parent through parentPage and shares the parent's desktop. asClientObject copies the
 * whole subtree, applyChanges merges a client copy into the stored children matched by equality
 * and gathers unmatched stored children for removal, and updateIds copies generated ids back.
 * Pages are equal by page id when both have one, else by name together with order index.
 */
package com.landetia.vsoweb.client.model.component;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.landetia.vsoweb.client.model.PersistentObject;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A page of a desktop, holding columns, modules and child pages. A child page belongs to the
 * desktop of its parent page too.
 */
@Entity
@Table(name = "page", schema = "components")
@NamedQueries({ @NamedQuery(name = "Page.findAllPages", query = "select o from Page o") })
@XmlAccessorType(XmlAccessType.FIELD)
@SequenceGenerator(name = "hibernate_seq", schema = "public", sequenceName = "hibernate_sequence", allocationSize = 1)
public class Page extends PersistentObject {

    public static final String FIND_ALL_PAGES_QUERY = "Page.findAllPages";

    private static final long serialVersionUID = 2613806270493172861L;

    @Id
    @Basic(optional = false)
    @javax.persistence.Column(name = "page_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hibernate_seq")
    private Long pageId;

    // Owning side of the desktop link; it is skipped by XML, JSON and GWT serialization, so client
    // copies carry no desktop.
    @ManyToOne(optional = false)
    @JoinColumn(name = "desktop_id")
    @XmlTransient
    @JsonIgnore
    @GwtTransient
    private Desktop desktop;

    // Null for a top-level page; the class has no setter for it, and addPage is where it is set.
    @ManyToOne
    @JoinColumn(name = "parent_page_id")
    @XmlTransient
    @JsonIgnore
    @GwtTransient
    private Page parentPage;

    @Basic(optional = false)
    @javax.persistence.Column(name = "page_name")
    private String pageName;

    // Stored not null and part of the business key, so it decides equality for pages without an
    // id.
    @Basic(optional = false)
    @javax.persistence.Column(name = "order_index")
    private Integer orderIndex;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "page")
    private List<Column> columns;

    @OneToMany(cascade = CascadeType.ALL, mappedBy = "page")
    private List<Module> modules;

    // Inverse side of parentPage; CascadeType.ALL means removing a page removes its whole subtree.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "parentPage")
    private List<Page> pages;

    public void setPageId(Long pageId) {
        this.pageId = pageId;
    }

    public Long getPageId() {
        return pageId;
    }

    // The child pages belong to the same desktop.
    public void setDesktop(Desktop desktop) {
        this.desktop = desktop;
        // The recursion reaches every descendant, so the whole subtree moves to the given desktop,
        // null included.
        for (Page page : getPages()) {
            page.setDesktop(desktop);
        }
    }

    public Desktop getDesktop() {
        return desktop;
    }

    public Page getParentPage() {
        return parentPage;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }

    public String getPageName() {
        return pageName;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    // Created on first access so callers never get null; adding straight to it skips the back link
    // set by addColumn.
    public List<Column> getColumns() {
        if (columns == null) {
            columns = new ArrayList<Column>();
        }
        return columns;
    }

    public void addColumn(Column column) {
        column.setPage(this);
        getColumns().add(column);
    }

    public List<Module> getModules() {
        if (modules == null) {
            modules = new ArrayList<Module>();
        }
        return modules;
    }

    public void addModule(Module module) {
        module.setPage(this);
        getModules().add(module);
    }

    public List<Page> getPages() {
        if (pages == null) {
            pages = new ArrayList<Page>();
        }
        return pages;
    }

    /**
     * Adds a child page, which gets this page as parent and the desktop of this page.
     */
    public void addPage(Page page) {
        page.parentPage = this;
        // This runs after the parent link is set and passes down this page's current desktop; if
        // this page has none yet, a later setDesktop on it still reaches the child through the
        // recursion.
        page.setDesktop(getDesktop());
        getPages().add(page);
    }

    /**
     * Returns the child page that equals the specified page, or null if not found.
     */
    public Page findPage(Page page) {
        // indexOf uses equals, so a probe with id 10 finds the stored child with id 10 whatever
        // its name, and a probe without an id finds the child with the same name and order index;
        // the stored instance is returned, not the probe.
        int index = getPages().indexOf(page);
        return index < 0 ? null : getPages().get(index);
    }

    // The copy has no desktop or parent; the caller's addPage or desktop link supplies them, while
    // each child goes through its own asClientObject and this copy's add methods, so the back
    // links inside the subtree point to the copies.
    public Page asClientObject(boolean keepIds) {
        Page page = new Page();
        page.setPageId(keepIds ? getPageId() : null);
        page.setPageName(getPageName());
        page.setOrderIndex(getOrderIndex());
        for (Column column : getColumns()) {
            page.addColumn(column.asClientObject(keepIds));
        }
        for (Module module : getModules()) {
            page.addModule(module.asClientObject(keepIds));
        }
        for (Page child : getPages()) {
            page.addPage(child.asClientObject(keepIds));
        }
        return page;
    }

    /**
     * Updates ids of this and child objects to those of specified page and its child objects.
     */
    public void updateIds(Page page) {
        setPageId(page.getPageId());
        // Matching by equals means an own child without an id falls back to the business key; for
        // example an own child page "C" with index 1 and null id takes id 12 from the stored "C"
        // with index 1.
        updateChildIds(getColumns(), page.getColumns(), Column::equals, Column::updateIds);
        updateChildIds(getModules(), page.getModules(), Module::equals, Module::updateIds);
        updateChildIds(getPages(), page.getPages(), Page::equals, Page::updateIds);
    }

    /**
     * Applies the changes of specified client page to this page and its columns, modules and child
     * pages, registering the children found only here in deletedEntities.
     */
    public void applyChanges(Page page, List<Object> deletedEntities, String viewContext) {
        // The name and order index are overwritten first, so a page matched by id takes the
        // client's new name.
        setPageName(page.getPageName());
        setOrderIndex(page.getOrderIndex());
        applyChildChanges(getColumns(), page.getColumns(), Column::equals, Column::applyChanges, this::addColumn,
                deletedEntities);
        // Modules and child pages recurse with the same deletedEntities list, so one call gathers
        // the removals of the whole subtree, while unmatched client children are attached through
        // the add methods and become part of the stored graph.
        applyChildChanges(getModules(), page.getModules(), Module::equals,
                (stored, client) -> stored.applyChanges(client, deletedEntities, viewContext), this::addModule,
                deletedEntities);
        applyChildChanges(getPages(), page.getPages(), Page::equals,
                (stored, client) -> stored.applyChanges(client, deletedEntities, viewContext), this::addPage,
                deletedEntities);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("Page id: ").append(getPageId()).append(" name: ")
                .append(getPageName()).append(" index: ").append(getOrderIndex());
        for (Column column : getColumns()) {
            buffer.append("\n    ").append(column);
        }
        for (Module module : getModules()) {
            buffer.append("\n    ").append(module);
        }
        // Child pages are not printed, only columns and modules.
        return buffer.toString();
    }

    @Override
    protected @Transient @JsonIgnore Object getFundamentalId() {
        return getPageId();
    }

    @Override
    protected @Transient @JsonIgnore boolean businessKeyEquality(PersistentObject persistentObject) {
        if (persistentObject instanceof Page) {
            Page page = (Page) persistentObject;
            // Both parts must match, so "home" with index 1 and "home" with index 2 are different
            // pages when either lacks an id.
            return areEquals(getPageName(), page.getPageName()) && areEquals(getOrderIndex(), page.getOrderIndex());
        }
        return false;
    }

    @Override
    protected @Transient @JsonIgnore int getBusinessKeyHashCode() {
        // The hash comes from the id alone and is 0 while the page is unsaved.
        return getIdHashCode();
    }
}
