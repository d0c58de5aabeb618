/*
 * Static JPA metamodel for Property: typed attribute handles for criteria queries, plus string
 * constants naming the same attributes for string-based lookups.
 */
package com.landetia.vsoweb.client.model.component;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@SuppressWarnings("PMD.MethodNamingConventions")
@StaticMetamodel(Property.class)
public abstract class Property_ {
    /**
     * These stay null until the persistence provider fills them in when the persistence unit
     * starts.
     */
    public static volatile SingularAttribute<Property, String> propertyKey;
    public static volatile SingularAttribute<Property, String> defaultValue;
    public static volatile SingularAttribute<Property, Module> module;
    public static volatile SingularAttribute<Property, Long> propertyId;

    /**
     * Each value must match its field name in Property.
     */
    public static final String PROPERTY_KEY = "propertyKey";
    public static final String DEFAULT_VALUE = "defaultValue";
    public static final String MODULE = "module";
    public static final String PROPERTY_ID = "propertyId";
}
