package com.eb.data.batch.writer.cloud.storage.impl

import java.net.URI

import com.google.cloud.NoCredentials
import com.google.cloud.storage.Storage.BlobListOption
import com.google.cloud.storage.{Storage, StorageOptions}

object GCSHandler {

  /** Set gcs.host (e.g. http://localhost:4443) to reach a Cloud Storage emulator, unauthenticated. */
  val HostProperty = "gcs.host"

  private lazy val storage: Storage = Option(System.getProperty(HostProperty)) match {
    case Some(host) => StorageOptions.newBuilder().setHost(host).setProjectId("local").setCredentials(NoCredentials.getInstance()).build().getService
    case None => StorageOptions.getDefaultInstance.getService
  }

  /**
   * Whether any object of inputPath's bucket has a name that starts with path's object part, e.g.
   * path gs://bucket/events/yyyy=2026/mmddhh=120100 under inputPath gs://bucket/events/.
   */
  def doesObjectExist(inputPath: String, path: String): Boolean = {
    val bucket = new URI(inputPath).getHost
    val prefix = path.stripPrefix(s"gs://$bucket/")
    storage.list(bucket, BlobListOption.prefix(prefix), BlobListOption.pageSize(1)).getValues.iterator.hasNext
  }
}
