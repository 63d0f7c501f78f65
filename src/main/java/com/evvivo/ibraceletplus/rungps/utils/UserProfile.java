/*
 * Bean for one user profile row, filled through setters. Gender, weight and height are ints, and
 * birthday is kept as the string passed in.
 */
package com.evvivo.ibraceletplus.rungps.utils;

/**
 * The row of user_profiles; gender 1 is male, 0 female.
 */
public class UserProfile {

	private String username;
	private String nickname;
	private int gender;
	private int weight;
	private int height;
	private String birthday;

	public void setUsername(String username) {
		this.username = username;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
}
