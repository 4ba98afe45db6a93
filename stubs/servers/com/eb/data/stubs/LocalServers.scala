// Starts, on localhost, what the batches talk to on this machine: the MongoDB stand-in
// (mongo-java-server, in memory, port 27017), the real ZooKeeper server (port 2181) seeded from
// stubs/sample/zookeeper, the coin-toss stand-in (8090), the AWS stand-in (4566) with the SSM
// parameters of stubs/sample/ssm-parameters.properties and S3 buckets below target/cloud, and the
// Cloud Storage stand-in (4443) on the same folder. Runs until stopped.
package com.eb.data.stubs

import java.io.FileInputStream
import java.nio.file.{Files, Path, Paths}
import java.util.Properties

import de.bwaldvogel.mongo.MongoServer
import de.bwaldvogel.mongo.backend.memory.MemoryBackend
import org.apache.curator.framework.CuratorFrameworkFactory
import org.apache.curator.retry.RetryOneTime
import org.apache.curator.test.TestingServer

import scala.collection.JavaConverters._

object LocalServers {

  def startMongo(port: Int): MongoServer = {
    val server = new MongoServer(new MemoryBackend())
    server.bind("localhost", port)
    server
  }

  /** Creates one node per file below dir, at the file's relative path, holding its content. */
  def seedZookeeper(connectString: String, dir: Path): Unit = {
    val curator = CuratorFrameworkFactory.newClient(connectString, new RetryOneTime(100))
    curator.start()
    try Files.walk(dir).iterator.asScala.filter(Files.isRegularFile(_)).foreach { file =>
      val node = "/" + dir.relativize(file).iterator.asScala.mkString("/")
      if (curator.checkExists().forPath(node) != null) curator.delete().forPath(node)
      curator.create().creatingParentsIfNeeded().forPath(node, Files.readAllBytes(file))
    } finally curator.close()
  }

  def main(args: Array[String]): Unit = {
    val cloudRoot = Files.createDirectories(Paths.get("target/cloud"))
    val parameters = new Properties()
    parameters.load(new FileInputStream("stubs/sample/ssm-parameters.properties"))

    startMongo(27017)
    val zookeeper = new TestingServer(2181, Files.createTempDirectory("zookeeper").toFile, true)
    seedZookeeper(zookeeper.getConnectString, Paths.get("stubs/sample/zookeeper"))
    new CoinTossStandIn(8090)
    new AwsStandIn(4566, parameters.asScala.toMap, cloudRoot)
    new GcsStandIn(4443, cloudRoot)
    println("MongoDB localhost:27017, ZooKeeper localhost:2181, coin toss http://localhost:8090, " +
      "AWS http://localhost:4566, Cloud Storage http://localhost:4443: running until stopped")
    Thread.currentThread.join()
  }
}
