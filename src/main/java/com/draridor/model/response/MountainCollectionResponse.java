/*
 * Serializable response holding a list of Mountain objects; the one-argument constructor starts
 * with an empty ArrayList, and the other stores the given list as is.
 */
package com.draridor.model.response;

import com.draridor.model.Meta;
import com.draridor.model.Mountain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MountainCollectionResponse extends BaseResponse implements Serializable{
	private static final long serialVersionUID = 1L;
	private final List<Mountain> mountains;
	
	public MountainCollectionResponse(Meta meta) {
		super(meta);
		mountains = new ArrayList<Mountain>();
	}

	public MountainCollectionResponse(Meta meta, List<Mountain> mtns) {
		super(meta);
		mountains = mtns;
	}
	
	/**
	 * Returns a read-only view, so callers cannot modify the list through it, though changes made
	 * through the original list passed to the constructor still show.
	 */
	public List<Mountain> getMountains() {
		return Collections.unmodifiableList(mountains);
	}
	
	@Override
	public String toString() {
		return "MountainCollection [mountains=" + mountains + "]";
	}
}
