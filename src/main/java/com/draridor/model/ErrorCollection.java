package com.draridor.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The errors of a failed API call, as the server sends them under "errors".
 */
public class ErrorCollection implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<Error> errors;

	public ErrorCollection() {
		errors = new ArrayList<Error>();
	}

	public void addError(Error error) {
		errors.add(error);
	}

	public List<Error> getErrors() {
		return errors;
	}

	@Override
	public String toString() {
		return "ErrorCollection [errors=" + errors + "]";
	}
}
