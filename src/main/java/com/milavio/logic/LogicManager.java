package com.milavio.logic;

/**
 * Hands out the logic singletons to the screens that reach them through one place.
 */
public class LogicManager {

    private static LogicManager instance;

    public static synchronized LogicManager getInstance() {
        if (instance == null) instance = new LogicManager();
        return instance;
    }

    public MergeLogic getMergeLogic() {
        return MergeLogic.getInstance();
    }

    public RateLogic getRateLogic() {
        return RateLogic.getInstance();
    }
}
