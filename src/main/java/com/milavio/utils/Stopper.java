package com.milavio.utils;

import com.orhanobut.logger.Logger;

/** Times a task from its creation and logs how long it took when stopped. */
public class Stopper {

    private final String name;
    private final long start = System.currentTimeMillis();

    public Stopper(String name) {
        this.name = name;
    }

    public long stop() {
        long elapsed = System.currentTimeMillis() - start;
        Logger.d(name + " took " + elapsed + " ms");
        return elapsed;
    }
}
