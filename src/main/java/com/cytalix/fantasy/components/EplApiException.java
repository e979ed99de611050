package com.cytalix.fantasy.components;

/**
 * API error: getMessage gives the error name. Code, status, type and details are kept separately.
 */
public class EplApiException extends Exception{
	private static final long serialVersionUID = 1L;
	
	private int mCode;
	private String mDetails;
	private int mStatus;
	private String mType;

	/**
	 * data must not be null.
	 */
	public EplApiException(com.cytalix.fantasy.components.api.Error data) {
		super(data.getName());
		mCode = data.getCode();
		mStatus = data.getStatus();
		mDetails = data.getMessage();
		mType = data.getType();
	}

	public EplApiException(int code, int status, String name, String message, String type) {
		super(name);
		mCode = code;
		mStatus = status;
		mDetails = message;
		mType = type;
	}

	/**
	 * Getter for property 'mCode'.
	 *
	 * @return Value for property 'mCode'.
	 */
	public int getCode() {
		return mCode;
	}

	/**
	 * Getter for property 'mDetails'.
	 *
	 * @return Value for property 'mDetails'.
	 */
	public String getDetails() {
		return mDetails;
	}

	/**
	 * Getter for property 'mStatus'.
	 *
	 * @return Value for property 'mStatus'.
	 */
	public int getStatus() {
		return mStatus;
	}

	/**
	 * Getter for property 'mType'.
	 *
	 * @return Value for property 'mType'.
	 */
	public String getType() {
		return mType;
	}
}
