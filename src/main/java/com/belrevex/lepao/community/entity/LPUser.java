package com.belrevex.lepao.community.entity;

/**
 * The profile stored on the audio bracelet; a user id of 0 means the bracelet is bound to nobody.
 */
public class LPUser {

	private int userId;
	private int gender;
	private int age;
	private int height;
	private int weight;

	public LPUser(int userId, int gender, int age, int height, int weight) {
		this.userId = userId;
		this.gender = gender;
		this.age = age;
		this.height = height;
		this.weight = weight;
	}

	public int getUserId() {
		return userId;
	}

	public int getGender() {
		return gender;
	}

	public int getAge() {
		return age;
	}

	public int getHeight() {
		return height;
	}

	public int getWeight() {
		return weight;
	}

	/**
	 * Equal when every field matches, so a changed profile is written to the bracelet again.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LPUser)) {
			return false;
		}
		LPUser u = (LPUser) o;
		return userId == u.userId && gender == u.gender && age == u.age && height == u.height
				&& weight == u.weight;
	}

	@Override
	public int hashCode() {
		return (((userId * 31 + gender) * 31 + age) * 31 + height) * 31 + weight;
	}
}
