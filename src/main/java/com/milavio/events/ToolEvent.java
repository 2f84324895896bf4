package com.milavio.events;

/** A tool finished its run: 1 = the photos and updates tool, 2 = the merge. */
public class ToolEvent {

    public final int tool;

    public ToolEvent(int tool) {
        this.tool = tool;
    }
}
