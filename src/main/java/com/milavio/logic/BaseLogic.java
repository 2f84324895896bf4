package com.milavio.logic;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

/**
 * A logic that screens listen to: each screen registers its UI handler, and the logic sends every
 * registered handler a message when data is ready (what = the call-back code, obj = the data).
 */
public class BaseLogic {

    private final ArrayList<Handler> uiHandlers = new ArrayList<>();

    public synchronized void registerUiHandler(Handler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
        }
    }

    public synchronized void unRegisterUiHandler(Handler handler) {
        uiHandlers.remove(handler);
    }

    protected synchronized void notifyDataDoneAllUiHandlers(Object data, int callBackCode) {
        for (Handler handler : uiHandlers) {
            Message message = handler.obtainMessage(callBackCode, data);
            handler.sendMessage(message);
        }
    }

    /** Drops the logic's state (the next getInstance builds a fresh one, for logics that do so). */
    public void killLogic() {
    }
}
