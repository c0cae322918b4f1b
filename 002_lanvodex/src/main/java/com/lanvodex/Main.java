/*
 * Starts the device application. It reads the configuration named by the single command-line
 * argument and sets up logging to the console and to a file that rolls over daily. It then starts
 * the rest in order: database, temperature tasks, printer connections, HTTP server, TCP client and
 * camera libraries. A failure at any step is printed, and the steps after it are not run.
 */
package com.lanvodex;

import com.lanvodex.database.DatabaseInit;
import com.lanvodex.device.ExternalDeviceManagement;
import com.lanvodex.http.helper.HttpServerInit;
import com.lanvodex.printer.temp.TemperatureTask;

import java.util.Properties;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class Main {
    private static final Logger logger = LogManager.getLogger(Main.class);

    public static void main(String[] args) {

        try {
            //Usage check:
            if (args.length != 1) {
                System.out.println("Missing argument: User config file location");
                // Exits with status 1 before Config is built, since every later step reads Config
                // fields.
                System.exit(1);
            }

            //Initializing the configuration file:
            new Config(args[0]);
            //Logger Configuration
            configureLogger();
            // Config has to be built before configureLogger, because the file appender takes its
            // path from Config.logFilePath.
            logger.info("Logger configured - Initializing device application (v" + Config.version + ")");

            //Init Database
            new DatabaseInit();
            //Schedule Temperature Tasks
            TemperatureTask.scheduleTemperatureTask();
            //Connecting to all printers known in database
            ExternalDeviceManagement.monitorExternalDevices();
            //Init Http
            new HttpServerInit();
            //Run TCP Module
            LoadModules.runTCPModule();

            //Monitoring tool, transmitting feeds, etc.
    	    LoadModules.runMonitorModule(true);
        } catch (Throwable e) {
            // Printed to standard output because the failure may happen before the logger is
            // configured.
            System.out.println("Device application failed to start");
            e.printStackTrace();
        }
    }

    private static void configureLogger() {
        Properties props = new Properties();

        //Conf rootLogger with console and file appenders
        props.setProperty("log4j.rootLogger", "INFO,consoleAppender,fileAppender");

        //Conf console appender
        props.setProperty("log4j.appender.consoleAppender",
                "org.apache.log4j.ConsoleAppender");
        // Sends console output to standard output, flushed after each event so lines appear at
        // once.
        props.setProperty("log4j.appender.consoleAppender.target", "System.out");
        props.setProperty("log4j.appender.consoleAppender.immediateFlush", "true");
        props.setProperty("log4j.appender.consoleAppender.layout",
                "org.apache.log4j.PatternLayout");
        // The level is padded to five characters, and "%c{1}:%L" gives the logger's last name
        // segment and the line number.
        props.setProperty("log4j.appender.consoleAppender.layout.ConversionPattern",
                "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n");

        //Conf file appender
        props.setProperty("log4j.appender.fileAppender",
                "org.apache.log4j.DailyRollingFileAppender");
        // Rolled-over files are named after the configured path plus an underscore, the
        // year-month-day date and ".log", so a new file starts each day.
        props.setProperty("log4j.appender.fileAppender.DatePattern", "'_'yyyy-MM-dd'.log'");
        props.setProperty("log4j.appender.fileAppender.layout",
                "org.apache.log4j.PatternLayout");
        props.setProperty("log4j.appender.fileAppender.layout.ConversionPattern",
                "%d{yyyy-MM-dd HH:mm:ss} %-5p %c{1}:%L - %m%n");
        // Config.logFilePath must already be set, which is why configureLogger runs after Config
        // is built.
        props.setProperty("log4j.appender.fileAppender.File", Config.logFilePath);
        props.setProperty("log4j.appender.fileAppender.MaxBackupIndex", "15");
        //Reset existing log4j configuration
        LogManager.resetConfiguration();

        //Apply log4j configuration
        PropertyConfigurator.configure(props);
    }
}
