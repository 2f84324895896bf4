/*
 * Empty class with no fields or methods; an instance carries only its type.
 */
package com.milavio.events;

public class SyncEvent {
}
