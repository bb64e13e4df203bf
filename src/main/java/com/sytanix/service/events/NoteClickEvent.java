/*
 * Passes an id and index unchanged to SimpleClickEvent and adds no state.
 */
package com.sytanix.service.events;

@SuppressWarnings({"UnusedDeclaration", "PointlessBooleanExpression"})
public class NoteClickEvent extends SimpleClickEvent
{
	public NoteClickEvent(long id, int index)
	{
		super(id, index);
	}
}
