/*
 * A JPA entity for one module of a page, owning a lazily created list of properties and linked to
 * its page by a foreign key that is left out of XML, JSON and GWT serialization. asClientObject
 * builds a detached copy, with or without ids; applyChanges merges such a copy into a stored
 * module through PersistentObject.applyChildChanges; updateIds copies generated ids back after a
 * save. Equality comes from PersistentObject: by module id when both sides have one, else by
 * module name.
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
 * A module (panel) of a page, holding its properties.
 */
@Entity
@Table(name = "module", schema = "components")
@NamedQueries({ @NamedQuery(name = "Module.findAllModules", query = "select o from Module o") })
@XmlAccessorType(XmlAccessType.FIELD)
@SequenceGenerator(name = "hibernate_seq", schema = "public", sequenceName = "hibernate_sequence", allocationSize = 1)
public class Module extends PersistentObject {

    // Name of the named query declared on this class, which selects every stored module.
    public static final String FIND_ALL_MODULES_QUERY = "Module.findAllModules";

    private static final long serialVersionUID = 7203391577160462305L;

    // Values come from the shared sequence hibernate_sequence in schema public; with
    // allocationSize 1 each fetch from the sequence yields one id.
    @Id
    @Basic(optional = false)
    @javax.persistence.Column(name = "module_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hibernate_seq")
    private Long moduleId;

    // Owning side of the page link, holding the page_id foreign key that Page.modules is mapped
    // by; since it is skipped by all three serializations, a module that reaches a client arrives
    // without its page.
    @ManyToOne(optional = false)
    @JoinColumn(name = "page_id")
    @XmlTransient
    @JsonIgnore
    @GwtTransient
    private Page page;

    @Basic(optional = true)
    @javax.persistence.Column(name = "module_name")
    private String moduleName;

    // Inverse side: the foreign key lives on Property.module, and CascadeType.ALL carries persist,
    // merge and remove over to the properties.
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "module")
    private List<Property> properties;

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    public String getModuleName() {
        return moduleName;
    }

    // The list is created on first access, so callers never see null; it is the live field, so
    // adding through it directly skips the back link that addProperty sets.
    public List<Property> getProperties() {
        if (properties == null) {
            properties = new ArrayList<Property>();
        }
        return properties;
    }

    public void addProperty(Property property) {
        // The back link is set first, so a cascaded insert of the property gets the module's join
        // column.
        property.setModule(this);
        getProperties().add(property);
    }

    // Each property is copied through Property.asClientObject and attached with addProperty; with
    // keepIds false every id in the copy is null, so persisting it inserts new rows, and the page
    // link is left for the caller's addModule to set.
    public Module asClientObject(boolean keepIds) {
        Module module = new Module();
        module.setModuleId(keepIds ? getModuleId() : null);
        module.setModuleName(getModuleName());
        for (Property property : getProperties()) {
            module.addProperty(property.asClientObject(keepIds));
        }
        return module;
    }

    /**
     * Updates ids of this module and its properties to those of specified module.
     */
    public void updateIds(Module module) {
        setModuleId(module.getModuleId());
        // Matching uses the full property key (onlyFundamental false), so each stored property
        // hands its ids to the own property with the same key, and own properties with no match
        // keep theirs.
        updateChildIds(getProperties(), module.getProperties(), (own, stored) -> own.shareSameKey(stored, false),
                Property::updateIds);
    }

    /**
     * Applies the name and properties of specified client module to this module. With a view
     * context, properties match by the fundamental part of their keys.
     */
    public void applyChanges(Module module, List<Object> deletedEntities, String viewContext) {
        setModuleName(module.getModuleName());
        // Any non-null view context, even an empty one, switches matching to the fundamental part
        // of the key.
        boolean onlyFundamental = viewContext != null;
        // With context "b", stored "@@a:X1" matches client "@@b:X1" on X1 and takes its values;
        // with no context the keys differ, so the stored property goes to deletedEntities and the
        // client one is added.
        applyChildChanges(getProperties(), module.getProperties(),
                (stored, client) -> stored.shareSameKey(client, onlyFundamental), Property::applyChanges,
                this::addProperty, deletedEntities);
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder("Module id: ").append(getModuleId()).append(" name: ")
                .append(getModuleName());
        for (Property property : getProperties()) {
            buffer.append("\n      ").append(property);
        }
        return buffer.toString();
    }

    @Override
    protected @Transient @JsonIgnore Object getFundamentalId() {
        return getModuleId();
    }

    @Override
    protected @Transient @JsonIgnore boolean businessKeyEquality(PersistentObject persistentObject) {
        // Only the name counts, and two modules without a name are equal, since areEquals treats
        // two nulls as equal.
        return persistentObject instanceof Module && areEquals(getModuleName(), ((Module) persistentObject).getModuleName());
    }

    @Override
    protected @Transient @JsonIgnore int getBusinessKeyHashCode() {
        // The hash is taken from the id alone and is 0 while the module is unsaved.
        return getIdHashCode();
    }
}
