package com.belrevex.magic.model;

/**
 * A user's gender. The name (male / female) is what the server's user JSON and the t_user.gender
 * column hold; genderCode 0 is female, any other code male.
 */
public enum Gender {
	male,
	female
}
