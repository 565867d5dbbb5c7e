/*
 * Holds the six String fields of an S3 upload form: object key, access key id, ACL, redirect
 * target after success, policy and signature. Values are stored as given and read back through
 * getters.
 */
package com.draridor.model;

public class TrackS3Form {
	private final String key;
	private final String AWSAccessKeyId;
	private final String acl;
	private final String success_action_redirect;
	private final String policy;
	private final String signature;
	
	public TrackS3Form(String key, String aWSAccessKeyId, String acl,
			String success_action_redirect, String policy, String signature) {
		super();
		this.key = key;
		// No this. prefix is needed here because the parameter is spelled aWSAccessKeyId,
		// differing in case from the field.
		AWSAccessKeyId = aWSAccessKeyId;
		this.acl = acl;
		this.success_action_redirect = success_action_redirect;
		this.policy = policy;
		this.signature = signature;
	}

	public String getKey() {
		return key;
	}

	public String getAWSAccessKeyId() {
		return AWSAccessKeyId;
	}

	public String getAcl() {
		return acl;
	}

	public String getSuccess_action_redirect() {
		return success_action_redirect;
	}

	public String getPolicy() {
		return policy;
	}

	public String getSignature() {
		return signature;
	}

	@Override
	public String toString() {
		return "TrackS3Form [key=" + key + ", AWSAccessKeyId=" + AWSAccessKeyId
				+ ", acl=" + acl + ", success_action_redirect="
				+ success_action_redirect + ", policy=" + policy
				+ ", signature=" + signature + "]";
	}
}
