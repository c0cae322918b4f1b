/*
 * Loads the program's settings into static fields that the rest of the program reads directly, so
 * building one Config at start-up is what fills them. Settings shared by every installation come
 * from the bundled config.properties resource on the classpath. Paths that differ per installation
 * come from a JSON file whose path the caller passes in. Every value is required: a missing
 * property or JSON key makes the constructor throw, and building a second Config overwrites every
 * field.
 */
package com.lanvodex;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class Config {
    /**
     * Static and unsynchronised; these hold null or 0 until the constructor has run, so any code
     * reading them must run after Config is built.
     */
    public static String databaseURL;
    public static String databaseClass;
    public static String databaseUsername;
    public static String databasePassword;
    public static int port;
    public static int analyzeInterval;
    public static String tcpHost;
    public static String tcpPort;
    public static String slicingServerHost;
    public static String slicingServerPort;
    public static String version;
    public static String linuxSysDev;
    public static String streamingServer;
    public static String s3BucketName;
    public static String s3FolderPath;
    public static String s3GcodeFolder;
    public static String s3GetFileAPI;
    public static String s3UploadFileAPI;
    public static String defaultDevicePassword;
    public static String logFilePath;
    public static String distFolderPath;
    public static String downloadedGcodePath;
    public static String streamFolderSavePath;
    public static String dbFolderPath;

    public Config(String userConfigPath) throws IOException {
        //Loading the default config file (/resources/config.properties) to variables
        Properties properties = new Properties();
        // getResourceAsStream returns null when the resource is absent, and Properties.load then
        // throws NullPointerException; try-with-resources closes the stream once it is loaded.
        try (InputStream in = Config.class.getResourceAsStream("/config.properties")) {
            properties.load(in);
        }
        // getProperty returns null for an absent key, so trim() throws NullPointerException; trim
        // also drops stray spaces, turning "8080 " into "8080".
        databaseURL = properties.getProperty("databaseURL").trim();
        databaseClass = properties.getProperty("databaseClass").trim();
        databaseUsername = properties.getProperty("databaseUsername").trim();
        databasePassword = properties.getProperty("databasePassword").trim();
        // parseInt throws NumberFormatException for a value that is not a whole number, as does
        // the same call for analyzeInterval below.
        port = Integer.parseInt(properties.getProperty("port").trim());
        slicingServerHost = properties.getProperty("slicingServerHost").trim();
        slicingServerPort = properties.getProperty("slicingServerPort").trim();
        analyzeInterval = Integer.parseInt(properties.getProperty("analyzeInterval").trim());
        tcpHost = properties.getProperty("tcpHost").trim();
        tcpPort = properties.getProperty("tcpPort").trim();
        version = properties.getProperty("version").trim();
        linuxSysDev = properties.getProperty("linuxSysDev").trim();
        streamingServer = properties.getProperty("streamingServer").trim();
        s3BucketName = properties.getProperty("s3BucketName").trim();
        s3FolderPath = properties.getProperty("s3FolderPath").trim();
        s3GcodeFolder = properties.getProperty("s3GcodeFolder").trim();
        s3GetFileAPI = properties.getProperty("s3GetFileAPI").trim();
        s3UploadFileAPI = properties.getProperty("s3UploadFileAPI").trim();
        defaultDevicePassword = properties.getProperty("defaultDevicePassword").trim();

        //Loading the user config file (location specific)
        JsonObject userConfigObj;
        try (Reader reader = Files.newBufferedReader(Paths.get(userConfigPath))) {
            // Gson returns null for an empty file, which fails on the next line; get returns null
            // for an absent key, so all five keys must be present.
            userConfigObj = new Gson().fromJson(reader, JsonObject.class);
        }
        logFilePath = userConfigObj.get("logFilePath").getAsString();
        distFolderPath = userConfigObj.get("distFolderPath").getAsString();
        downloadedGcodePath = userConfigObj.get("downloadedGcodePath").getAsString();
        streamFolderSavePath = userConfigObj.get("streamFolderSavePath").getAsString();
        dbFolderPath = userConfigObj.get("dbFolderPath").getAsString();
    }
}
