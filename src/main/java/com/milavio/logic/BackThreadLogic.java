package com.milavio.logic;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs long tasks (backups, merges) one after another on a background thread. */
public class BackThreadLogic {

    private static BackThreadLogic instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static synchronized BackThreadLogic getInstance() {
        if (instance == null) instance = new BackThreadLogic();
        return instance;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
