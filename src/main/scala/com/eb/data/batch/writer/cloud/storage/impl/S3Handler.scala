package com.eb.data.batch.writer.cloud.storage.impl

import com.amazonaws.services.s3.{AmazonS3, AmazonS3ClientBuilder, AmazonS3URI}

object S3Handler {

  private lazy val s3: AmazonS3 = AmazonS3ClientBuilder.defaultClient()

  /**
   * Whether any object's key starts with the key of s3uri, e.g. s3://bucket/events/yyyy=2026/mmddhh=120100.
   */
  def doesObjectExist(s3uri: String): Boolean = {
    val uri = new AmazonS3URI(s3uri)
    s3.listObjectsV2(uri.getBucket, uri.getKey).getKeyCount > 0
  }
}
