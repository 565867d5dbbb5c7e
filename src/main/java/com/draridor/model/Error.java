package com.draridor.model;

import java.io.Serializable;

/**
 * One API error: a code, a human readable message and the field it concerns (may be null).
 */
public class Error implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String code;
	private final String message;
	private final String field;

	public Error(String code, String message, String field) {
		this.code = code;
		this.message = message;
		this.field = field;
	}

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		return "Error [code=" + code + ", message=" + message + ", field=" + field + "]";
	}
}
