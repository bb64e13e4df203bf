package com.sytanix.service.events;

@SuppressWarnings("UnusedDeclaration")
public class SignInSuccessEvent {

	/**
	 * The user name signed in with and the access token the server returned.
	 */
	private final String username;
	private final String token;

	public SignInSuccessEvent(String username, String token) {
		this.username = username;
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public String getToken() {
		return token;
	}
}
