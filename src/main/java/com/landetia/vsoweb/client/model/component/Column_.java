/*
 * JPA static metamodel for Column. The provider fills the volatile attribute fields at startup for
 * typed criteria queries, and the string constants give the same attribute names for string-based
 * paths; both must match Column's field names.
 */
package com.landetia.vsoweb.client.model.component;

import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Column.class)
public abstract class Column_ {
	public static volatile SingularAttribute<Column, Long> columnId;
	public static volatile SingularAttribute<Column, Integer> orderIndex;
	public static volatile SingularAttribute<Column, Double> widthPct;
	public static volatile SingularAttribute<Column, Page> page;
	public static volatile SingularAttribute<Column, String> columnName;

	public static final String COLUMN_ID = "columnId";
	public static final String ORDER_INDEX = "orderIndex";
	public static final String WIDTH_PCT = "widthPct";
	public static final String PAGE = "page";
	public static final String COLUMN_NAME = "columnName";
}
