package com.milavio.interfaces;

import com.milavio.data.callerid.Caller;

import java.util.HashMap;

/**
 * Hears the answer of a caller-ID lookup: the callers by their position in the asked list (a
 * position without an answer is absent).
 */
public interface CheckCallerNameListener {
    void onCompleted(HashMap<Integer, Caller> callers);
}
