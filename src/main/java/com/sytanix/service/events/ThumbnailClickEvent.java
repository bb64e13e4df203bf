/*
 * Passes an id and index unchanged to SimpleClickEvent and adds no state.
 */
package com.sytanix.service.events;

@SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression"})
public class ThumbnailClickEvent extends SimpleClickEvent
{
	public ThumbnailClickEvent(long id, int index)
	{
		super(id, index);
	}
}
