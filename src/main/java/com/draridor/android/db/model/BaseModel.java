package com.draridor.android.db.model;

import java.io.Serializable;
import java.util.Date;

/**
 * Fields every stored row has: the local row id, the id of the same thing on the server (system
 * id) and its dates. equals and hashCode cover all four, so subclasses can build on them.
 */
public class BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String systemId;
	private Date createdAt;
	private Date updatedAt;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((systemId == null) ? 0 : systemId.hashCode());
		result = prime * result + ((createdAt == null) ? 0 : createdAt.hashCode());
		result = prime * result + ((updatedAt == null) ? 0 : updatedAt.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		BaseModel other = (BaseModel) obj;
		return id == other.id
				&& (systemId == null ? other.systemId == null : systemId.equals(other.systemId))
				&& (createdAt == null ? other.createdAt == null : createdAt.equals(other.createdAt))
				&& (updatedAt == null ? other.updatedAt == null : updatedAt.equals(other.updatedAt));
	}
}
