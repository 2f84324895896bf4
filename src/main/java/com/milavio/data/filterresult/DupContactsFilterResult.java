/*
 * Marks a FilterResult kind by its class alone and adds no members.
 */
package com.milavio.data.filterresult;

public class DupContactsFilterResult extends FilterResult {
}
