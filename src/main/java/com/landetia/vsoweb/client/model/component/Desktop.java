package com.landetia.vsoweb.client.model.component;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.landetia.vsoweb.client.model.PersistentObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

@Entity
@Table(name = "desktop", schema = "components")
@NamedQueries({
        @NamedQuery(name = "Desktop.findAllDesktops", query = "select o from Desktop o"),
        @NamedQuery(name = "Desktop.findByApplicationCode", query = "select o from Desktop o where o.applicationCode = :applicationCode"),
        @NamedQuery(name = "Desktop.findByDesktopId", query = "select o from Desktop o " + "where o.desktopId = :desktopId") })
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@SequenceGenerator(name = "hibernate_seq", allocationSize = 1, schema = "public", sequenceName = "hibernate_sequence")
public class Desktop extends PersistentObject {

    public static final String FIND_ALL_DESKTOPS_QUERY = "Desktop.findAllDesktops";
    public static final String FIND_BY_DESKTOPID_QUERY = "Desktop.findByDesktopId";
    public static final String FIND_BY_DESKTOPID_PARAM1 = "desktopId";
    public static final String FIND_BY_APPLICATION_QUERY = "Desktop.findByApplicationCode";
    public static final String FIND_BY_APPLICATION_PARAM1 = "applicationCode";

    private static final long serialVersionUID = 188311248102218252L;

    @Id
    @Basic(optional = false)
    @javax.persistence.Column(name = "desktop_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hibernate_seq")
    private Long desktopId;

    @Basic(optional = false)
    @javax.persistence.Column(name = "desktop_name")
    private String desktopName;

    @Basic(optional = false)
    @javax.persistence.Column(name = "application_code")
    private String applicationCode;

    // Page owns the relation through its desktop field. Cascade ALL carries persist, merge and
    // remove from a desktop to its pages.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "desktop")
    private List<Page> pages;

    // not persistent field holding the id of the selected page.
    @Transient
    private transient Long selectedPageId = null;

    public Desktop() {
        super();
    }

    public Desktop(List<Page> pages) {
        this();
        setPages(pages);
    }

    public void setDesktopId(Long desktopId) {
        this.desktopId = desktopId;
    }

    public Long getDesktopId() {
        return desktopId;
    }

    public void setSelectedPageId(Long pageId) {
        this.selectedPageId = pageId;
    }

    public @JsonIgnore Long getSelectedPageId() {
        return selectedPageId;
    }

    public void setDesktopName(String desktopName) {
        this.desktopName = desktopName;
    }

    public String getDesktopName() {
        if (desktopName == null) {
            // This stores the default "desktop" into the field when it is first read unset.
            desktopName = "desktop";
        }
        return desktopName;
    }

    public String getApplicationCode() {
        return applicationCode;
    }

    public void setApplicationCode(String applicationCode) {
        this.applicationCode = applicationCode;
    }

    // The back-reference on each page is set so the owning side matches this list. Null is
    // accepted and is replaced by an empty list on the next getPages.
    public void setPages(List<Page> pages) {
        this.pages = pages;
        if (pages != null) {
            for (Page page : pages) {
                page.setDesktop(this);
            }
        }
    }

    public List<Page> getPages() {
        if (pages == null) {
            setPages(new ArrayList<Page>());
        }
        return pages;
    }

    /**
     * Adds a page to this desktop.
     * 
     * @param page
     *            The page to be added
     */
    public void addPage(Page page) {
        // A null page is ignored. There is no duplicate check, so adding the same page twice lists
        // it twice.
        if (page != null) {
            page.setDesktop(this);
            getPages().add(page);
        }
    }

