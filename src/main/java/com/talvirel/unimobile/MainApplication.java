/*
 * Sets up process-wide logging and then dependency injection when the process starts, and tears
 * both down in onTerminate. A base logger is planted first so that a failure in file logging can
 * still be reported. File logging is turned on only if creating its directory and file throws
 * nothing, while the flush task is launched either way. Koin is started last.
 */
package com.talvirel.unimobile;

import android.app.Application;

import java.io.File;

import logging.Logger;
import logging.ErrorMessageLocalizer;

import org.koin.core.context.DefaultContextExtKt;

import util.DnsQuery;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import kotlinx.coroutines.CoroutineScope;

import filelog.LogSinkListener;
import filelog.WriteTask;
import filelog.FlushTask;
import y2.LogFileManager;

import app.typeface.TypefaceUtils;

import handlers.KoinConfigurator;

public final class MainApplication extends Application {
    public static final int INITIAL_FLAGS = 0;

    @Override
    public final void onCreate() {
        super.onCreate();

        LogFileManager manager = LogFileManager.cache.getInstance(this);

        // Planted before any file work, so the catch block below already has a logger to report
        // into.
        ErrorMessageLocalizer.logger.plant(new Logger(1));

        CoroutineScope scope = manager.scope;
        try {
            File logDir = manager.getLogDirectory();

            if (!logDir.exists()) {
                File logDirToCreate = manager.getLogDirectory();
                logDirToCreate.mkdirs();
            }

            // enabled is set only after createLogFile returns, so an exception leaves it for the
            // catch block to set false.
            manager.logFile = manager.createLogFile();
            manager.enabled = true;

            // A write job left on the shared manager is cancelled before a new WriteTask is
            // launched, so the manager tracks a single write job.
            Job writeJob = manager.writeJob;
            if (writeJob != null) {
                writeJob.cancel(null);
            }
            manager.writeJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new WriteTask(manager));


        } catch (Exception e) {

            Logger logger = ErrorMessageLocalizer.logger;
            String message = "Failed to setup file logging";
            logger.error(e, message);
            manager.enabled = false;

        }

        // The file sink is added only when setup succeeded; otherwise the only tree planted here
        // is the Logger(1) from above.
        if (manager.enabled) {
            Logger logger = ErrorMessageLocalizer.logger;
            logger.plant(new LogSinkListener(manager));
            logger.debug("Log files stored in: " + manager.getLogDirectory().getAbsolutePath());
        }

        // Unlike the write job, the flush job is launched even when file logging is disabled.
        Job flushJob = manager.flushJob;
        if (flushJob != null) {
            flushJob.cancel(null);
        }
        manager.flushJob = BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new FlushTask(manager));

        TypefaceUtils.logDebug(this, "Application initialized");
        // Koin starts only after logging is in place. MainActivity's handler factory resolves its
        // dependencies from Koin, so this call must have run before that factory does.
        DefaultContextExtKt.startKoin(new KoinConfigurator(0, this));
        TypefaceUtils.logDebug(this, "Dependency injection initialized");
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();

        TypefaceUtils.logError(this, "Low memory detected; keeping process-level logging active", null);
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();

        // A failure in DnsQuery.shutdown is ignored so that the rest of the teardown still runs.
        try {
            DnsQuery.shutdown();
        } catch (Exception e) {
        }
        // What onCreate started ends with the emulated process: Koin, the log trees and the log file tasks.
        DefaultContextExtKt.stopKoin();
        ErrorMessageLocalizer.logger.uprootAll();
        LogFileManager.cache.shutdown();
    }
}
