package com.milavio.events;

/** Posted on EventBus when a tool finished: 1 the contact updates (sync), 2 the duplicates search. */
public class ToolEvent {

    public static final int SYNC_DONE = 1;
    public static final int DUPLICATES_FOUND = 2;

    public final int tool;

    public ToolEvent(int tool) {
        this.tool = tool;
    }
}