    /**
     * Removes the page from this desktop, searching the pages and their direct child pages.
     * 
     * @param page
     *            The page to be removed
     * @return true if removal did happen
     */
    public boolean removePage(Page page) {
        // Only two levels are searched: the pages of this desktop and their direct children.
        // Matching uses Page.equals.
        if (getPages().remove(page)) {
            return true;
        } else {
            for (Page parent : getPages()) {
                if (parent.getPages().remove(page)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the page with the specified name or null if not found.
     * 
     * @param pageName
     *            Name of page to search for
     * @return Found page or null
     */
    public Page findPage(String pageName) {
        for (Page page : getPages()) {
            // Every top-level page must have a non-null name here, since equals is called on it.
            if (page.getPageName().equals(pageName)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Returns the page or its copy from the pages of this desktop if found.
     * 
     * @param page
     *            the page to find
     * @return the page or its copy or null if it is a new page
     */
    public Page findPage(Page page) {
        for (Page p : getPages()) {
            // Pages are matched in this order: by equals when either id is missing, then by equal
            // ids, then by name under parents with the same id, then by name when both are top
            // level. The first match wins.
            if (((page.getPageId() == null || p.getPageId() == null) && page.equals(p))
                    || (page.getPageId() != null && page.getPageId().equals(p.getPageId())) || areSamePageWithParent(page, p)
                    || areSamePageWithoutParent(page, p)) {
                return p;
            }
        }
        return null;
    }

    private static boolean areSamePageWithParent(Page page1, Page page2) {

        // Parents match only by id, so a parent without an id (a new page) matches none.
        return page1.getParentPage() != null && page2.getParentPage() != null
                && page1.getParentPage().getPageId() != null
                && page1.getParentPage().getPageId().equals(page2.getParentPage().getPageId())
                && page1.getPageName().equals(page2.getPageName());
    }

    private static boolean areSamePageWithoutParent(Page page1, Page page2) {

        return page1.getParentPage() == null && page2.getParentPage() == null
                && page1.getPageName().equals(page2.getPageName());
    }

    public Desktop asClientObject(boolean keepIds) {
        Desktop desktop = new Desktop();
        if (keepIds) {
            desktop.setDesktopId(getDesktopId());
        } else {
            desktop.setDesktopId(null);
        }
        desktop.setDesktopName(getDesktopName());
        desktop.setApplicationCode(getApplicationCode());
        // Only top-level pages are copied here. Pages listed as a child of another page of this
        // desktop are left out of this loop.
        for (Page page : getParentPageList()) {
            desktop.addPage(page.asClientObject(keepIds));
        }

        return desktop;
    }

    /**
     * Returns a list of top level pages, i.e. the pages which are not a child of another page of this desktop.
     * 
     * @return the list of top level pages
     */
    private @Transient @JsonIgnore List<Page> getParentPageList() {
        // Only direct children are collected, and contains relies on Page.equals.
        List<Page> childPageList = new ArrayList<Page>();
        for (Page page : getPages()) {
            childPageList.addAll(page.getPages());
        }

        List<Page> parentPageList = new ArrayList<Page>();
        for (Page page : getPages()) {
            if (!childPageList.contains(page)) {
                parentPageList.add(page);
            }
        }

        return parentPageList;
    }

    /**
     * Updates ids of this and child objects to those of specified desktop and its child objects.
     * 
     * @param desktop
     *            Client desktop to read the ids from.
     */
    public void updateIds(Desktop desktop) {
        setDesktopId(desktop.getDesktopId());

        // Client pages with no matching page here are skipped silently.
        for (Page page : desktop.getPages()) {
            Page p = findPage(page);
            if (p != null) {
                p.updateIds(page);
            }
        }
    }

    /**
     * Applies most fundamental changes of specified client desktop to this object. Nested objects are removed, merged
     * or added as needed updating the list of "deletedEntities".
     * 
     * @param desktop
     *            Client desktop to read the changes from.
     * @param deletedEntities
     *            List of deleted entities -- used by this object to register objects which should be deleted from the
     *            database as they are found only from the this persistent object but not from client object.
     * @param viewContext
     *            Context by which view element ids are being searched
     */
    public void applyChanges(Desktop desktop, List<Object> deletedEntities, String viewContext) {

        setDesktopName(desktop.getDesktopName());
        setApplicationCode(desktop.getApplicationCode());

        // apply changes for all pages found from client desktop, add the others to this desktop:
        for (Page page : desktop.getPages()) {
            Page p = findPage(page);
            if (p != null) {
                p.applyChanges(page, deletedEntities, viewContext);

            } else {
                // add the new page to this desktop.
                addPage(page);
            }
        }

        // include dangling objects which are not found from clientDesktop:
        Iterator<Page> iterator = getPages().iterator();
        while (iterator.hasNext()) {
            Page p = iterator.next();
            // A page with no match in the client desktop is queued for deletion and detached from
            // this list in the same step.
            if (desktop.findPage(p) == null) {
                deletedEntities.add(p);
                iterator.remove();
            }
        }

        // clean up deleted list by removing pages which will be saved eventually so that they will not be deleted from
        // database:
        Iterator<Object> it = deletedEntities.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (!(o instanceof Page)) {
                continue;
            }

            Page p = findPage((Page) o);
            if (p != null) {
                // object is about to be saved so remove it from delete list:
                it.remove();
            } else {
                // look for the page also under the pages of the client desktop so that removing a parent does not
                // remove the children from database just because the parent will not be saved:
                for (Page page : desktop.getPages()) {
                    p = page.findPage((Page) o);
                    if (p != null) {
                        it.remove();
                        break;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder(512);
        buffer.append("Desktop id: ");
        buffer.append(getDesktopId());
        buffer.append(" name: ");
        buffer.append(getDesktopName());
        buffer.append(" application: ");
        buffer.append(getApplicationCode());
        for (Page page : getPages()) {
            buffer.append("\n  ");
            buffer.append(page);
        }
        return buffer.toString();
    }

    @Override
    protected @Transient @JsonIgnore Object getFundamentalId() {
        return getDesktopId();
    }

    @Override
    protected @Transient @JsonIgnore boolean businessKeyEquality(PersistentObject persistentObject) {
        if (persistentObject instanceof Desktop) {
            Desktop desktop = (Desktop) persistentObject;
            // Unlike the hash, equality also compares the page lists, so desktops with equal
            // hashes can still differ here.
            return areEquals(getDesktopName(), desktop.getDesktopName())
                    && areEquals(getApplicationCode(), desktop.getApplicationCode())
                    && businessKeyEquality(getPages(), desktop.getPages());
        }
        return false;
    }

    @Override
    protected @Transient @JsonIgnore int getBusinessKeyHashCode() {
        return getIdHashCode();
    }

    public @JsonIgnore Integer getPageBiggestOrderNumber() {
        // Starting at 0 means an empty desktop, or one whose indexes are all negative, returns 0.
        int biggest = 0;
        for (Page page : getPages()) {
            if (page.getOrderIndex() > biggest) {
                biggest = page.getOrderIndex();
            }
        }
        return biggest;
    }

}
