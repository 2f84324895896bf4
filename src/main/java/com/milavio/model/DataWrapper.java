package com.milavio.model;

/**
 * The result of a remote call handed to LiveData observers: the data on success, the throwable on
 * failure.
 */
public class DataWrapper<T> {

    public T data;
    public Throwable throwable;

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public void setThrowable(Throwable throwable) {
        this.throwable = throwable;
    }
}
