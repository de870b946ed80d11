/*
 * Holds the logging settings in one shared instance and applies them to the log4j root logger when
 * configure() runs. configure optionally resets the logger repository, sets the root level, and
 * attaches a Logcat appender and a size-rolling file appender as the flags allow. It then writes
 * the device's build details through LogUtil, so they reach the appenders just added. The setters
 * only change fields, so they must be called before configure to have any effect.
 */
package com.nortatia.puzzleagain.logging;

import android.os.Build;
import android.os.Environment;

import com.nortatia.puzzleagain.App;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

/**
 * Configures the logging system.
 */
public class LogConfigurator {
    private static final String TAG = LogConfigurator.class.getSimpleName();
    /**
     * Created eagerly at class load, and getInstance returns this one object, so flags set by one
     * caller are the ones configure later reads.
     */
    private static final LogConfigurator INSTANCE = new LogConfigurator();

    private Level level = Level.DEBUG;

    /**
     * Each file line gets the date, priority, logger name, message and a line end. The Logcat
     * pattern keeps only the message, because LogcatAppender takes the tag from the logger name.
     */
    private String filePattern = "%d %p/%c: %m%n";
    private String logcatPattern = "%m%n";

    private String fileName = "puzzle-again.log";

    private int maxBackupIndex = 1;

    /**
     * The file rolls over at 512 * 1024 = 524288 bytes, and with one backup index at most the
     * current file and one older file are kept.
     */
    private long maxFileSize = 512L * 1024L;

    private boolean verboseEnabled = true;

    private boolean logcatEnabled = true;

    private boolean fileEnabled = false;

    /**
     * When set, configure first clears the existing appenders, so calling configure a second time
     * does not attach each appender twice.
     */
    private boolean resetEnabled = true;
    private boolean unusedEnabled = false;


    // To prevent someone from accidentally instantiating the class
    private LogConfigurator() {
    }

    public static LogConfigurator getInstance() {
        return INSTANCE;
    }

    private void logDeviceInfo() {
        LogUtil.log(TAG, "Device info:"
                + "\nSDK version: " + Build.VERSION.SDK_INT
                + "\nID: " + Build.ID
                + "\nDevice: " + Build.DEVICE
                + "\nProduct: " + Build.PRODUCT
                + "\nManufacture: " + Build.MANUFACTURER
                + "\nBrand: " + Build.BRAND
                + "\nModel: " + Build.MODEL
                + "\nVersion: " + Build.VERSION.RELEASE
        );
    }

    private void configureFileAppender() {
        final Logger logger = Logger.getRootLogger();
        PatternLayout layout = new PatternLayout(getFilePattern());

        try {
            // Opening the file can throw IOException, in which case no file appender is added and
            // the error goes to whatever appenders are already attached.
            final RollingFileAppender rollingFileAppender = new RollingFileAppender(layout, getLogFilePath());

            rollingFileAppender.setMaxBackupIndex(maxBackupIndex);
            rollingFileAppender.setMaximumFileSize(maxFileSize);

            logger.addAppender(rollingFileAppender);
        } catch (IOException e) {
            LogUtil.log(TAG, "Exception configuring log system", e);
        }
    }

    private void configureLogcatAppender() {
        final Logger logger = Logger.getRootLogger();
        PatternLayout layout = new PatternLayout(getLogcatPattern());

        logger.addAppender(new LogcatAppender(layout));
    }

    public void setFileEnabled(boolean fileEnabled) {
        this.fileEnabled = fileEnabled;
    }

    public void configure() {
        final Logger logger = Logger.getRootLogger();

        // Reset the configuration before configuring the logging system
        if (isResetEnabled()) {
            LogManager.getLoggerRepository().resetConfiguration();
        }

        // Set after the reset, which would otherwise put the root level back to its default.
        logger.setLevel(level);

        if (isLogcatEnabled()) {
            configureLogcatAppender();
        }

        if (isFileEnabled()) {
            configureFileAppender();
        }

        logDeviceInfo();
    }

    public String getFilePattern() {
        return filePattern;
    }

    public String getLogcatPattern() {
        return logcatPattern;
    }

    public String getLogFilePath() {
        // For example <external storage>/log/<package name>/puzzle-again.log, with the package
        // name taken from the application context.
        return Environment.getExternalStorageDirectory() + "/log/" + App.getAppContext().getPackageName() + "/" + fileName;
    }

    public boolean isFileEnabled() {
        return fileEnabled;
    }

    public boolean isLogcatEnabled() {
        return logcatEnabled;
    }

    public boolean isResetEnabled() {
        return resetEnabled;
    }
}
