/*
 * JAXB model of a mapped class element with its nested joined-subclass and subclass elements, its
 * columns, meta entries and optional composite id and join. When a join is present, the getters
 * for table, schema, meta and columns replace the class's own values with the join's on every
 * call, and the meta lookups follow the same rule. Parent links of child classes are set only as a
 * side effect of getChildClasses.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.jaxb;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@XmlAccessorType(XmlAccessType.PROPERTY)
@XmlRootElement(name = "class")
public class HibernateClass {
  private String table;
  private String name;
  private String schema;
  private List<MetaElement> meta;
  private List<ColumnElement> columns;
  private List<HibernateClass> childClasses;
  private HibernateJoin join;

  private HibernateClass parentClass;
  private CompositeKey compositeId;

  @XmlElement(name = "join", type = HibernateJoin.class)
  public void setJoin(HibernateJoin join) {
    this.join = join;
  }

  public List<MetaElement> getMeta() {
    // Overwrites the field with the join's list, so a list set through setMeta is lost once a join
    // is present.
    if (join != null) {
      meta = join.getMeta();
    }
    if (meta == null) {
      setMeta(new ArrayList<>());
    }
    return meta;
  }

  public void setMeta(List<MetaElement> meta) {
    this.meta = meta;
  }

  public String getTable() {
    if (join != null) {
      table = join.getTable();
    }
    return table;
  }

  @XmlAttribute
  public void setTable(String table) {
    this.table = table;
  }

  public String getName() {
    return name;
  }

  @XmlAttribute
  public void setName(String name) {
    this.name = name;
  }

  public String getSchema() {
    if (join != null) {
      schema = join.getSchema();
    }
    return schema;
  }

  @XmlAttribute
  public void setSchema(String schema) {
    this.schema = schema;
  }

  public List<ColumnElement> getColumns() {
    if (join != null) {
      columns = join.getColumns();
    }
    if (columns == null) {
      setColumns(new ArrayList<>());
    }
    return columns;
  }

  /**
   * Each listed element name becomes an instance of the matching column subclass, all kept in
   * document order in one list.
   */
  @XmlElements({@XmlElement(name = "id", type = IdElement.class),
      @XmlElement(name = "version", type = VersionElement.class),
      @XmlElement(name = "many-to-one", type = ManyToOneElement.class),
      @XmlElement(name = "property", type = PropertyElement.class),
      @XmlElement(name = "component", type = ComponentElement.class),
      @XmlElement(name = "key", type = KeyElement.class),
      @XmlElement(name = "discriminator", type = DiscriminatorElement.class)})
  public void setColumns(List<ColumnElement> columns) {
    this.columns = columns;
  }

  public List<HibernateClass> getChildClasses() {
    if (this.childClasses != null) {
      // Each call sets this class as the parent of every child, so getParentClass is filled only
      // after some caller has read the children of the parent.
      this.childClasses.forEach((HibernateClass cls) -> cls.setParentClass(this));
    } else {
      setChildClasses(new ArrayList<>());
    }
    return this.childClasses;
  }

  /**
   * Direct children come first, then each child's descendants in order: for A with children B and
   * C, where B has child D, the result is B, C, D.
   */
  public List<HibernateClass> getChildClassesRecursive() {
    List<HibernateClass> result = new ArrayList<>();
    result.addAll(getChildClasses());
    // The field is read only after getChildClasses, which has replaced a null list with an empty
    // one.
    if (!childClasses.isEmpty()) {
      for (HibernateClass hbClass : childClasses) {
        result.addAll(hbClass.getChildClassesRecursive());
      }
    }
    return result;
  }

  @XmlElements({@XmlElement(name = "joined-subclass", type = HibernateClass.class),
      @XmlElement(name = "subclass", type = HibernateClass.class)})
  public void setChildClasses(List<HibernateClass> childClasses) {
    this.childClasses = childClasses;
  }

  public void setParentClass(HibernateClass parentClass) {
    this.parentClass = parentClass;
  }

  public HibernateClass getParentClass() {
    return parentClass;
  }

  public String getKeyAttr() {
    return getElementValue("clsprmkey");
  }

  public String getClassId() {
    return getElementValue("class-id");
  }

  public String getAbstractClassesChildren() {
    return getElementValue("abstract-classes-children");
  }

  public boolean getAccessInstance() {
    return Boolean.parseBoolean(getElementValue("access-instance"));
  }

  /**
   * Works like the lookup in ColumnElement but first copies the join's meta into the field; the
   * first case-insensitive match wins, and the result is null when nothing matches.
   */
  private String getElementValue(String name) {
    if (join != null) {
      meta = join.getMeta();
    }
    if (meta == null || meta.isEmpty()) {
      return null;
    }
    Optional<MetaElement> element = meta.stream()
        .filter(m -> m.getAttribute().equalsIgnoreCase(name))
        .findFirst();
    return element.isPresent() ? element.get().getValue() : null;
  }

  public CompositeKey getCompositeId() {
    return compositeId;
  }

  @XmlElement(name = "composite-id")
  public void setCompositeId(CompositeKey compositeId) {
    this.compositeId = compositeId;
  }

  public String getTempType() {
    return getElementValue("temp-type");
  }

  /**
   * True whenever a temp-type entry exists, whatever its value.
   */
  public boolean isTemp() {
    return getTempType() != null;
  }

  public String getProfileId() {
    return getElementValue("profile-id");
  }

  /**
   * Scans getColumns, so with a join the join's columns are checked; column attributes equal to id
   * in any letter case count, and null ones are skipped.
   */
  public boolean isHasId() {
    for (ColumnElement column : getColumns()) {
      if (null != column.getColumn() && column.getColumn().equalsIgnoreCase("id")) {
        return true;
      }
    }
    return false;
  }
}
