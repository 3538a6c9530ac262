/*
 * Declares an empty class in the social model package, with no members.
 */
package com.belrevex.magic.model.social;

public class Position {
}
