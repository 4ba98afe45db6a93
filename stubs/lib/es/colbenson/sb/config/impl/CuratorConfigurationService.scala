// Stand-in for the configuration library's CuratorConfigurationService, which no registry serves:
// reads each site's configuration of a service from ZooKeeper, one child node per site id under
// basePath/service, through the Curator client it is given.
package es.colbenson.sb.config.impl

import com.google.common.util.concurrent.AbstractIdleService
import es.colbenson.sb.config.Configuration
import org.apache.curator.framework.CuratorFramework

import scala.collection.JavaConverters._

class CuratorConfigurationService(dao: JsonConfigurationDAO, curator: CuratorFramework, basePath: String)
  extends AbstractIdleService {

  override def startUp(): Unit = ()

  override def shutDown(): Unit = ()

  /** Site id to configuration; empty when the service has no node. */
  def getServiceConfigs(service: String): java.util.Map[String, Configuration] = {
    val servicePath = s"$basePath/$service"
    if (curator.checkExists().forPath(servicePath) == null) new java.util.HashMap[String, Configuration]()
    else curator.getChildren.forPath(servicePath).asScala
      .map(siteId => siteId -> dao.read(curator.getData.forPath(s"$servicePath/$siteId")))
      .toMap.asJava
  }
}
