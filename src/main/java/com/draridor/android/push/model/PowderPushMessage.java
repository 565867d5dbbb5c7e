/*
 * BasePushMessage that carries a list of PowderItem entries, filled by Gson from the push JSON in
 * GCMIntentService.
 */
package com.draridor.android.push.model;

import com.draridor.model.Meta;

import java.util.ArrayList;
import java.util.List;

public class PowderPushMessage extends BasePushMessage {
	/**
	 * Null after the no-argument constructor until it is set or parsed; the Meta-only constructor
	 * starts it as an empty list instead.
	 */
	private List<PowderItem> powder_items;
	
	public PowderPushMessage(){}
	
	public PowderPushMessage(Meta meta, List<PowderItem> powderItems){
		super(meta);
		this.powder_items = powderItems;		
	}
	
	public PowderPushMessage(Meta meta) {
		super(meta);
		this.powder_items = new ArrayList<PowderItem>();
	}

	public List<PowderItem> getPowder_items() {
		return powder_items;
	}

	public void setPowder_items(List<PowderItem> powder_items) {
		this.powder_items = powder_items;
	} 

	
}
