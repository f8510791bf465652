/*
 * Holds one user's ID, name, option string and IP address, set once through the package-private
 * constructor and exposed only through getters. The class is serializable and can be cloned.
 */
package jp.ne.velvevio.jampanclient;

import java.io.Serializable;

public class UserInfo implements Cloneable, Serializable {

	private String userId;
	private String userName;
	private String option;
	private String ipAddress;

	UserInfo(String userId, String userName, String option, String ipAddress) {
		this.userId = userId;
		this.userName = userName;
		this.option = option;
		this.ipAddress = ipAddress;
	}

	@Override
	public UserInfo clone() {
		// Builds a new instance from the same field references; since the fields are Strings and
		// have no setters, the copy behaves independently.
		return new UserInfo(userId, userName, option, ipAddress);
	}

	public String getUserid() {
		return userId;
	}

	public String getUserName() {
		return userName;
	}

	public String getOption() {
		return option;
	}

	public String getIpAddress() {
		return ipAddress;
	}	
}
