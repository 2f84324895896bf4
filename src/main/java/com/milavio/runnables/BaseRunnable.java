package com.milavio.runnables;

/** A task that BackThreadLogic runs on its background thread. */
public abstract class BaseRunnable implements Runnable {
}
