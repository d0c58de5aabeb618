/*
 * Maps one column of a page to the components.column table, carrying its name, position and width
 * share, and converts it to and from a detached client copy. asClientObject builds the copy that
 * is sent out, updateIds copies the generated id back from it after saving, and applyChanges
 * copies the edited name, order and width into the managed entity. Equality and hashing go through
 * PersistentObject via getFundamentalId, businessKeyEquality and getBusinessKeyHashCode, and
 * compareTo sorts columns by orderIndex.
 */
package com.landetia.vsoweb.client.model.component;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.gwt.user.client.rpc.GwtTransient;
import com.landetia.vsoweb.client.model.PersistentObject;

import javax.persistence.Basic;
import javax.persistence.Entity;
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

@Entity
@Table(name = "column", schema = "components")
@NamedQueries({ @NamedQuery(name = "Column.findAllColumns", query = "select o from Column o"),
        @NamedQuery(name = "Column.findByColumnId", query = "select o from Column o where o.columnId = :columnId") })
@XmlAccessorType(XmlAccessType.FIELD)
@SequenceGenerator(name = "hibernate_seq", schema = "public", sequenceName = "hibernate_sequence", allocationSize = 1)
public class Column extends PersistentObject implements Comparable<Column> {

    // Names of the named queries declared above and of the parameter bound in findByColumnId; they
    // must stay equal to those strings.
    public static final String FIND_ALL_COLUMNS_QUERY = "Column.findAllColumns";
    public static final String FIND_BY_COLUMNID_QUERY = "Column.findByColumnId";
    public static final String FIND_BY_COLUMNID_PARAM1 = "columnId";

    private static final long serialVersionUID = 8044848149671963199L;

    @Id
    @Basic(optional = false)
    @javax.persistence.Column(name = "column_id")
    @GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "hibernate_seq")
    private Long columnId;

    // Owning page, kept out of XML, JSON and GWT serialization, so client copies carry no page
    // link; since the join is not optional, a column must have a page set before it is persisted.
    @ManyToOne(optional = false)
    @JoinColumn(name = "page_id")
    @XmlTransient
    @JsonIgnore
    @GwtTransient
    private Page page;

    @Basic(optional = true)
    @javax.persistence.Column(name = "column_name")
    private String columnName;

    @Basic(optional = false)
    @javax.persistence.Column(name = "order_index")
    private Integer orderIndex;

    @Basic(optional = false)
    @javax.persistence.Column(name = "width_pct")
    private Double widthPct;

    // Lazily built identifier cached by getKey; it is not persisted and is not kept through Java
    // serialization.
    @Transient
    private transient String key = null;

    public void setColumnId(Long columnId) {
        this.columnId = columnId;
    }

    public Long getColumnId() {
        return columnId;
    }

    @JsonIgnore
    public String getKey() {
        // Computed once and then cached. With id 42 the key is "42"; without an id it is the
        // current millis followed by a random double, and it is not replaced when an id is
        // assigned later.
        if (key == null) {
            if (getColumnId() != null) {
                key = getColumnId().toString();
            } else {
                key = "" + System.currentTimeMillis() + Math.random();
            }
        }
        return key;
    }

    protected void setKey(String key) {
        this.key = key;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    public Page getPage() {
        return page;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getColumnName() {
        // Fills in and stores a default name from the order index, so index 3 gives "column3"; a
        // null index gives "columnnull".
        if (columnName == null) {
            columnName = "column" + getOrderIndex();
        }
        return columnName;
    }

    public void setOrderIndex(Integer orderIndex) {
        this.orderIndex = orderIndex;
    }

    public Integer getOrderIndex() {
        return orderIndex;
    }

    public void setWidthPct(Double widthPct) {
        this.widthPct = widthPct;
    }

    public Double getWidthPct() {
        return widthPct;
    }

    // Builds a detached copy without the page link or the cached key; with keepIds false the copy
    // has a null id, so it carries no database identity. Reading the name through the getter also
    // stores the default name on this object.
    public Column asClientObject(boolean keepIds) {
        Column column = new Column();
        if (keepIds) {
            column.setColumnId(getColumnId());
        } else {
            column.setColumnId(null);
        }
        column.setColumnName(getColumnName());
        column.setOrderIndex(getOrderIndex());
        column.setWidthPct(getWidthPct());
        return column;
    }

    /**
     * Updates the id of this column to that of specified column.
     * 
     * @param column
     *            Client object to read the id from.
     */
    public void updateIds(Column column) {
        setColumnId(column.getColumnId());
    }

    /**
     * Applies the name, order index and width of specified client object to this object.
     * 
     * @param column
     *            Client object to read the changes from.
     */
    public void applyChanges(Column column) {
        setColumnName(column.getColumnName());
        setOrderIndex(column.getOrderIndex());
        setWidthPct(column.getWidthPct());
    }

    @Override
    public String toString() {
        String res = "Column id: " + getColumnId();
        res += " name: " + getColumnName();
        res += " index: " + getOrderIndex();
        res += " width: " + getWidthPct();
        return res;
    }

    @Override
    @Transient
    @JsonIgnore
    protected Object getFundamentalId() {
        return getColumnId();
    }

    @Override
    @Transient
    @JsonIgnore
    public boolean businessKeyEquality(PersistentObject aPersObj) {

        // Compares only name, order and width; id and page are ignored, and any object that is not
        // a Column gives false.
        if (aPersObj instanceof Column) {
            Column column = (Column) aPersObj;
            return areEquals(getColumnName(), column.getColumnName()) && areEquals(getOrderIndex(), column.getOrderIndex())
                    && areEquals(getWidthPct(), column.getWidthPct());
        }
        return false;
    }

    @Override
    @Transient
    @JsonIgnore
    protected int getBusinessKeyHashCode() {
        return getIdHashCode();
    }

    @Override
    public int compareTo(Column otherColumn) {
        // Sorts ascending by orderIndex; both indexes must be non-null, because unboxing a null
        // throws NullPointerException.
        return (this.getOrderIndex() - otherColumn.getOrderIndex());
    }

    public static Column newColumn(int orderIndex, double widthPct) {
        Column col = new Column();
        col.setOrderIndex(orderIndex);
        col.setWidthPct(widthPct);
        // Called only to store the default name, so orderIndex 2 gives columnName "column2".
        col.getColumnName();

        return col;
    }
}
