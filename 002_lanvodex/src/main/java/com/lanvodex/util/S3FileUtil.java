/*
 * Moves files between this device and cloud storage. It downloads by streaming a URL into a local
 * file, and uploads by posting a multipart form to the configured upload API.
 */
package com.lanvodex.util;

import com.lanvodex.Config;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class S3FileUtil {
    private static final Logger logger = LogManager.getLogger(S3FileUtil.class);

    private static final int BYTE_READ_BUFFER_CAP = 4096;

    /**
     * Overwrites targetPath with the URL's bytes; try-with-resources closes both streams even when
     * a read or write fails.
     */
    public void downloadFromS3Url(String s3Url, String targetPath) throws IOException {
        try (BufferedInputStream in = new BufferedInputStream(new URL(s3Url).openStream());
                FileOutputStream out = new FileOutputStream(targetPath)) {
            byte dataBuffer[] = new byte[BYTE_READ_BUFFER_CAP];
            int bytesRead;
            // read returns -1 only at end of stream, and each pass writes just the bytesRead it
            // got, so a short final chunk is not padded.
            while ((bytesRead = in.read(dataBuffer, 0, BYTE_READ_BUFFER_CAP)) != -1) {
                out.write(dataBuffer, 0, bytesRead);
            }
            out.flush();
        }
    }

    public boolean uploadFile(String bucketName, String s3FileKey, String token, String srcFile) {
        // Always asks for a public object; the key and bucket go as form fields and the file as
        // the myFile part.
        HttpResponse<String> response = Unirest.post(Config.s3UploadFileAPI)
                .field("bucketName", bucketName)
                .field("keyName", s3FileKey)
                .field("isPublic", "true")
                .field("myFile", new File(srcFile))
                .asString();

        // isSuccess covers 2xx statuses; any other status is logged and reported as false rather
        // than thrown.
        if (response.isSuccess()) {
            logger.info(srcFile + " was successfully uploaded to cloud storage");
            return true;
        } else {
            logger.warn(srcFile + " upload request was not successful - Returned status: " + response.getStatus());
            return false;
        }
    }
}
