/*
 * Abstract base that each response type extends, passing its final, Serializable meta up through
 * the constructor.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;

import java.io.Serializable;

/**
 * Base of every response: the envelope's meta.
 */
public abstract class BaseResponse implements Serializable {
	private static final long serialVersionUID = 1L;
	private final Meta meta;

	public BaseResponse(Meta meta) {
		this.meta = meta;
	}

	public Meta getMeta() {
		return meta;
	}
}
