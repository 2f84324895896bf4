package com.milavio.logic;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milavio.application.SimplerApplication;
import com.milavio.data.callerid.Caller;
import com.milavio.interfaces.CheckCallerNameListener;
import com.milavio.thread.JsonCallback;
import com.milavio.thread.JsonUploader;
import com.milavio.utils.FilesUtils;
import com.milavio.utils.StringsUtils;
import com.milavio.utils.UrlUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caller ID: names of unknown numbers from the backend, for a user with a session.
 */
public class CallerIdLogic {

    /** How long a backend answer stays valid in the cache, in days. */
    private static final int CACHE_DAYS = 7;
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    /** How many of the latest calls are looked at for unknown numbers after sign-in. */
    private static final int RECENT_CALLS = 50;

    private static CallerIdLogic instance;

    private boolean callerIdEnabled;
    /** The backend's answers by normalized number. */
    private final HashMap<String, Caller> cache = new HashMap<>();

    public static synchronized CallerIdLogic getInstance() {
        if (instance == null) {
            instance = new CallerIdLogic();
            instance.refreshCallerIdEnabled();
        }
        return instance;
    }

    /**
     * Caller ID works only with a session token to ask the backend with. Once it works (after
     * sign-in), the unknown numbers of the latest calls are looked up, so their names are ready.
     */
    public void refreshCallerIdEnabled() {
        callerIdEnabled = UserManager.Companion.getInstance().hasToken();
        final Context context = SimplerApplication.getContext();
        if (callerIdEnabled && context != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArrayList<String> numbers = CallLogLogic.getInstance().getUnknownNumbers(context, RECENT_CALLS);
                    if (!numbers.isEmpty()) checkCallersIdAsync(context, numbers, 2, null);
                }
            }).start();
        }
    }

    /** With a session, and while the user has it on (the settings' "identify unknown callers"). */
    public boolean isCallerIdEnabled() {
        return callerIdEnabled && SettingsLogic.getInstance().getShowUnknownCallers();
    }

    public Caller getCallerFromCache(String number, long now) {
        return getCallerFromCache(number, now, CACHE_DAYS);
    }

    /** The cached answer for the number, when it was fetched at most the given days before the time. */
    public synchronized Caller getCallerFromCache(String number, long time, int days) {
        if (number == null) return null;
        Caller caller = cache.get(StringsUtils.normalizePhoneNumber(number));
        if (caller == null || time - caller.getFetchTime() > days * DAY_MILLIS) return null;
        return caller;
    }

    /**
     * Asks the backend for the names of the numbers (with the session's token), caches the
     * answers and hands them to the listener by position in the list; a failed request is tried
     * again until the attempts are used up, then the listener hears no callers.
     */
    public void checkCallersIdAsync(final Context context, final ArrayList<String> numbers, final int attempts,
                                    final CheckCallerNameListener listener) {
        if (!UserManager.Companion.getInstance().hasToken() || numbers.isEmpty()) {
            if (listener != null) listener.onCompleted(new HashMap<Integer, Caller>());
            return;
        }
        JsonArray array = new JsonArray();
        for (String number : numbers) array.add(number);
        JsonObject request = new JsonObject();
        request.add("numbers", array);
        new JsonUploader().uploadJson(JsonUploader.TYPE_POST, UrlUtils.getCallerIdUrl(), request.toString(),
                new JsonCallback.OnJsonCallbackListener() {
                    @Override
                    public void onSuccess(String json) {
                        HashMap<Integer, Caller> callers = new HashMap<>();
                        try {
                            callers = storeCallers(numbers, JsonParser.parseString(json).getAsJsonObject());
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                        if (listener != null) listener.onCompleted(callers);
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        if (attempts > 1) checkCallersIdAsync(context, numbers, attempts - 1, listener);
                        else if (listener != null) listener.onCompleted(new HashMap<Integer, Caller>());
                    }
                });
    }

    private synchronized HashMap<Integer, Caller> storeCallers(ArrayList<String> numbers, JsonObject reply) {
        HashMap<Integer, Caller> callers = new HashMap<>();
        long now = System.currentTimeMillis();
        if (!reply.has("callers")) return callers;
        for (JsonElement element : reply.getAsJsonArray("callers")) {
            JsonObject json = element.getAsJsonObject();
            String number = json.get("number").getAsString();
            String name = json.has("name") && !json.get("name").isJsonNull() ? json.get("name").getAsString() : null;
            boolean exists = json.has("exists_in_server") && json.get("exists_in_server").getAsBoolean();
            Caller caller = new Caller(number, name, exists, now);
            cache.put(StringsUtils.normalizePhoneNumber(number), caller);
            int index = numbers.indexOf(number);
            if (index >= 0) callers.put(index, caller);
        }
        return callers;
    }

    /** Whether the caller-ID example card is still to be shown (off once the user dismissed it). */
    public void setShowCallerIdBoardingExample(boolean show) {
        FilesUtils.saveToPreferences("show_caller_id_boarding_example", show);
    }
}
