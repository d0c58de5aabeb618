package com.landetia.vsoweb.client.model.component;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.landetia.vsoweb.client.model.PersistentObject;

import javax.persistence.Basic;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An Entity representing a Property.
 */
@Entity
@Table(name = "property", schema = "components")
@NamedQueries({
        @NamedQuery(name = Property.FIND_ALL_PROPERTIES_QUERY, query = "select o from Property o" ),
        @NamedQuery(name = Property.FIND_BY_PROPERTYID_QUERY, query = "select o from Property o where o.propertyId = :propertyId" )
})
@XmlAccessorType(XmlAccessType.FIELD)
@SequenceGenerator(name = "hibernate_seq", schema = "public", sequenceName = "hibernate_sequence", allocationSize = 1)
public class Property extends PersistentObject {
    public static final String FIND_ALL_PROPERTIES_QUERY = "Property.findAllProperties";
    public static final String FIND_BY_PROPERTYID_QUERY = "Property.findByPropertyId";
    // Must stay equal to the ":propertyId" parameter in the query text above; renaming one without
    // the other breaks lookups by id.
    public static final String FIND_BY_PROPERTYID_PARAM1 = "propertyId";

    private static final long serialVersionUID = 4748859540351767602L;
    // With allocationSize = 1 on the generator, each new id is taken from hibernate_sequence one
    // at a time, with no block of values reserved in memory.
    @Id
    @Basic(optional = false)
    @javax.persistence.Column(name = "property_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hibernate_seq")
    private Long propertyId;

    // Required and loaded lazily. Left out of XML, JSON and GWT serialization, so a serialized
    // property never carries its module.
    @ManyToOne(optional = false, fetch = FetchType.LAZY)
    @JoinColumn(name = "module_id")
    @XmlTransient
    @JsonIgnore
    @GwtTransient
    private Module module;

    @Basic(optional = false)
    @javax.persistence.Column(name = "property_key")
    private String propertyKey;

    @Basic(optional = true)
    @javax.persistence.Column(name = "default_value")
    private String defaultValue;

    // Not stored and not written to XML or JSON. It exists only on the in-memory object and is
    // null again after the entity is reloaded.
    @Transient
    @XmlTransient
    @JsonIgnore
    private String userValue = null;

    /**
     * Instantiates a new property.
     */
    public Property() {
        // default
    }

    /**
     * Instantiates a new property with the given key.
     *
     * @param key the key
     */
    public Property(final String key) {
        this();
        setPropertyKey(key);
    }

    /**
     * Sets the property identifier.
     *
     * @param propertyId the new property identifier
     */
    public void setPropertyId(final Long propertyId) {
        this.propertyId = propertyId;
    }

    public Long getPropertyId() {
        return propertyId;
    }

    /**
     * Sets the module.
     *
     * @param module the new module
     */
    public void setModule(final Module module) {
        this.module = module;
    }

    @Transient
    @JsonIgnore
    public Module getModule() {
        return module;
    }

    /**
     * Sets the property key.
     *
     * @param propertyKey the new property key
     */
    public void setPropertyKey(final String propertyKey) {
        this.propertyKey = propertyKey;
    }

    /**
     * Gets the property key.
     *
     * @return the property key
     */
    public String getPropertyKey() {
        return propertyKey;
    }

    /**
     * Check if a property has a specific key.
     *
     * @param key the key to compare
     * @return true, if the property has the key otherwise false
     */
    public boolean hasKey(final String key) {
        // A null property key never matches, even when key is null too.
        return ((getPropertyKey() != null) && getPropertyKey().equals(key));
    }

    /**
     * Sets the default value.
     *
     * @param defaultValue the new default value
     */
    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Gets the default value.
     *
     * @return the default value
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the user value.
     *
     * @param userValue the new user value
     */
    public void setUserValue(final String userValue) {
        this.userValue = userValue;
    }

    /**
     * Gets the user value.
     *
     * @return the user value
     */
    public String getUserValue() {
        return userValue;
    }

