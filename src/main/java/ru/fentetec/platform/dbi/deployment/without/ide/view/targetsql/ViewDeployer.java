/*
 * Holds view DDL read from target_sql files, keyed by class id, and attaches it to ddlutils
 * tables. fillViewDdl loads the map from an IFileWorker, saveViewsDdl copies one class's views
 * onto a Table, getCountViewDdl counts views, and clear empties the map between runs.
 */
package ru.fentetec.platform.dbi.deployment.without.ide.view.targetsql;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;

import org.apache.ddlutils.DeploymentLogger;
import org.apache.ddlutils.logging.LogManager;
import org.apache.ddlutils.model.Table;
import org.apache.ddlutils.model.ViewDdl;
import org.apache.ddlutils.pck.ElementPck;
import org.apache.ddlutils.pck.PckObject;

import ru.fentetec.platform.dbi.deployment.without.ide.DbiRuntimeException;
import ru.fentetec.platform.dbi.deployment.without.ide.Messages;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.ClassViewDdl;
import ru.fentetec.platform.dbi.deployment.without.ide.jaxb.HibernateClass;
import ru.fentetec.platform.dbi.deployment.without.ide.postgresql.utils.DeployerUtils;
import ru.fentetec.platform.dbi.deployment.without.ide.utils.file.IFileWorker;

/**
 * Обработчик при развертывании представлений из target_sql< >.sql файлов.
 */
public class ViewDeployer {
  /**
   * Keys are bare class ids; getCountViewDdl adds the "Z#" prefix to find the matching class
   * mapping.
   */
  private final Map<String, Set<ClassViewDdl>> classViewsDdl = Maps.newHashMap();
  private final DeploymentLogger deploymentLogger = LogManager.getDeploymentLogger(ViewDeployer.class);

  /**
   * Выделяет всю необходимую информацию о представлениях, содержащихся в target_sql fileName.sql файлах.
   *
   * @param fileWorker работа с файлами
   */
  public void fillViewDdl(IFileWorker fileWorker) {
    deploymentLogger.step(Messages.getString("ReadSqlFilesViews"));
    try {
      // putAll merges repeated loads, and a later set for the same class id replaces the earlier
      // one.
      classViewsDdl.putAll(fileWorker.getAllViewDdl());
    } catch (Exception e) {
      throw new DbiRuntimeException(e);
    }
  }

  public void saveViewsDdl(HibernateClass hibernateClass, Table table) {
    // The key comes from the class's "class-id" meta value; a class with no stored views leaves
    // the table unchanged.
    String classId = DeployerUtils.getMetaValue(hibernateClass, "class-id");
    Set<ClassViewDdl> viewsDdl = classViewsDdl.get(classId);
    if (viewsDdl == null)
      return;

    for (ClassViewDdl viewDdl : viewsDdl) {
      table.addViewDdl(new ViewDdl(viewDdl.getName(), viewDdl.getDdl()));
    }
  }

  public void clear() {
    classViewsDdl.clear();
  }

  public int getCountViewDdl(Map<String, PckObject> infoFromPck, Map<String, HibernateClass> mappingsOneLevel) {
    int count = 0;
    // Without package info, this counts the stored views whose class is in mappingsOneLevel: with
    // A holding 2 views, B holding 1 and only Z#A mapped, the result is 2. With package info, it
    // counts only elements flagged as deployed and ignores the stored map.
    if (infoFromPck.isEmpty()) {
      for (Map.Entry<String, Set<ClassViewDdl>> entry : classViewsDdl.entrySet()) {
        if (mappingsOneLevel.containsKey("Z#" + entry.getKey())) {
          count += entry.getValue().size();
        }
      }

    } else {
      for (PckObject object : infoFromPck.values()) {
        for (ElementPck element : object.getView()) {
          if (element.isDeployed()) {
            count++;
          }
        }
      }
    }
    return count;
  }

}
