package com.talvirel.unimobile;

import android.app.Application;

import androidx.activity.h_2;

import java.io.File;

import logtree.Logger;
import logtree.ErrorMessageLocalizer;

import org.koin.core.context.DefaultContextExtKt;

import util.DnsQuery;

import coroutine.CoroutineLauncher;
import coroutine.ActiveJob;

import dispatch.Notifier;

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

        // Planted before file setup so a failure there can still be logged.
        ErrorMessageLocalizer.logger.plant(new Logger(1));

        Notifier scope = manager.scope;
        try {
            File logDir = manager.getLogDirectory();

            if (!logDir.exists()) {
                File logDirToCreate = manager.getLogDirectory();
                logDirToCreate.mkdirs();
            }

            // Any exception from here on lands in the catch and turns file logging off.
            manager.logFile = manager.createLogFile();
            manager.enabled = true;

            ActiveJob writeJob = manager.writeJob;
            // A previous writer job is cancelled first so only one write task runs for the
            // manager.
            if (writeJob != null) {
                writeJob.cancel(null);
            }
            manager.writeJob = CoroutineLauncher.launch(scope, null, new WriteTask(manager, null), 3);


        } catch (Exception e) {

            Logger logger = ErrorMessageLocalizer.logger;
            String message = "Failed to setup file logging";
            logger.error(e, message);
            manager.enabled = false;

        }

        // The file sink is planted only when setup succeeded.
        if (manager.enabled) {
            Logger logger = ErrorMessageLocalizer.logger;
            logger.plant(new LogSinkListener(manager));
            logger.debug(h_2.t("Log files stored in: ", manager.getLogDirectory().getAbsolutePath()));
        }

        ActiveJob flushJob = manager.flushJob;
        if (flushJob != null) {
            flushJob.cancel(null);
        }
        // The flush job starts even when file logging is disabled.
        manager.flushJob = CoroutineLauncher.launch(scope, null, new FlushTask(manager, null), 3);

        TypefaceUtils.logDebug(this, "Application initialized");
        // Koin starts after logging is in place so its startup can be logged.
        DefaultContextExtKt.startKoin(new KoinConfigurator(0, this));
        TypefaceUtils.logDebug(this, "Dependency injection initialized");
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();

        // Nothing is released here; the event is only logged.
        TypefaceUtils.logError(this, "Low memory detected; keeping process-level logging active", null);
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();

        try {
            // Shutdown failures are ignored. Android calls onTerminate only in emulated processes,
            // not on production devices.
            DnsQuery.shutdown();
        } catch (Exception e) {
        }
    }
}
