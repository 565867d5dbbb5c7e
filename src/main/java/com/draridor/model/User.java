/*
 * Holds an account's id, first and last name and email; all four are final, set once by the
 * constructor, and read through getters.
 */
package com.draridor.model;

/**
 * The account returned by login, register and facebook login.
 */
public class User {
	private final String id;
	private final String first_name;
	private final String last_name;
	private final String email;

	public User(String id, String first_name, String last_name, String email) {
		this.id = id;
		this.first_name = first_name;
		this.last_name = last_name;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getFirst_name() {
		return first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public String toString() {
		// The email is printed too, so logging a User writes the address into the log.
		return "User [id=" + id + ", first_name=" + first_name + ", last_name=" + last_name
				+ ", email=" + email + "]";
	}
}
