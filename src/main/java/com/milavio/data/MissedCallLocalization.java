package com.milavio.data;

/**
 * The missed-call notification's texts in one locale: its code (e.g. "pt_br") and language
 * ("pt"), the singular and plural titles, the "%s missed calls" count line and the action names.
 */
public class MissedCallLocalization {

    public final String code;
    public final String language;
    public final String missedCall;
    public final String missedCalls;
    public final String missedCallsMessage;
    public final String callBack;
    public final String message;
    public final String save;

    public MissedCallLocalization(String code, String language, String missedCall, String missedCalls,
                                  String missedCallsMessage, String callBack, String message, String save) {
        this.code = code;
        this.language = language;
        this.missedCall = missedCall;
        this.missedCalls = missedCalls;
        this.missedCallsMessage = missedCallsMessage;
        this.callBack = callBack;
        this.message = message;
        this.save = save;
    }
}
