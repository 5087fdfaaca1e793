/*
 * Empty final class with no members, state or behavior.
 */
package com.mivorio.dev663676.app661982;

public final class ReservedHolder {
}
