package com.milavio.runnables;

/** A task the app runs on its background thread (BackThreadLogic.execute). */
public abstract class BaseRunnable implements Runnable {
}