    /**
     * Creates a copy of this property for the client, without the module link.
     *
     * @param keepIds whether the identifier is copied
     * @return the copy
     */
    public Property asClientObject(final boolean keepIds) {
        // The copy never gets the module, so it has no link back to its parent. With keepIds false
        // its identifier is null.
        final Property prop = new Property();
        if (keepIds) {
            prop.setPropertyId(getPropertyId());
        } else {
            prop.setPropertyId(null);
        }

        prop.setPropertyKey(getPropertyKey());
        prop.setDefaultValue(getDefaultValue());
        prop.setUserValue(getUserValue());

        return prop;
    }

    // Copies only the identifier. storedProperty must not be null.
    public void updateIds(final Property storedProperty) {
        setPropertyId(storedProperty.getPropertyId());

    }

    // Copies key, default value and user value, but leaves this object's identifier and module
    // untouched.
    public void applyChanges(final Property property) {
        this.setPropertyKey(property.getPropertyKey());
        this.setDefaultValue(property.getDefaultValue());
        this.setUserValue(property.getUserValue());

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        String res = "Property id: " + getPropertyId();
        res += " key: " + getPropertyKey();
        // "value" is the default value; the user value follows separately.
        res += " value: " + getDefaultValue();
        res += " user value: " + getUserValue();
        return res;
    }

    /**
     * For a given Property check if it shares the same key with this Property.
     * The decision of sameness is made based on the proper extracted key. Key extraction can be made depending
     * on 'onlyFundamental' parameter.
     *
     * @param property        the Property with which we want to check sameness
     * @param onlyFundamental if true, the fundamental portion will be extract from the VCid
     * @return true, if Properties share the same key otherwise false.
     */
    @Transient
    @JsonIgnore
    public boolean shareSameKey(final Property property, final boolean onlyFundamental) {

        // property must not be null in either branch.
        if (onlyFundamental) {

            return areEquals(extractFundamentalKey(), property.extractFundamentalKey());
        } else {
            return areEquals(getPropertyKey(),
                    property.getPropertyKey());
        }
    }

    /**
     * Extracts the fundamental portion of the VCid associated to the Property.
     * That would be the VCid without the leading @@<collector URI>: but including
     * the period if it exists.
     * Keys not starting with @@ are returned unchanged; a null key gives null.
     *
     * @return the fundamental VCid portion
     */
    public String extractFundamentalKey() {
        String fundamentalKey = getPropertyKey();

        if (fundamentalKey != null && fundamentalKey.startsWith("@@")) {
            final int vcSepPos = fundamentalKey.indexOf(":");

            // The first colon is the separator, and the key is cut only when something follows it.
            // "@@abc:X1" gives "X1", while "@@abc:" and "@@abc" come back unchanged. Because the
            // key starts with "@@", a found colon is at index 2 or later, so the > 0 test only
            // rules out -1.
            if (vcSepPos > 0 && (vcSepPos + ":".length()) < fundamentalKey.length()) {
                fundamentalKey = fundamentalKey.substring(vcSepPos + ":".length());
            }
        }

        return fundamentalKey;
    }

    @Transient
    @JsonIgnore
    protected Object getFundamentalId() {
        // Null until an id is generated on insert or copied in by updateIds.
        return getPropertyId();
    }

    @Transient
    @JsonIgnore
    protected boolean businessKeyEquality(final PersistentObject aPersObj) {
        // Only key and default value count here; user value, identifier and module are ignored,
        // and any non-Property object is unequal.
        if (aPersObj instanceof Property) {
            final Property other = (Property) aPersObj;
            return areEquals(this.getPropertyKey(), other.getPropertyKey())
                    && areEquals(this.getDefaultValue(), other.getDefaultValue());
        }
        return false;
    }

    @Transient
    @JsonIgnore
    protected int getBusinessKeyHashCode() {
        return getIdHashCode();
    }
}
