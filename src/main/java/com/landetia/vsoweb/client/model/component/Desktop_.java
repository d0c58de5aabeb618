/*
 * JPA static metamodel for Desktop, with pages typed as a list attribute. The provider sets the
 * volatile fields at startup, and the constants repeat each attribute name, which must match the
 * fields in Desktop.
 */
package com.landetia.vsoweb.client.model.component;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Desktop.class)
public abstract class Desktop_ {
	public static volatile SingularAttribute<Desktop, String> desktopName;
	public static volatile ListAttribute<Desktop, Page> pages;
	public static volatile SingularAttribute<Desktop, Long> desktopId;
	public static volatile SingularAttribute<Desktop, String> applicationCode;
	
	public static final String DESKTOP_NAME = "desktopName";
	public static final String PAGES = "pages";
	public static final String DESKTOP_ID = "desktopId";
	public static final String APPLICATION_CODE = "applicationCode";
	
}
