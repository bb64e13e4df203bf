package com.sytanix.service.events;

@SuppressWarnings("UnusedDeclaration")
public class SimpleClickEvent {

	/**
	 * The clicked expense's id and its position in the list.
	 */
	private final long id;
	private final int position;

	public SimpleClickEvent(long id, int position) {
		this.id = id;
		this.position = position;
	}

	public long getId() {
		return id;
	}

	public int getPosition() {
		return position;
	}
}
