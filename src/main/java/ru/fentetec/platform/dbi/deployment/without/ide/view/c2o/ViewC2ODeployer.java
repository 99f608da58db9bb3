/*
 * Collects per-table lists of ViewC2OData in a sorted map, which callers fill through
 * getDataViewC2O, and turns them into create or drop DDL through ViewC2OUtils. init must run
 * before each pass: it empties the map and records the owner schema, the external-model flag and
 * whether stale views are dropped. When creating, each class's data is first appended to the list
 * of every ancestor that has data of its own. When dropping, and only if cleanup is enabled, views
 * named vw_c2o_ in the owner schema whose suffix is no longer a key are dropped as well.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.c2o;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import javax.sql.DataSource;

import org.apache.ddlutils.model.Database;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.IDeployer;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiCleanerArchive;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.DbiDeployerArchive;

/**
 * Вспомогательный обработчик при развертывании представлений связи каждого с каждым.<br>
 *
 */
public class ViewC2ODeployer {

  private static final String VIEW_NAME = "viewname";
  /**
   * Its length is cut from the view names returned by the query to recover the map key, so it must
   * match the LIKE pattern in GET_VIEW_NAMES_FROM_PG.
   */
  private static final String VIEW_PREFIX = "vw_c2o_";

  /**
   * The owner is bound as a LIKE pattern for schemaname, not as an exact name.
   */
  private static final String GET_VIEW_NAMES_FROM_PG = "select viewname from pg_catalog.pg_views where viewname like 'vw_c2o_%' and schemaname like ?;";

  /**
   * Keyed by table name; the TreeMap makes scripts come out in key order, and the getter exposes
   * this live map so callers can fill it between init and getViewDdlScripts.
   */
  protected final SortedMap<String, List<ViewC2OData>> dataViewC2O = Maps.newTreeMap();
  private String owner;
  private boolean dropInvalidViws;
  /**
   * Looked up with "Z#" plus a map key, both to filter an external model and to walk the parent
   * chain.
   */
  private Map<String, HibernateClass> classes;
  private boolean isExternalModel;

  public ViewC2ODeployer(Map<String, HibernateClass> classes) {
    this.classes = classes;
  }

  public Map<String, List<ViewC2OData>> getDataViewC2O() {
    return dataViewC2O;
  }

  /**
   * Инициализация.
   *
   * @param owner владелец схемы базы данных
   * @param isPck признак установки пакета
   * @param deployer вышестоящий класс, осуществляющий развертывание
   * @param isExternalModel признак является ли вход внешней моделью. В случае true - для внешней модели не нужно
   *          заниматься удалением rtl
   */
  public void init(String owner, boolean isPck, IDeployer deployer, boolean isExternalModel) {
    dataViewC2O.clear();

    this.owner = owner;
    this.isExternalModel = isExternalModel;
    // Stale-view cleanup is enabled only when this is neither a package install nor an external
    // model, and the deployer is one of the two archive types.
    this.dropInvalidViws = !isPck && !isExternalModel
      && (deployer instanceof DbiDeployerArchive || deployer instanceof DbiCleanerArchive);
  }

  /**
   * Создает/удаляет представление связи каждого с каждым.
   *
   * @param isCreate признак создание/удаление
   * @param dbModel объектная модель БД
   * @param destDataSource источник данных
   * @return DDL-скрипты
   */
  public List<String> getViewDdlScripts(boolean isCreate, Database dbModel, DataSource destDataSource) {
    List<String> result = new ArrayList<>();

    if (isCreate) {
      // Ancestor merging is done only for creation, because drop scripts need nothing but the
      // keys.
      addCollectionsInChildClasses();
    }

    dataViewC2O.forEach((k, v) -> {
      // In an external model, keys without a matching class are skipped for both create and drop.
      if (isExternalModel && !classes.containsKey("Z#" + k)) {
        return;
      }
      String ddlViewC2O = isCreate ? ViewC2OUtils.generateDDLViewC2O(k, v, dbModel) : ViewC2OUtils.generateDropViewC2O(k);
      if (!ddlViewC2O.isEmpty()) {
        result.add(ddlViewC2O);
      }
    });

    // Stale views are appended after the regular drops and are checked against the current keys.
    if (dropInvalidViws && !isCreate) {
      result.addAll(getDropInvalidViewDdlScripts(destDataSource));
    }

    return result;
  }

  /**
   * Создает скрипты для удаления запрещенных представлений.<br>
   * Считается, что запрещенное представление - это представления, которое было раньше разрешено, но стало
   * запрещенным.<br>
   *
   * @param destDataSource источник данных
   * @return DDL-скрипты
   */
  public List<String> getDropInvalidViewDdlScripts(DataSource destDataSource) {
    List<String> result = new ArrayList<>();

    try (Connection connection = destDataSource.getConnection();
      PreparedStatement preparedStatement = connection.prepareStatement(GET_VIEW_NAMES_FROM_PG)) {
      preparedStatement.setString(1, this.owner);
      try (ResultSet resultSet = preparedStatement.executeQuery()) {
        while (resultSet.next()) {
          String viewName = resultSet.getString(VIEW_NAME);
          // For example, "vw_c2o_abc" yields the key "abc".
          String tableName = viewName.substring(VIEW_PREFIX.length());

          // Both the name as stored and its upper-case form are tried, so a key kept as "ABC"
          // still matches the view vw_c2o_abc.
          if (!dataViewC2O.containsKey(tableName) && !dataViewC2O.containsKey(tableName.toUpperCase())) {
            result.add(ViewC2OUtils.generateDropViewC2O(tableName));
          }
        }
      }
    } catch (SQLException e) {
      // A query failure is rethrown unchecked, so no partial script list is returned.
      throw new DbiRuntimeException(e);
    }

    return result;
  }

  /**
   * Добавляет коллекции из всех потомков к родителю.
   */
  private void addCollectionsInChildClasses() {
    // Merged lists are gathered here and applied only after the loop, so the map is not modified
    // while it is iterated and a child's data added to a parent is not pushed further a second
    // time.
    Map<String, List<ViewC2OData>> dataViewC2OWithChildAttrs = Maps.newHashMap();

    for (Map.Entry<String, List<ViewC2OData>> dataEntry : dataViewC2O.entrySet()) {
      String key = dataEntry.getKey();
      List<ViewC2OData> data = Lists.newArrayList(dataEntry.getValue());
      if (data.isEmpty()) {
        continue;
      }

      HibernateClass hibernateClass = classes.get("Z#" + key);
      // A key with no class has no ancestors and contributes to no one.
      HibernateClass parentHibernateClass = hibernateClass == null ? null : hibernateClass.getParentClass();
      while (parentHibernateClass != null) {
        List<ViewC2OData> parentData = dataViewC2O.get(parentHibernateClass.getClassId());
        // Ancestors without a list of their own are passed over, but the walk goes on above them:
        // with C extending B extending A, and data only for C and A, C's data lands in A's list.
        if (parentData != null && !parentData.isEmpty()) {
          List<ViewC2OData> parentDataWithChildAttrs = dataViewC2OWithChildAttrs
            .computeIfAbsent(parentHibernateClass.getClassId(), k -> Lists.newArrayList(parentData));
          parentDataWithChildAttrs.addAll(data);
        }
        parentHibernateClass = parentHibernateClass.getParentClass();
      }
    }

    // Only parent entries are replaced; child entries keep their own data.
    dataViewC2O.putAll(dataViewC2OWithChildAttrs);
  }

}
